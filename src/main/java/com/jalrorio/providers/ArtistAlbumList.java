/*
 * Groups content under string keys in the inherited treeMap, one ContentList per key, kept in
 * sorted key order. findThumbnailUri picks the group at a sorted position and returns the first
 * usable album art found among its SongItems. clone copies the map while holding its lock. sync
 * makes another list's map carry exactly this map's keys.
 */
package com.jalrorio.providers;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class ArtistAlbumList extends MusicLists {

	@Override
	public String findThumbnailUri(int position) {
		// toArray builds a new key array on each call, so position counts keys in sorted order; a
		// position outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		Object o = treeMap.keySet().toArray()[position];
		ContentList albumSongs = treeMap.get(o);
		for(ContentItem song : albumSongs.getList()) {
			if(!(song instanceof SongItem))
				continue;
			SongItem sItem = (SongItem)song;
			String sAlbumArt = sItem.getAlbumArt();
			if(sAlbumArt==null || sAlbumArt.length()<=0)
				continue;
			if(song.getNode().getNodeType()!=NodeFactory.NodeType.Gallery)
				return sAlbumArt;
			// for Gallery nodes the album art is a local file, so check if it exists
			File f = new File(sAlbumArt);
			if(f.exists())
				return sAlbumArt;
		}
		// Reached when no SongItem in the group has non-empty art, or every Gallery art file is
		// missing.
		return null;
	}

	@Override
	public ArtistAlbumList clone() {
		synchronized(treeMap) {			
			ArtistAlbumList clone = new ArtistAlbumList();
			// TreeMap.clone is shallow, so the clone shares the same ContentList objects as this
			// list.
			clone.setList((TreeMap<String,ContentList>)treeMap.clone());
			return clone;
		}
	}

	public void sync(ArtistAlbumList listOfPlaylist){
		if(treeMap == null || listOfPlaylist == null)
			return;		
		synchronized(treeMap) {
			// Only treeMap is locked; the other list's map is changed in place without its own
			// lock.
			TreeMap<String,ContentList> compareArtistAlbumList = listOfPlaylist.getList();
			ContentList syncContentList;
			ContentList compareContentList;
			for(String key : treeMap.keySet()){
				if(compareArtistAlbumList.containsKey(key)){
					syncContentList = treeMap.get(key);
					compareContentList = compareArtistAlbumList.get(key);
					syncContentList.sync(compareContentList);
				}else{
					syncContentList = treeMap.get(key);
					ContentList cl = new ContentList(syncContentList.getNode());
					for(ContentItem ci : syncContentList.getList()){
						cl.add(ci);
					}
					compareArtistAlbumList.put(key,cl);
				}
			}
			// Example: this {A,B}, other {B,C}: B is synced, A is added as a copy, then C is
			// dropped here, leaving other {A,B}.
			if(!compareArtistAlbumList.isEmpty()){
				Set<String> key = compareArtistAlbumList.keySet();
				for(Iterator<String> it = key.iterator(); it.hasNext(); ){
					String f = it.next();
					if(!treeMap.containsKey(f)){
						// Removing through the key set iterator removes the entry from the backing
						// map.
						it.remove();
					}
				}
			}
		}
	}

}
