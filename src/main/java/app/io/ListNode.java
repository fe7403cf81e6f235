/*
 * Node of ItemList's doubly linked list, holding key, text lines and flags.
 */
package app.io;

public final class ListNode {
    public int key;
    public String[] lines;
    public int flags;
    public ListNode next;
    public ListNode prev;

    public ListNode(ItemList list) {
    }
}
