/*
 * Media property identified by its name; equality and hashing use only the name, so two instances
 * with equal names but different ids count as the same property.
 */
package com.altarel.IMP.medialibrary;

/**
 * Named media property, identified by its name, used in media property predicates.
 */
public final class MediaProperty 
{
	private String name;
	private long id;
	private int hash;
	public MediaProperty (String name, long id)
	{
		this.name = name;
		this.id = id;
		// The name's hash is computed once here; a null name throws NullPointerException.
		this.hash =name.hashCode();
	}
	public final String getName()
	{
		return this.name;
	}
	@Override
	public final String toString()
	{
		return this.name;
	}
	
	@Override
	public final int hashCode ()
	{
		return this.hash;
	}
	
	@Override
	public final boolean equals (Object other)
	{
		if (this == other)
			return true;
		if (other instanceof MediaProperty)
		{
			MediaProperty tempProperty = (MediaProperty)other;
			// The id is not compared, which keeps this consistent with hashCode.
			if (this.name.equals(tempProperty.name))
				return true;
		}
		return false;
	}
	public final long getId ()
	{
		return this.id;
	}
	
}
