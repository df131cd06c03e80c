package com.altarel.IMP.medialibrary;

import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Abstract parent entity object in the media library.
 */
public abstract class MediaEntity2 {
	
    /**
     * Zero marks an entity with no assigned object ID; such IDs are skipped in the base equality
     * checks.
     */
    public static final long UNITIALIZED_OBJECT_ID_VALUE = 0;
    
    public static final MediaProperty COLUMN_PRIMARY_KEY = DatabaseSchema.idProperty;
    
    /**
     * DEFAULT_ALL_FLAGS_CHANGE is -1, with all 64 bits set, which updatePropertyChanges treats as
     * "everything changed" and never ORs into.
     */
    static public final long DEFAULT_CHANGE_FLAG = 1;
    
    static public final long DEFAULT_ALL_FLAGS_CHANGE = -1;
    
    /**
     * Keys are properties and values are their current values; the numeric setters remove a key
     * instead of storing zero.
     */
    protected Map<MediaProperty, Object> mValues = null;
    
    /**
     * This is a bitfield of the ids of changed properties, ORed together by updatePropertyChanges.
     */
    private long mPropertyChanges = 0;
    
    // Object ID of the entity; 0 while it has not been assigned
    private long mObjectID = 0;
    
    final private static String TAG = "RP-MediaLibrary";
    
    /**
     * Creates a new entity with properties set to the given values.
     * 
     * @param  values map of properties and their initial values
     * @param  copy whether the given map is copied or used as is
     */
    public MediaEntity2(Map<MediaProperty, Object> values, boolean copy) {
        if (null != values) {
        	if (copy){
        		mValues = new HashMap<MediaProperty, Object>(values);
        	} else {
        		mValues = values;
        	}
        } else {
            mValues = new HashMap<MediaProperty, Object>();
        }
    }
    
    /**
     * Creates a new entity without any property values.
     */
    public MediaEntity2() {
        this(null, true);
    }
    
    /**
     * Creates a new entity with properties set to a copy of the given values.
     * 
     * @param  values map of properties and their initial values
     */
    public MediaEntity2(Map<MediaProperty, Object> values) {
        this(values, true);
    }
    
    /**
     * Sets the value of a single property indicated by the given {@link MediaProperty} override.
     * 
     * @param  value new property value
     * @param  property property for which you want to set the value
     * @see    MediaProperty
     */
    public void setValueForProperty(Object value, MediaProperty property) {
    	updatePropertyChanges(property);
        mValues.put(property, value);
    }
    
    /**
     * Returns value of a single property indicated by the given {@link MediaProperty} override.
     * 
     * @param  property property for which you want to set the value
     * @return requested property value
     * @see    MediaProperty
     */
    public Object getValueForProperty(MediaProperty property) {
        return mValues.get(property);
    }
    
    /**
     * Returns all the properties of the entity.
     * 
     * @return entity's properties
     */
    public Map<MediaProperty, Object> getAllProperties() {
        // The copy keeps callers from mutating mValues; getValues returns the live map instead.
        return new HashMap<MediaProperty, Object>(mValues);   //still needs to make a copy object because mValues can be used in other areas (setValueForProperty)
    }
    
    /**
     * returns the objectID
     */
    public final long getObjectID() {
        return mObjectID;
    }
    
    /**
     * sets the objectID
     */
    public final void setObjectID(long value) {
        mObjectID = value;
    }

