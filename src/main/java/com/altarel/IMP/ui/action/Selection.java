/*
 * Holds an unordered, duplicate-free group of media entities in a HashSet. It can be built from
 * one entity, a collection, a list of items or another selection. It offers basic set operations
 * and a filter that pulls out the real-times groups.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Selection implements Cloneable
{
    private Set<MediaEntity> entities;
    
    public Selection()
    {
        this.entities = new HashSet<MediaEntity>();
    }
     
    public Selection(MediaEntity entity)
    {
        this();
        if (entity !=  null) {
            this.add(entity);
        }
    }
   
    public Selection(Collection<MediaEntity> entities)
    {
        this();

        if (entities != null) {
            for (MediaEntity entity : entities) {
                this.add(entity);
            }
        }
    }

	/**
	 * A separate overload is needed because a List<MediaItem> is not a Collection<MediaEntity>
	 * under Java generics; each element is added as a MediaEntity.
	 */
	public Selection(List<MediaItem> entities)
    {
        this();

        if (entities != null) {
            for (MediaEntity entity : entities) {
                this.add(entity);
            }
        }
    }

    public Selection(Selection selection)
    {
        // Builds a new set from the other selection's entities, so the two don't share a set; a
        // null selection throws NullPointerException at getEntities.
        this(selection.getEntities());
    }

    public final Set<MediaEntity> getEntities()
    {
        // Returns the live backing set, so changes made through it alter this selection.
        return this.entities;
    }

    public final MediaEntity first()
    {
        // HashSet order is unspecified, so this gives an arbitrary member, or null when empty.
        MediaEntity first = null;
        Iterator<MediaEntity> iterator = this.entities.iterator();
        if(iterator.hasNext()) {
            first = iterator.next();
        }
        
        return first;
    }
    
    public final void add(MediaEntity entity)
    {
        // Unlike remove and contains, this does not reject null, and a HashSet accepts one null
        // element.
        this.entities.add(entity);
    }

    public final void remove(MediaEntity entity)
    {
        if (entity !=  null) {
            this.entities.remove(entity);
        }
    }

    public final boolean contains(MediaEntity entity)
    {
        return (entity != null) && this.entities.contains(entity);
    }
    
    public final void clear()
    {
        this.entities.clear();
    }

    public final boolean isEmpty()
    {
        return this.entities.isEmpty();
    }

    public final int size()
    {
        return this.entities.size();
    }

    @Override
    public final String toString()
    {
        return entities.toString();
    }

	public final List<RealTimesGroup> getRealTimesGroups()
	{
		ArrayList<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();
		
		for (final MediaEntity entity : entities)
		{
			if (entity.isRealTimesGroup())
			{
				// The cast requires that isRealTimesGroup is true only for RealTimesGroup
				// instances.
				groups.add((RealTimesGroup)entity);
			}
		}
		
		return groups;
	}

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        final Selection other = (Selection) super.clone();
        // super.clone copies only the field reference, so a new set keeps the clone's additions
        // and removals separate; the entities themselves stay shared.
        other.entities = new HashSet<MediaEntity>(this.entities);
        
        return other;
    }
}
