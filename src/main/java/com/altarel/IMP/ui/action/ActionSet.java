/*
 * Represents a set of small integer action codes as the bits of one long, with shared predefined
 * sets filled once in the static block. ofEntity picks one of those sets from the kind of a media
 * entity. Callers add, remove and test codes, and walk the set bits in ascending order through
 * BitIterator, where hasNext does the scanning.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.AppEnvironment;

import java.util.Iterator;

/**
 * A set of actions implemented as a bit mask.
 */
public final class ActionSet implements Iterable<Integer>
{
    /**
     * The predefined sets are ordinary mutable instances that ofEntity hands out directly, so an
     * add or remove on a returned set changes it for every later caller.
     */
    public static final ActionSet EMPTY = new ActionSet();
    public static final ActionSet VIDEO = new ActionSet();
    public static final ActionSet PHOTO = new ActionSet();
    public static final ActionSet ALBUM_GROUP = new ActionSet();
    public static final ActionSet EVENT_GROUP = new ActionSet();
    public static final ActionSet REAL_TIMES_GROUP = new ActionSet();
    public static final ActionSet ALL = new ActionSet();

    /**
     * Bit n holds action n. Bit 0 is never set because add ignores action 0, and Java uses only
     * the low six bits of a long shift count, so codes are meaningful from 1 to 63.
     */
    private long bits = 0;

    static {

        final boolean SERVER_ENABLED = AppEnvironment.isJellyBeanMr2OrLater();

        // initialize standard sets

        // video set
        VIDEO.add(1);
        VIDEO.add(13);
        
        
        // photo set
        PHOTO.add(1);
        PHOTO.add(13);

        //album group
        ALBUM_GROUP.add(1);
        ALBUM_GROUP.add(2);

        //event group
        EVENT_GROUP.add(1);
        EVENT_GROUP.add(2);

        //realTimes group
        REAL_TIMES_GROUP.add(1);

        // all
        ALL.addAll(PHOTO);
        ALL.addAll(VIDEO);
        ALL.addAll(ALBUM_GROUP);
        ALL.addAll(EVENT_GROUP);
        if (SERVER_ENABLED) {  
            ALL.addAll(REAL_TIMES_GROUP);
        }
    }

    /**
     * Tests the entity kinds in a fixed order and returns the first match, so an entity reporting
     * both photo and video gets PHOTO. Null or unmatched entities, and real-times groups when the
     * version check fails, get EMPTY.
     */
    public static ActionSet ofEntity(MediaEntity entity)
    {
        if (entity != null) {
            if (entity.isPhoto()) {
                return PHOTO;
            } else if (entity.isVideo()) {
                return VIDEO;                
            } else if (entity.isAlbumGroup()) {
                return ALBUM_GROUP;
            } else if (entity.isEventGroup()) {
                return EVENT_GROUP;
            } else if (entity.isRealTimesGroup() && AppEnvironment.isJellyBeanMr2OrLater()) {                   
                return REAL_TIMES_GROUP;
            }
        }
        
        return EMPTY;
    }

    public ActionSet()
    {
        
    }
    
    /**
     * Copies the mask, so later changes to either set leave the other alone; null gives an empty
     * set.
     */
    public ActionSet(ActionSet set)
    {
        if (set != null) {
            this.bits = set.bits;   
        } else {
            this.bits = 0;
        }
    }

    public final void add(int action)
    {
        if(action != 0) {
            bits |= (1L << action);
        }
    }

    public final void addAll(final ActionSet actionSet)
    {
        if (actionSet != null) {
            bits |= actionSet.bits;
        }
        
    }

    public final void remove(int action)
    {
        if(action != 0) {
            bits &= ~(1L << action);
        }
    }

    public final boolean contains(int action)
    {
        return (action != 0) && ((bits & (1L << action)) != 0);
    }

    @Override
    public final boolean equals(Object object)
    {
        if (object instanceof ActionSet) {
            return ((ActionSet) object).bits == this.bits;
        }

        return false;
    }

    @Override
    public final int hashCode()
    {
        // Keeps only the low 32 bits, so sets differing only in actions 32 to 63 share a hash,
        // which stays consistent with equals.
        return (int) bits;
    }

    @Override
    public final Iterator<Integer> iterator()
    {
        return new BitIterator(this);
    }

    class BitIterator implements Iterator<Integer>
    {
        private int bit = 0;
        private ActionSet set;

        public BitIterator(ActionSet actionSet)
        {
            this.set = actionSet;
        }

        @Override
        public final boolean hasNext()
        {
            // hasNext moves bit past the next set bit and next only reports bit - 1, so each next
            // must follow a true hasNext. Example with {1,13}: the first scan stops with bit 2 and
            // next gives 1, the second stops with bit 14 and gives 13, and the third runs to 64
            // and returns false.
            while (bit < 64) {
                if (set.contains(bit++)) {
                    return true;
                }
            }
            return false;
        }

        public final Integer current()
        {
            return bit - 1;
        }

        @Override
        public final Integer next()
        {
            return current();
        }

        @Override
        public final void remove()
        {
            // Clears the action last reported in the backing set; scanning is unaffected since bit
            // has already moved past it.
            set.remove(bit - 1);
        }
    }
}