    /**
     * Hook for subclasses that need to set their internal properties before the entity is saved.
     */
    public void prepareForSave() {
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n" + getClass().getName() + ": " + this.hashCode() + " = {");
        for (Map.Entry<MediaProperty, Object> entry : getAllProperties().entrySet()) {
            MediaProperty k = entry.getKey();
            Object v = entry.getValue();
            result.append("\n  \t");
            result.append(k);
            result.append(": ");
            result.append(v);
        }
        result.append("}\n");
        return result.toString();
    }
    
    /**
     * Entities hash by their values, whether or not an ID is assigned, so the hash changes with
     * every set and they should not be mutated while in a hashed collection.
     */
    public int hashCode() {
        return mValues.hashCode();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object src) {
        // first do the pointer match check
        if (src == this)
            return true;

        // A nonzero result means either -1 (cannot match) or the bits of differing properties.
        // Both count as not equal.
        if (mediaEntitieBaseEquals(src, true) != 0
                || ((MediaEntity2)src).mediaEntitieBaseEquals(this, true) != 0)
            return false;

        // now call the contained class equals()
        return mediaEntityContainedItemEqual(src);
    }
    
    /* 
     * Returns -1 if the base compare shows they can't be the same object
     *          0 if they could be (didn't look at sub-class info)
     *          ChangeFlags if they do have differing database properties
     */
    public long mediaEntitieBaseEquals(Object src, boolean bSaveTypeOnly) {
        if (src == null)
            return -1;
        
        // first do pointer the match check
        if (src == this)
            return 0;

        // needs to be the same class type
        Class<?> targetType = getClass();
        if (!targetType.isInstance(src)) {
            return -1;
        }
        MediaEntity2 that = (MediaEntity2)src;
        
        // if the objectIDs are not 0 then they must be the same or we don't match
        long myObjectID = this.getObjectID();
        long thatObjectID = that.getObjectID();
        if (myObjectID != UNITIALIZED_OBJECT_ID_VALUE && thatObjectID != UNITIALIZED_OBJECT_ID_VALUE &&
            myObjectID != thatObjectID)
            return -1;
        
        // must have the same set of database properties
        return this.contentValuesEquals(that.mValues, bSaveTypeOnly);  
    }

    /**
     * Same as the overload above, but properties in ignoreProps are left out of the value
     * comparison.
     */
    public long mediaEntitieBaseEquals(Object src, HashSet<MediaProperty> ignoreProps, boolean bSaveTypeOnly) {
        if (src == null)
            return -1;

        // needs to be the same class type
        Class<?> targetType = getClass();
        if (!targetType.isInstance(src)) {
            return -1;
        }
        MediaEntity2 that = (MediaEntity2)src;

        // if the objectIDs are not 0 then they must be the same or we don't match
        long myObjectID = this.getObjectID();
        long thatObjectID = that.getObjectID();
        if (myObjectID != UNITIALIZED_OBJECT_ID_VALUE && thatObjectID != UNITIALIZED_OBJECT_ID_VALUE &&
                myObjectID != thatObjectID)
            return -1;

        // must have the same set of database properties
        return this.contentValuesEquals(that.mValues, ignoreProps, bSaveTypeOnly);
    }

    /* mediaEntityContainedItemEqual - empty overloaded method
     * This is an empty method so that derived classes can implement their own logic for subclass specific properties
     * (Note that if all the database properties are identical then 2 objects of the same type must also really match)
     * If a derived class has additional properties that aren't already in mValues then create a class to override this.
    */
    public boolean mediaEntityContainedItemEqual(Object src) {
        return true;
    }
    
    /**
     * Returns the live backing map; changes made through it bypass change tracking.
     */
    public final Map<MediaProperty, Object> getValues() {
        return mValues;
    }
    
    /**
     * Clears the change bits. Setters record changes whether or not this was called.
     */
    public void beginChanges() {
    	mPropertyChanges = 0;
    }
    
    /**
     * A notification is sent only if some property was set since the last beginChanges.
     */
    public void endChanges() {
    	if (mPropertyChanges != 0) {
    		
    		MediaLibraryNotification.notifyItem(this, this, null);
    		
    	}
    }
    
    public long getPropertyChanges() {
    	return mPropertyChanges;
    }
    
    void setPropertyChanges(long changes) {
    	mPropertyChanges = changes; 
    }
    
    /*
     * Subclass helpers for all of the property base IO operations
     */
    public URL getValueForURLProperty(MediaProperty property) {
        return (URL)mValues.get(property);
    }
    
    public boolean hasValueForProperty(MediaProperty property) {
        return mValues.containsKey(property);
    }

    
    protected void setValueForURLProperty(MediaProperty property, URL value) {
    	updatePropertyChanges(property);
        if (value != null)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }

    public Date getValueForDateProperty(MediaProperty property) {
        return (Date)mValues.get(property);
    }
    
    protected void setValueForDateProperty(MediaProperty property, Date value) {
    	updatePropertyChanges(property);
        if (value != null)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }

    public String getValueForStringProperty(MediaProperty property) {
        return (String)mValues.get(property);
    }
    
    protected void setValueForStringProperty(MediaProperty property, String value) {
    	updatePropertyChanges(property);
        if (value != null)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }

    /**
     * An absent key reads as 0, matching the setter, which removes the key on zero.
     */
    public long getValueForLongProperty(MediaProperty property) {
        Long value = (Long)mValues.get(property);
        return value != null ? value.longValue() : 0;
    }
    
    protected void setValueForLongProperty(MediaProperty property, long value) {
    	updatePropertyChanges(property);
        if (value != 0)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }

    public int getValueForIntProperty(MediaProperty property) {
        Integer value = (Integer)mValues.get(property);
        return value != null ? value.intValue() : 0;
    }

    protected void setValueForIntProperty(MediaProperty property, int value) {
    	updatePropertyChanges(property);
        if (value != 0)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }
    
    public float getValueForFloatProperty(MediaProperty property) {
        Float value = (Float)mValues.get(property);
        return value != null ? value.floatValue() : 0;
    }
    
    protected void setValueForFloatProperty(MediaProperty property, float value) {
    	updatePropertyChanges(property);
        if (value != 0)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }
    
    protected double getValueForDoubleProperty(MediaProperty property) {
        Double value = (Double)mValues.get(property);
        return value != null ? value.doubleValue() : 0;
    }
    
    protected void setValueForDoubleProperty(MediaProperty property, double value) {
    	updatePropertyChanges(property);
        if (value != 0)
            mValues.put(property, value);
        else
            mValues.remove(property);
	}

	/**
	 * This assumes each property id is a distinct bit. An id that reaches bit 63 turns the field
	 * negative, and that is logged. Once the field is -1, nothing is added.
	 */
	protected void updatePropertyChanges(MediaProperty property) {
		// dont do anything if we are marked as "all flags changed"
		if (mPropertyChanges != -1) {
			mPropertyChanges |= property.getId(); 
			if (mPropertyChanges < 0) {

				TagLogger.error(TAG, "Overflow in the propertyChangeFlagBitfield for property " + property.toString());

			}
		}
	}

	public byte[] getValueForBlobProperty(MediaProperty property) {
        return (byte []) mValues.get(property);
    }
	
    protected void setValueForBlobProperty(MediaProperty property, byte[] value) {
    	updatePropertyChanges(property);
        if (value != null)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }

    /**
     * Returns null when newDate is null or older than the stored date; an equal time is accepted.
     * With 1000 ms stored, 900 gives null and 1000 gives 1000.
     */
    protected Date doNotMoveBackDate(Date newDate, MediaProperty property) {
        Date result = null;
        if (newDate != null){
            Date oldDate = getValueForDateProperty(property);
            if (oldDate != null && oldDate.getTime() > newDate.getTime()) {
                // a date older than the stored one is ignored
            } else {
                result = newDate;
            }
        }
        return result;
    }
    
	//this method compares every element of two arrays, not care about the order. - just check if two array have the same elements.
	@SuppressWarnings("unchecked")
	protected <T> boolean comareTwoArrays(List<T> oldArray, List<T> newArray){

		// Both null gives true and only one null gives false; otherwise the sizes must match and
		// each list must contain the other. Counts of repeats are not compared, so [a,a,b] equals
		// [a,b,b].
		boolean retVal = true;
		if ((oldArray != null || newArray != null) &&
				(oldArray == null && newArray != null || 
				 oldArray != null && newArray == null ||
				 oldArray.size() != newArray.size() ||
				 !oldArray.containsAll(newArray) || 
				  !newArray.containsAll(oldArray))) {
			retVal = false;
		}
		
		return retVal;
	}

    /**
     * Only keys present in this entity are checked, so a key that exists only in src adds no
     * difference. Differing ids are ORed: ids 2 and 8 give 10.
     */
    protected long contentValuesEquals(Map<MediaProperty, Object> src, HashSet<MediaProperty> ignoredProperties, boolean bSaveTypeOnly) {
        // start undifferentiated
        long difference = 0;
        Map<MediaProperty, Object> that = src;
        Map<MediaProperty, Object> me = mValues;
        
        // cases:
        //  1. me & that values pointers match (same object) - undifferentiated
        //  2. that is null - totally different
        //  3. otherwise - do the map compare
        if (me != that) {
            if (that == null) {
                return -1;  //this is totally different
            }
            
            Set<MediaProperty> mediaPropertySet = me.keySet();
            for (Iterator<MediaProperty> iterator = mediaPropertySet.iterator(); iterator.hasNext();) {
            	MediaProperty property = iterator.next();
				
            	if (ignoredProperties != null && ignoredProperties.contains(property)){
            		continue;
            	}
            	
            	if (!equal(me.get(property), that.get(property))){
            		if (bSaveTypeOnly)
            			return -1;
            		difference |= property.getId();
            	}
			}
            
        }
        
		return difference;
    }
     
    protected long contentValuesEquals(Map<MediaProperty, Object> src, boolean bSaveTypeOnly) {
        return contentValuesEquals(src, null, bSaveTypeOnly);
    }

    // static helper method
    protected static boolean equal(Object o1, Object o2){
        // Null-safe: two nulls are equal.
        return (o1 == o2 || (o1 != null && o1.equals(o2)));
    }

}
