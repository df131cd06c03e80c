/*
 * Maps this provider's own content URIs onto MediaStore audio, image, video and playlist-member
 * URIs, then forwards getType and query to the system ContentResolver. query first resolves the
 * target through getGalleryUri and then rewrites the requested projection. For music, album_art
 * and genre columns become album_id and the item id column. For photos and videos, the thumbnail
 * column is dropped. The static uriHelper supplies the integer match codes that every lookup
 * switches on. delete, insert and update change nothing.
 */
package com.jalrorio.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class GalleryProvider extends ContentProvider
{
	// types of URI we can support
	public static UriHelper uriHelper = new UriHelper("com.jalrorio.GalleryProvider");
	
	/**
	 * Each "by id" case has no break and falls into its list case, so the base URI is set first
	 * and the parsed id is appended afterwards. For example, match 4 for item 12 gives the
	 * external images URI with /12 appended, while an unmatched URI leaves newUri null.
	 */
	private Uri getGalleryUri(Uri uri)
	{
		Uri newUri = null;
		long itemId = -1;
		
		int match = uriHelper.match(uri);
		
		switch(match)
		{
			// Audio item by id
			case 2 :
				itemId = ContentUris.parseId(uri);
				
			// Audio items
			case 1 :
				newUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
				
			// Image item by id
			case 4 :
				itemId = ContentUris.parseId(uri);
				
			// Image items
			case 3 :
				newUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
				
			// Video item by id
			case 6 :
				itemId = ContentUris.parseId(uri);
				
			// Video items
			case 5 :
				newUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
				
			// Audio playlist members
			case 7 :
				// The playlist id becomes part of the members URI itself.
				itemId = ContentUris.parseId(uri);
				newUri = MediaStore.Audio.Playlists.Members.getContentUri("external", itemId);
				// Resetting to -1 keeps the id from also being appended after the switch.
				itemId = -1;
				break;
				
			default :
				break;
		}
		
		// If id is valid then append it to the URI
		if(itemId >= 0)
		{
			newUri = ContentUris.withAppendedId(newUri, itemId);
		}
		
		// Only the default case reaches here with a null URI; callers treat null as an unknown
		// URI.
		if(newUri == null)
		{
			Log.e("GalleryProvider", "Invalid URI: " + uri.toString());
		}
		
		return newUri;
	}

	// Checks that the file referenced by the cursor's data column is present on disk
	public static boolean filExists(Cursor cursor)
	{
		// Works on the cursor's current row, so the cursor must already be positioned on one; a
		// cursor with no _data column counts as missing.
		int column = cursor.getColumnIndex("_data");
		if(column == -1)
		{
			return false;
		}
		
		String fileName = cursor.getString(column);
		File file = new File(fileName);
		
		return file.exists();
	}

	/**
	 * Nothing is deleted; 0 rows is reported.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		// Unknown URIs give an empty string instead of a MIME type; known ones take whatever type
		// MediaStore reports for the mapped URI.
		Uri galleryUri = getGalleryUri(uri);
		if(galleryUri == null)
		{
			return "";
		}
		
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		
		return resolver.getType(galleryUri);
	}

	/**
	 * Inserts are not supported; null means no row was created.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	/**
	 * Nothing to set up, since all work is delegated to the ContentResolver at call time.
	 */
	@Override
	public boolean onCreate()
	{
		return true;
	}

	
	/**
	 * True only for audio URIs (match 1, 2 or 7) whose projection asks for album_art or genre; a
	 * null projection gives false.
	 */
	public static boolean isMusicWithArt(Uri uri, String[] projection)
	{
		boolean hasArt = false;
		int match = uriHelper.match(uri);
		
		if(projection != null && (match == 2 || match == 1 || match == 7))
		{
			for(int i = 0; i < projection.length; ++i)
			{
				if("album_art".equals(projection[i]) || "genre".equals(projection[i]))
				{
					hasArt = true;
					break;
				}
			}
		}
			
		return hasArt;
	}
	
	/**
	 * Returns a same-length copy with requested columns renamed. For example,
	 * {"title","album_art","genre"} on a playlist URI (match 7) becomes
	 * {"title","album_id","audio_id"}; on match 1 the last column would be "_id".
	 */
	private String[] galleryMusicFields(String[] projection, Uri uri)
	{
		int match = uriHelper.match(uri);
		String[] newProjection = new String[projection.length];
		
		for(int i = 0; i < projection.length; ++i)
		{
			if("album_art".equals(projection[i]))
			{
				newProjection[i] = "album_id";
			}
			// Song genre is looked up separately and needs the '_id' of the item
			else if("genre".equals(projection[i]))
			{
				// If we are querying for the playlist then the audio ID field is called audio_id
				if(match == 7)
				{
					newProjection[i] = "audio_id";
				}
				else
				{
					newProjection[i] = "_id";
				}
			}
			// For other fields simply copy across
			else
			{
				newProjection[i] = projection[i];
			}
		}
		
		return newProjection;
	}
	
	/**
	 * Same test as isMusicWithArt, but for image URIs (match 3 or 4) and the thumbnail column.
	 */
	private static boolean isPhotosWithThumbnail(Uri uri, String[] projection)
	{
		boolean hasThumb = false;
		int match = uriHelper.match(uri);
		
		if(projection != null && (match == 4 || match == 3))
		{
			for(int i = 0; i < projection.length; ++i)
			{
				if("thumbnail".equals(projection[i]))
				{
					hasThumb = true;
					break;
				}
			}
		}
			
		return hasThumb;
	}
	
	/**
	 * The result is sized for exactly one "thumbnail" entry. For example,
	 * {"_id","thumbnail","_data"} becomes {"_id","_data"}.
	 */
	private String[] galleryPhotoFields(String[] projection)
	{
		// Create a new array of 1 less in size
		String[] newProjection = new String[projection.length - 1];
		
		int j = 0;
		
		for(int i = 0; i < projection.length; ++i)
		{
			if(!"thumbnail".equals(projection[i]))
			{
				newProjection[j++] = projection[i];
			}
		}
		
		return newProjection;
	}

	/**
	 * Same test for video URIs (match 5 or 6).
	 */
	private static boolean isVideoWithThumbnail(Uri uri, String[] projection)
	{
		boolean hasThumb = false;
		int match = uriHelper.match(uri);
		
		if(projection != null && (match == 6 || match == 5))
		{
			for(int i = 0; i < projection.length; ++i)
			{
				if("thumbnail".equals(projection[i]))
				{
					hasThumb = true;
					break;
				}
			}
		}
			
		return hasThumb;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Uri galleryUri = getGalleryUri(uri);
		if(galleryUri == null)
		{
			return null;
		}
		
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();

		// The three checks depend on disjoint match codes, so at most one of them can be true.
		boolean isMusicWithArt = isMusicWithArt(uri, projection);
		boolean isPhotosWithThumb = isPhotosWithThumbnail(uri, projection);
		boolean isVideoWithThumb = isVideoWithThumbnail(uri, projection);
		String[] newFields = null;
		Cursor retVal = null;

		if(isMusicWithArt)
		{
			newFields = galleryMusicFields(projection, uri);
			retVal = resolver.query(galleryUri, newFields, selection, selectionArgs, sortOrder);
		}
		else if(isPhotosWithThumb)
		{
			newFields = galleryPhotoFields(projection);
			retVal = resolver.query(galleryUri, newFields, selection, selectionArgs, sortOrder);
		}
		else if(isVideoWithThumb)
		{
			// Videos reuse the photo rewrite, which simply removes the thumbnail column.
			newFields = galleryPhotoFields(projection);
			retVal = resolver.query(galleryUri, newFields, selection, selectionArgs, sortOrder);
		}
		else
		{
			// No rewrite is needed, so the caller's projection is passed through unchanged, even
			// when it is null.
			return resolver.query(galleryUri, projection, selection, selectionArgs, sortOrder);
		}
		
		return retVal;
	}

	/**
	 * Nothing is updated; 0 rows is reported.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
