/*
 * Maps long keys to values that are held only through weak references, kept in two parallel arrays
 * sorted by key and searched with a binary search. Removed or collected entries become tombstones
 * that stay in place until compact slides the live entries down. gc runs compact only after a
 * removal or a dead reference has been seen, and put runs it when the arrays are full. get, put,
 * delete, compact and clear all take the write lock, because even get may turn an entry into a
 * tombstone.
 */
package com.altarel.IMP.medialibrary.sql;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WeakSparseArray<E> implements Cloneable {

    /**
     * Shared marker for a removed or collected slot. Its key stays in keys, so the sort order
     * holds until compaction.
     */
    private static final Object tombstone = new Object();
    private boolean needsCompaction = false;

    /**
     * Only the first size slots are in use, with keys strictly ascending. values[i] holds the
     * WeakReference or the tombstone for keys[i].
     */
    private long[] keys;
    private Object[] values;
    private int size;

    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return   copy();
    }


    public WeakSparseArray(int initialCapacity) {
        initialCapacity = idealCapacity(initialCapacity);
        keys = new long[initialCapacity];
        values = new Object[initialCapacity];
        size = 0;
    }

    public WeakSparseArray() {
        this(1);
    }

    @SuppressWarnings("unchecked")
    public WeakSparseArray<E> copy() {
        WeakSparseArray<E> clone = null;
        try {
            // super.clone copies fields shallowly, so the copy gets its own arrays but shares the
            // WeakReference objects and the lock with this one.
            clone = (WeakSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }

        return clone;
    }

    public E get(long key) {
        return get(key, null);
    }

    public E get(long key, E valueIfAbsent) {
        //An array is out of sync if it contains a weak reference that
        //doesn't contain a reference. Since it's protected state and may
        //be turned into a tombstone here, use a write lock
        lock.writeLock().lock();
        try {
            int i = binarySearch(keys, 0, size, key);

            if (i < 0 || values[i] == tombstone) {
                return valueIfAbsent;
            } else {
                E o = ((WeakReference<E>) values[i]).get();
                // If the referent has already been collected, the slot becomes a tombstone and
                // compaction is flagged, and valueIfAbsent is returned.
                if (o == null) {
                    values[i] = tombstone;
                    needsCompaction = true;
                } else {
                    valueIfAbsent = o;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        return valueIfAbsent;
    }

    public void delete(long key) {
        lock.writeLock().lock();
        try {
            int i = binarySearch(keys, 0, size, key);

            if (i >= 0) {
                if (values[i] != tombstone) {
                    values[i] = tombstone;
                    needsCompaction = true;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(long key) {
        delete(key);
    }

    public void gc() {
        // Does nothing unless a delete, or a dead reference found by get, has set the flag.
        if (needsCompaction) {
            compact();
        }
    }

    private void compact() {
        //If we are mutating the map, acquire a write lock
        lock.writeLock().lock();
        try {
            int n = size;
            long[] keys = this.keys;
            Object[] values = this.values;
            int array = 0;
            // Live entries slide down to index array in order, and the slots they leave are
            // nulled. Tombstones, null slots and cleared references are dropped, so live,
            // tombstone, live ends as two entries at 0 and 1.
            for (int i = 0; i < n; i++) {
                Object val = values[i];

                //If we come across a tombstone OR a dead value, just skip it
                if (val != tombstone) {
                    WeakReference<E> ref = (WeakReference<E>) val;
                    if (ref == null || ref.get() == null) {
                        continue;
                    }
                    if (i != array) {
                        keys[array] = keys[i];
                        values[array] = ref;
                        values[i] = null;
                    }
                    array++;
                }
            }

            needsCompaction = false;
            size = array;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public synchronized void put(long key, E value) {
        //use an exclusive lock
        lock.writeLock().lock();

        try {
            int i = binarySearch(keys, 0, size, key);

            //If we find a match, it's just an update
            if (i >= 0) {
                WeakReference<E> wr = new WeakReference<E>(value);
                values[i] = wr;
                return;
            }

            // A miss returns ~insertionPoint, so flipping the bits gives the index where the key
            // belongs.
            i = ~i;

            // The slot at the insertion point holds the next larger key, so a tombstone there can
            // take the new key without breaking the order or shifting anything.
            if (i < size && values[i] == tombstone) {
                keys[i] = key;
                WeakReference<E> wr = new WeakReference<E>(value);
                values[i] = wr;
                return;
            }


            // Compaction frees slots before the arrays grow and moves entries, so the insertion
            // point is searched again. The lock is reentrant, so compact can take it while put
            // holds it.
            if (needsCompaction && size >= keys.length) {

                compact();


                i = ~binarySearch(keys, 0, size, key);
            }

            if (size >= keys.length) {
                // Growth adds 100 slots: idealCapacity(size + 1) is size + 100, so a full array of
                // 100 grows to 200.
                int n = idealCapacity(size + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the entries from i upward by one slot to open a gap. Appending at the end
            // needs no shift.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;

            //put a weak reference as a value in the array
            WeakReference<E> wr = new WeakReference<E>(value);
            values[i] = wr;
            size++;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes all key-value mappings from this array.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            int n = size;
            Object[] values = this.values;

            // Drops the references in use so they can be collected. The keys are left as they are,
            // since searches only look below size.
            for (int i = 0; i < n; i++) {
                values[i] = null;
            }

            size = 0;
            needsCompaction = false;
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Returns the index of value within [position, position + length) of the ascending array, or
     * ~insertionPoint when it is absent. For keys {2, 5, 9}, 5 gives 1, 6 gives ~2 and 10 gives
     * ~3.
     */
    private static int binarySearch(long[] array, int position, int length, long value) {
        int posMinusOne = position - 1;
        int posPlusLength = position + length;
        while (posPlusLength - posMinusOne > 1) {
            int mid = (posPlusLength + posMinusOne) / 2;
            if (value > array[mid]) {
                posMinusOne = mid;
            } else {
                posPlusLength = mid;
            }
        }
        if (posPlusLength == position + length) { // if target is greater than any value in the array
            posPlusLength = ~(position + length);
        } else if (array[posPlusLength] == value) {
            // found: return the index as is
        } else {
            posPlusLength = ~posPlusLength;
        }
        return posPlusLength;
    }

    /**
     * Keeps 99 spare slots, so the default constructor starts with a capacity of 100.
     */
    private static int idealCapacity(int size) {
        return size + 99;
    }


}
