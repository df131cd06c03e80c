/*
 * Keeps an ordered list of content items together with a Hashtable index keyed by each item's URI,
 * so lookups by URI avoid scanning the list. Both add methods and remove change the list and the
 * index together, which keeps them in step. find instead scans the list, comparing URI hashes and
 * then URIs without regard to case. sync makes another list hold the same items as this one.
 */
package com.jalrorio.providers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ContentList {
	protected ArrayList<ContentItem> list=new ArrayList<ContentItem>();	
	protected NodeBase node;
	private Hashtable<String, ContentItem> hashDirectory;

	public ContentList(NodeBase node)
	{
		this.node=node;
		// Initial capacity of 2000; the table still grows past it.
		this.hashDirectory=new Hashtable<String, ContentItem>(2000);
	}
	public ArrayList<ContentItem> getList()
	{
		return list;
	}
	public int count()
	{
		// After clear() the list is null, so this reports 0 instead of throwing.
		return list==null?0:list.size();
	}
	public long weight()
	{
		long lWeight=0;
		// Sums every item's file size, e.g. items of 100 and 250 bytes give 350.
		for (ContentItem item:list)
			lWeight+=item.getFileSize();
		return lWeight;
	}
	public void add(ContentItem item)
	{
		list.add(item);
		// Adding a second item with a URI already present keeps both in the list, while the index
		// keeps only the newer one.
		hashDirectory.put(item.getUri(), item);
	}
	public void add(int idx,ContentItem item)
	{
		// An index at or past the end appends, so sync can insert at positions beyond the end of a
		// shorter target.
		if (idx<list.size())
			list.add(idx,item);
		else
			list.add(item);
		hashDirectory.put(item.getUri(), item);
	}
	public NodeBase getNode() {
		return node;
	}
	public void setNode(NodeBase node) {
		this.node = node;
	}

	public ArrayList<ContentItem> search(String searchString)
	{
		ArrayList<ContentItem> searchList=new ArrayList<ContentItem>();
		if (searchString!=null)
		{
			// Lowered once here, so each item's search receives lower-case text.
			searchString=searchString.toLowerCase();
			for (ContentItem item:this.list)
			{
				if (item.search(searchString))
					searchList.add(item);
			}
		}
		return searchList;
	}
	public void clear()
	{
		this.list.clear();
		this.list=null;
		this.hashDirectory.clear();
		this.hashDirectory=null;
	}
	public ContentItem findItem(String sUri)
	{
		// Hashtable rejects null keys, hence the null guard.
		return sUri==null?null:hashDirectory.get(sUri);
	}
	public ContentItem findItem(ContentItem item)
	{
		return item==null?null:hashDirectory.get(item.getUri());
	}
	public int find(ContentItem item)
	{
		if (item!=null)
		{
			for (int i=0;i<this.list.size();i++)
			{
				ContentItem it=this.list.get(i);
				if (it.getUriHash()==item.getUriHash() &&
					it.getUri().equalsIgnoreCase(item.getUri()))
					return i;
			}
			return -1;
		}
		return -1;
	}
	public boolean remove(ContentItem item)
	{
		// The instance held by the index, not necessarily the argument, is the one removed from
		// the list.
		ContentItem foundItem=hashDirectory.remove(item.getUri());
		return foundItem!=null?this.list.remove(foundItem):false;
	}
	@Override
	public ContentList clone()
	{
		ContentList cl=new ContentList(this.node);
		for (ContentItem item:this.list)
		{
			ContentItem ci=item;
			if (ci!=null)
				cl.add(ci);
		}
		return cl;
	}
	public void sync(ContentList cl)
	{
		for (int i=0;i<list.size();i++)
		{
			ContentItem item=list.get(i);
			if (cl.findItem(item)==null && item!=null)
				cl.add(i, item);
		}
		// Removals are collected first because removing from cl's list while iterating it would
		// throw ConcurrentModificationException.
		ArrayList<ContentItem> removeList=new ArrayList<ContentItem>();
		Iterator<ContentItem> iterator=cl.getList().iterator();
		while (iterator.hasNext())
		{
			ContentItem item=iterator.next();
			if (findItem(item)==null)
			{
				removeList.add(item);
			}
		}
		iterator=removeList.iterator();
		while (iterator.hasNext())
			cl.remove(iterator.next());
	}
}
