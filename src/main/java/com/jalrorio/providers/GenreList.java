/*
 * Supplies built-in drawable thumbnails for the genre entries held in treeMap. findThumbnailUri
 * finds the genre key at a list position, lowercases it and looks it up in a fixed table of genre
 * names. When the genre is found, it returns the drawable resource id as a decimal string, and it
 * returns null for genres not in the table. thumbFromRes reports that these values are resources,
 * not URIs. clone gives a new GenreList holding a copy of the same entries.
 */
package com.jalrorio.providers;

import com.norritix.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GenreList extends MusicLists
{
	/**
	 * Every key is lowercase because lookups lowercase the genre first. So "Hip-Hop" finds
	 * "hip-hop", but a spelling such as "Hip Hop" finds nothing. The map is built by an
	 * initializer block in an anonymous HashMap subclass.
	 */
	static final Map<String, Integer> GENRES = new HashMap<String, Integer>() 
	{
		// Needed because the anonymous subclass inherits HashMap's Serializable.
		private static final long serialVersionUID = -7661910348582990981L;
		{
			put("blues", R.drawable.genre_blues);
			put("classic rock", R.drawable.genre_classic_rock);
			put("country", R.drawable.genre_country);
			put("dance", R.drawable.genre_dance);
			put("disco", R.drawable.genre_disco);
			put("funk", R.drawable.genre_funk);
			put("grunge", R.drawable.genre_grunge);
			put("hip-hop", R.drawable.genre_hip_hop);
			put("jazz", R.drawable.genre_jazz);
			put("metal", R.drawable.genre_metal);
			put("new age", R.drawable.genre_new_age);
			put("oldies", R.drawable.genre_oldies);
			put("other", R.drawable.genre_other);
			put("pop", R.drawable.genre_pop);
			put("r&b", R.drawable.genre_r_and_b);
			put("rap", R.drawable.genre_rap);
			put("reggae", R.drawable.genre_reggae);
			put("rock", R.drawable.genre_rock);
			put("techno", R.drawable.genre_techno);
			put("industrial", R.drawable.genre_industrial);
			put("alternative", R.drawable.genre_alternative);
			put("ska", R.drawable.genre_ska);
			put("death metal", R.drawable.genre_death_metal);
			put("pranks", R.drawable.genre_pranks);
			put("soundtrack", R.drawable.genre_soundtrack);
			put("euro-techno", R.drawable.genre_euro_techno);
			put("ambient", R.drawable.genre_ambient);
			put("trip-hop", R.drawable.genre_trip_hop);
			put("vocal", R.drawable.genre_vocal);
			put("jazz+funk", R.drawable.genre_jazz_and_funk);
			put("fusion", R.drawable.genre_fusion);
			put("trance", R.drawable.genre_trance);
			put("classical", R.drawable.genre_classical);
			put("instrumental", R.drawable.genre_instrumental);
			put("acid", R.drawable.genre_acid);
			put("house", R.drawable.genre_house);
			put("game", R.drawable.genre_game);
			put("sound clip", R.drawable.genre_sound_clip);
			put("gospel", R.drawable.genre_gospel);
			put("noise", R.drawable.genre_noise);
			put("alternative rock", R.drawable.genre_alternative_rock);
			put("bass", R.drawable.genre_bass);
			put("soul", R.drawable.genre_soul);
			put("punk", R.drawable.genre_punk);
			put("space", R.drawable.genre_space);
			put("meditative", R.drawable.genre_meditative);
			put("instrumental pop", R.drawable.genre_instrumental_pop);
			put("instrumental rock", R.drawable.genre_instrumental_rock);
			put("ethnic", R.drawable.genre_ethnic);
			put("gothic", R.drawable.genre_gothic);
			put("darkwave", R.drawable.genre_darkwave);
			put("techno-industrial", R.drawable.genre_techno_industrial);
			put("electronic", R.drawable.genre_electronic);
			put("pop-folk", R.drawable.genre_pop_folk);
			put("eurodance", R.drawable.genre_eurodance);
			put("dream", R.drawable.genre_dream);
			put("southern rock", R.drawable.genre_southern_rock);
			put("comedy", R.drawable.genre_comedy);
			put("cult", R.drawable.genre_cult);
			put("gangsta", R.drawable.genre_gangsta);
			put("top 40", R.drawable.genre_top_40);
			put("christian rap", R.drawable.genre_christian_rap);
			put("pop/funk", R.drawable.genre_pop_funk);
			put("jungle", R.drawable.genre_jungle);
			put("native american", R.drawable.genre_native_american);
			put("cabaret", R.drawable.genre_cabaret);
			put("new wave", R.drawable.genre_new_wave);
			put("psychedelic", R.drawable.genre_psychedelic);
			put("rave", R.drawable.genre_rave);
			put("showtunes", R.drawable.genre_showtunes);
			put("trailer", R.drawable.genre_trailer);
			put("lo-fi", R.drawable.genre_lo_fi);
			put("tribal", R.drawable.genre_tribal);
			put("acid punk", R.drawable.genre_acid_punk);
			put("acid jazz", R.drawable.genre_acid_jazz);
			put("polka", R.drawable.genre_polka);
			put("retro", R.drawable.genre_retro);
			put("musical", R.drawable.genre_musical);
			put("rock & roll", R.drawable.genre_rock_and_roll);
			put("hard rock", R.drawable.genre_hard_rock);
			put("folk", R.drawable.genre_folk);
			put("folk/rock", R.drawable.genre_folk_rock);
			put("national folk", R.drawable.genre_national_folk);
			put("swing", R.drawable.genre_swing);
			// "fusion" was already added above with the same drawable, so this put replaces it
			// with an equal value and the map's size is unchanged.
			put("fusion", R.drawable.genre_fusion);
			put("bebop", R.drawable.genre_bebop);
			put("latin", R.drawable.genre_latin);
			put("revival", R.drawable.genre_revival);
			put("celtic", R.drawable.genre_celtic);
			put("bluegrass", R.drawable.genre_bluegrass);
			put("avantgarde", R.drawable.genre_avantgarde);
			put("gothic rock", R.drawable.genre_gothic_rock);
			put("progressive rock", R.drawable.genre_progressive_rock);
			put("psychedelic rock", R.drawable.genre_psychedelic_rock);
			put("symphonic rock", R.drawable.genre_symphonic_rock);
			put("slow rock", R.drawable.genre_slow_rock);
			put("big band", R.drawable.genre_big_band);
			put("chorus", R.drawable.genre_chorus);
			put("easy listening", R.drawable.genre_easy_listening);
			put("acoustic", R.drawable.genre_acoustic);
			put("humour", R.drawable.genre_humour);
			put("speech", R.drawable.genre_speech);
			put("chanson", R.drawable.genre_chanson);
			put("opera", R.drawable.genre_opera);
			put("chamber music", R.drawable.genre_chamber_music);
			put("sonata", R.drawable.genre_sonata);
			put("symphony", R.drawable.genre_symphony);
			put("booty bass", R.drawable.genre_booty_bass);
			put("porn groove", R.drawable.genre_porn_groove);
			put("satire", R.drawable.genre_satire);
			put("slow jam", R.drawable.genre_slow_jam);
			put("club", R.drawable.genre_club);
			put("tango", R.drawable.genre_tango);
			put("samba", R.drawable.genre_samba);
			put("folklore", R.drawable.genre_folklore);
			put("ballad", R.drawable.genre_ballad);
			put("power ballad", R.drawable.genre_power_ballad);
			put("rhythmic soul", R.drawable.genre_rhythmic_soul);
			put("freestyle", R.drawable.genre_freestyle);
			put("duet", R.drawable.genre_duet);
			put("punk rock", R.drawable.genre_punk_rock);
			put("drum solo", R.drawable.genre_drum_solo);
			put("a cappella", R.drawable.genre_a_capella);
			put("euro-house", R.drawable.genre_euro_house);
			put("dance hall", R.drawable.genre_dance_hall);
			put("goa", R.drawable.genre_goa);
			put("drum & bass", R.drawable.genre_drum_and_bass);
			put("club-house", R.drawable.genre_club_house);
			put("hardcore", R.drawable.genre_hardcore);
			put("terror", R.drawable.genre_terror);
			put("indie", R.drawable.genre_indie);
			put("britpop", R.drawable.genre_britpop);
			put("negerpunk", R.drawable.genre_negerpunk);
			put("polsk punk", R.drawable.genre_polsk_punk);
			put("beat", R.drawable.genre_beat);
			put("christian gangsta rap", R.drawable.genre_christian_gangsta_rap);
			put("heavy metal", R.drawable.genre_heavy_metal);
			put("black metal", R.drawable.genre_black_metal);
			put("crossover", R.drawable.genre_crossover);
			put("contemporary christian", R.drawable.genre_contemporary_christian);
			put("christian rock", R.drawable.genre_christian_rock);
			put("merengue", R.drawable.genre_merengue);
			put("salsa", R.drawable.genre_salsa);
			put("thrash metal", R.drawable.genre_thrash_metal);
			put("anime", R.drawable.genre_anime);
			put("jpop", R.drawable.genre_jpop);
			put("synthpop", R.drawable.genre_synthpop);	
		}
	};

	@Override
	public String findThumbnailUri(int position)
	{
		// position indexes the keys in key-set order, which is sorted when treeMap is a TreeMap. A
		// position outside 0..size-1 throws ArrayIndexOutOfBoundsException, and the key set is
		// copied to an array on every call.
		String genre = treeMap.keySet().toArray()[position].toString();
		int resource;
		
		genre = genre.toLowerCase();
		if(!GENRES.containsKey(genre))
		{
			// Genres not in the table get no thumbnail; callers receive null.
			return null;
		}
		
		// Unboxing cannot meet null here because containsKey was checked just above.
		resource = GENRES.get(genre);
		
		// The id is sent back as text, so an id of 42 becomes "42".
		return Integer.toString(resource);
	}

	@Override
	public boolean thumbFromRes()
	{
		// Matches findThumbnailUri, whose values are resource ids, not URIs.
		return true;
	}
	
	@Override
	public GenreList clone()
	{
		GenreList newList = new GenreList();
		
		// TreeMap.clone is shallow: the new list gets its own map structure, so adding or removing
		// entries does not touch this list, but keys and values are shared objects.
		newList.setList((TreeMap)treeMap.clone());
		
		return newList;
	}
}
