/*
 * Pairs a resource name with a numeric id for use as a hash key. Equality and hash code depend on
 * the name only, so two keys with the same name but different ids are equal, and the id is merely
 * carried along for getId and toString.
 */
package com.altarel.IMP.mediaserver;

public class ResourceKey {
	private String name;
	private long id;

	public ResourceKey(String name, long id){
		this.name = name;
		this.id = id;
	}
	
	public long getId(){
		return id;
	}



    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceKey other = (ResourceKey) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return name + " " + id;
	}
}
