package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.IntPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds either a flat list shown as one section, or a list of MediaItemGroup with one section per
 * group. When grouped, every entity must be a MediaItemGroup or the casts below throw
 * ClassCastException.
 */
public final class MediaContentQueryResult
{
	private List<MediaEntity> entities;
	private boolean grouped;
	private int totalCount;
	
	public MediaContentQueryResult()
	{
		this(null, false);
	}
	
	public MediaContentQueryResult(List<MediaEntity> entities, boolean grouped)
	{
		// A null list becomes an empty one, so no method needs a null check. A non-null list is
		// kept as given, not copied.
		this.entities = (entities != null) ? entities : new ArrayList<MediaEntity>();
		this.grouped = grouped;
		
		int totalCount = 0;
		// Computed once here. For example, groups of 3 and 5 items give 8; later changes to the
		// list are not reflected.
		if (this.grouped) {
			for (MediaEntity entity : this.entities)
				totalCount += ((MediaItemGroup)entity).getCount();
		}
		else
			totalCount = this.entities.size();
		
		this.totalCount = totalCount;
	}
	
	public final boolean isEmpty()
	{
		return entities.isEmpty();
	}
	
	public final boolean isGrouped()
	{
		return grouped;
	}
	
	/**
	 * retrieves the total count
	 *
	 * @returns the count
	 */
	public final int getTotalCount()
	{
		return totalCount;
	}
	
	/**
	 * retrieves the number of sections
	 *
	 * @returns the section count
	 */
	public final int getSectionCount()
	{
		// A flat result always has exactly one section, even when empty.
		return grouped ? entities.size() : 1;
	}
	
	/**
	 * retrieves the count of the specified section
	 *
	 * @param section the section whose count should be retrieved
	 * @returns the count for the specified section
	 */
	public final int getItemCount(int section)
	{
		if (grouped) {
			MediaItemGroup group = (MediaItemGroup)entities.get(section);
			return group.getCount();
		}
		
		// Flat results accept only section 0.
		if (section != 0)
			throw new ArrayIndexOutOfBoundsException(section);
		
		return entities.size();
	}
	
	/**
	 * retrieves the item at the specified position
	 *
	 * @param section the section of the item
	 * @param item the index of the item within the section
	 * @returns the media item at the specified position
	 */
	public final MediaEntity getItem(int section, int item)
	{
		if (grouped) {
			MediaItemGroup group = (MediaItemGroup)entities.get(section);
			return group.getChild(item);
		}
		
		if (section != 0)
			throw new ArrayIndexOutOfBoundsException(section);
		
		return entities.get(item);
	}
	
	/**
	 * retrieves the group of the specified section
	 *
	 * @param section the section whose group should be retrieved
	 * @returns the media group for the specified section
	 */
	public final MediaItemGroup getGroup(int section)
	{
		if (grouped)
			return (MediaItemGroup)entities.get(section);
		
		if (section != 0)
			throw new ArrayIndexOutOfBoundsException(section);
		
		// A flat result has no group for its single section.
		return null;
	}
	
	/**
	 * retrieves the entities for the specified section
	 *
	 * @param section the section whose entities should be retrieved
	 * @returns the entities for the specified section
	 */
	public final List<MediaEntity> getChildEntities(int section)
	{
		if (grouped) {
			MediaItemGroup group = (MediaItemGroup)entities.get(section);
			return group.getChildEntities();
		}
		
		if (section != 0)
			throw new ArrayIndexOutOfBoundsException(section);
		
		// Returns the internal list itself, not a copy.
		return entities;
	}

	/**
	 * Retrieves the position of the item with the specified global ID
	 *
	 * @param globalId the global ID of the item whose position should be retrieved
	 * @return the position of the specified item
	 */
	public final IntPair findPositionByGlobalId(String globalId)
	{
		if (globalId == null)
			return null;
		
		int section = 0;
		int index = 0;
		
		if (grouped) {
			// The labelled block lets a match skip the not-found reset below; finishing both loops
			// means no child matched.
			done:
			{
				for (MediaEntity e : entities) {
					MediaItemGroup group = (MediaItemGroup)e;
					int n = group.getCount();
					for (int i = 0; i < n; i++) {
						if (matchesGlobalId(group.getChild(i), globalId)) {
							index = i;
							break done;
						}
					}
					
					// Counts groups already passed, so on a match it is the group's section index.
					section++;
				}
				
				// not found
				section = -1;
				index = -1;
			}
		}
		else {
			// Section stays 0 for flat results; only the index is searched.
			index = -1;
			int i = 0;
			for (MediaEntity e : entities) {
				if (matchesGlobalId(e, globalId)) {
					index = i;
					break;
				}
				
				i++;
			}
		}
		
		return (section != -1 && index != -1) ? new IntPair(section, index) : null;
	}
	
