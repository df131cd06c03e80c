/*
 * Plain holder grouping a node, a URI, a key and a cache image type.
 */
package com.jalrorio.providers;

public class ExtendedHolder
{
	public NodeBase node;
	public String uri;
	public String key;
	public MemoryCache.ImageType type;
}
