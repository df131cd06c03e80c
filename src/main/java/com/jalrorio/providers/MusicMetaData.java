package com.jalrorio.providers;

	// based on media extraction MediaStore metadata
	public class MusicMetaData extends MetaDataBase{

		// all that is describable by _data, title, album, artist, album
		// art, composer, duration, track, year, genre		
		
		public static final String ALBUM = "album";
		
		public static final String ARTIST = "artist";
		
		public static final String ALBUM_ART = "album_art";
		
		public static final String COMPOSER = "composer";
		
		public static final String DURATION = "duration";
		
		public static final String TRACK = "track";
		
		public static final String YEAR = "year";
		
		public static final String GENRE = "genre";
		
		public static final String[] ALL_MUSIC_FIELDS = new String[] {
				_ID,
				MEDIA_URI,
				MIME_TYPE,
				FILE_SIZE,
				TITLE,				
				ALBUM,
				ARTIST,
				ALBUM_ART,				
				COMPOSER,
				DURATION,
				TRACK,
				YEAR,
				GENRE,
		};

		private MusicMetaData()
		{
		}
	}