	private boolean matchesGlobalId(MediaEntity entity, String globalId)
	{
		String g = entity.getGlobalPersistentID();
		return globalId.equals(g);
	}
	
	/**
	 * Retrieves the position of the first item with the specified date or earlier
	 *
	 * @param date the date for which position should be retrieved
	 * @return the position of the specified date
	 */
	public final IntPair findPositionByDate(Date date)
	{
		if (date == null)
			return null;
		
		// Release date of the item checked just before the current one, or null before any item.
		Date focusDate = null;
		int section = 0;
		
		
		if (grouped) {
			done:
			{
				for (MediaEntity e : entities) {
					MediaItemGroup group = (MediaItemGroup)e;
					int n = group.getCount();
					for (int i = 0; i < n; i++) {
						Date itemDate = group.getChild(i).getReleaseDate();
						if (itemDate != null && (itemDate.equals(date) || itemDate.before(date))) {
							// For example, with date 100, a matching item at 90 and the previous
							// item at 105, the distances are 10 and 5, so the previous section is
							// chosen.
							long d1 = (focusDate != null) ? focusDate.getTime() : 0;
							long d2 = itemDate.getTime();
							long d = date.getTime();
							
							// pick the previous section if its item is at least as close to the date
							if (i == 0 && focusDate != null && d - d2 >= d1 - d)
								section--;
							
							break done;
						}
						
						focusDate = itemDate;
					}
					
					section++;
				}
				
				// not found
				section = -1;
			}
		}
		
		// Only the section is located; the index is always -1. Flat results always yield (0, -1).
		return (section != -1) ? new IntPair(section, -1) : null;
	}
	
	/**
	 * retrieves item with the specified global ID
	 *
	 * @param globalId the global ID of the item to retrieve
	 * @return the media item for the specified global ID
	 */
	public final MediaEntity getEntityByGlobalId(String globalId)
	{
		IntPair indexPath = findPositionByGlobalId(globalId);
		return (indexPath != null) ? getItem( indexPath.first, indexPath.second) : null;
	}
	
	/**
	 * retrieves the entity of this result that matches the specified media entity
	 *
	 * @param item the media entity to look for
	 * @return the matching entity or null if none matches
	 */
	public final MediaEntity findEntity( MediaEntity item)
	{
		// Match order is identity, then group persistent ID (for dynamic groups only), then child
		// identity, then global persistent ID. Persistent ID is used only when both global IDs are
		// null. The item must not be null.
		boolean container = item.isDynamicGroup();
		String globalId = item.getGlobalPersistentID();
		String persistentId = item.getPersistentID();
		
		if (grouped) {
			for (MediaEntity e : entities) {
				if (e == item)
					return e;
				
				if (container) {
					String s = e.getPersistentID();
					if (s != null && s.equals(persistentId))
						return e;
				}
				
				MediaItemGroup group = (MediaItemGroup)e;
				int n = group.getCount();
				for (int j = 0; j < n; j++) {
					e = group.getChild( j);
					if (e == item)
						return e;
					
					String s = e.getGlobalPersistentID();
					if (s != null && s.equals(globalId))
						return e;
					
					// Falls back to persistent ID only when neither side has a global ID, so items
					// that differ only in global ID never match here.
					if (globalId == null && s == null) {
						s = e.getPersistentID();
						if (s != null && s.equals(persistentId))
							return e;
					}
				}
			}
		}
		else {
			for (MediaEntity e : entities) {
				if (e == item)
					return e;
				
				String s = e.getGlobalPersistentID();
				if (s != null && s.equals(globalId))
					return e;
				
				if (s == null && globalId == null) {
					s = e.getPersistentID();
					if (s != null && s.equals(persistentId))
						return e;
				}
			}
		}
		
		return null;
	}
}
