package com.bridato.syncdrive.android.model.util;

/**
 * A linked list that holds each value once (by identity), walked from getFirst through
 * Item.getNext. Not synchronized: its users touch it from one thread.
 */
public class ExclusiveList<T> {

    /**
     * One place in the list.
     */
    public static final class Item<T> {

        private final T value;

        private Item<T> next;

        Item(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public Item<T> getNext() {
            return next;
        }
    }

    private Item<T> first;

    public final Item<T> getFirst() {
        return first;
    }

    /**
     * Appends the value; returns its new item, or null when the value is in the list already.
     */
    public final Item<T> add(T value) {
        Item<T> last = null;
        for (Item<T> item = first; item != null; item = item.next) {
            if (item.value == value) {
                return null;
            }
            last = item;
        }
        Item<T> added = new Item<>(value);
        if (last == null) {
            first = added;
        } else {
            last.next = added;
        }
        return added;
    }

    /**
     * Returns true when the value was in the list.
     */
    public final boolean remove(T value) {
        Item<T> previous = null;
        for (Item<T> item = first; item != null; item = item.next) {
            if (item.value == value) {
                if (previous == null) {
                    first = item.next;
                } else {
                    previous.next = item.next;
                }
                return true;
            }
            previous = item;
        }
        return false;
    }
}
