package com.jalrorio.providers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class MusicLists  {
	
	protected TreeMap<String, ContentList>          treeMap = new TreeMap<String,ContentList>(String.CASE_INSENSITIVE_ORDER);
	
	MusicLists()
	{		
	}
	
	public TreeMap<String, ContentList> getList()
	{
		return treeMap;
	}
	
	public void setList(TreeMap<String, ContentList> treeMap) {
		this.treeMap = treeMap;
	}		
	
	public ContentList getList(String id) {
		return treeMap.get(id);
	}		
	
	public void clear()
	{
		treeMap.clear();
		treeMap = null;
	}
	
	abstract public String findThumbnailUri(int nindex);
	
	public boolean thumbFromRes()
	{
		return false;
	}
	
	public void remove(ContentItem node)
	{
		// build list of streams to be deleted
		ArrayList<String> list = new ArrayList<String>();

		Iterator<Map.Entry<String, ContentList>> entries = treeMap.entrySet().iterator();
		while (entries.hasNext()) 
		{
			Map.Entry<String, ContentList> thisEntry = entries.next();
			ArrayList<ContentItem> stLst = thisEntry.getValue().getList();
			// remove this item
			for (int nstream = stLst.size()-1; nstream>=0; nstream--)
			{
				ContentItem h = stLst.get(nstream);
				if (h.getUri().equalsIgnoreCase(node.getUri()))
				{
					stLst.remove(nstream);
				}
			}
			// remove this genre
			if (stLst.size()==0)
				list.add(thisEntry.getKey());							
		} 	
		for (String token : list)
		{
			treeMap.remove(token);
		}		
	}

	/**
	 * Sync this list with delta list for the node defined in delta
	 * @param delta
	 */
	public void sync(GenreList delta) {
		if (treeMap==null || delta==null)
			return;
		synchronized(treeMap){
			
			// add entries from this list that are not in the delta
			TreeMap<String, ContentList> dTree = delta.getList();
						
			Iterator<String> i = treeMap.keySet().iterator();			
			
			while (i.hasNext())
			{
				String key = i.next();
				if (dTree.containsKey(key))
				{
					// delta key exists
					treeMap.get(key).sync(dTree.get(key));				
				}
				else
				{					
					// add the items in this key and merge into the delta
					ContentList lst = treeMap.get(key);				
				
					// create a new list and clone
					ContentList newlist = new ContentList(lst.getNode());
					for (Iterator<ContentItem> iter = lst.getList().iterator(); iter.hasNext(); )
						newlist.add(iter.next());					
					// add to delta
					dTree.put(key,newlist);
				}
			}
			
			// left over items in delta should be removed
			if (!dTree.isEmpty())
			{
				for (Iterator<String> iterator = dTree.keySet().iterator(); iterator.hasNext();){
					String s = iterator.next();
					if (!treeMap.containsKey(s))
						iterator.remove();
				}
			}			
		}
	}
}
