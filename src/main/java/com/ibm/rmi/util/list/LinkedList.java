package com.ibm.rmi.util.list;

/**
 * A singly linked list whose elements carry their own link: an element extends
 * {@link LinkedList.Item}, so adding and removing allocate nothing. An item belongs to one list
 * at a time.
 */
public class LinkedList {

    private Item first;
    private Item last;

    /** The first item, or null when the list is empty. */
    public Item getFirst() {
        return first;
    }

    /** The last item, or null when the list is empty. */
    public Item getLast() {
        return last;
    }

    public void addLast(Item item) {
        item.next = null;
        if (last == null)
            first = item;
        else
            last.next = item;
        last = item;
    }

    public void clear() {
        first = null;
        last = null;
    }

    /**
     * Removes every item before the given one, which becomes the first. The removed items keep
     * their links, so a holder of one can still walk on to the items that remain.
     */
    public void clearBeforeItem(Item item) {
        first = item;
        if (item == null)
            last = null;
    }

    /** An element of a LinkedList. */
    public static class Item {

        private Item next;

        /** The item after this one, or null at the end of the list. */
        public Item getNext() {
            return next;
        }
    }
}
