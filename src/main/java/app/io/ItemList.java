/*
 * Keeps keyed entries in a doubly linked list with a movable selection and an optional window of
 * visible entries. Each node's flags use the values 1 and 2: moveDown and moveUp select only nodes
 * with both set, while the window counts and spans nodes with value 2, which setMarked toggles.
 * When the selection leaves the window, the move methods re-anchor it through layoutDown or
 * layoutUp. windowSize -1 means the whole list is shown.
 */
package app.io;

public final class ItemList {
    public ListNode selected = null;
    public ListNode first = null;
    public ListNode last = null;
    /**
     * windowTop and windowBottom bound the visible run of marked nodes; both stay null until a
     * layout runs.
     */
    public ListNode windowTop = null;
    public ListNode windowBottom = null;
    public int windowSize = -1;
    public int size = 0;
    private boolean fixedWindow = false;

    /**
     * Unlinks every node as it walks, so no node keeps references into the list, then returns the
     * window to its disabled state.
     */
    public final void clear() {
        while (first != null) {
            ListNode node = first;
            first = first.next;
            node.prev = null;
            node.next = null;
        }
        windowTop = null;
        windowBottom = null;
        last = null;
        selected = null;
        windowSize = -1;
        fixedWindow = false;
        size = 0;
    }

    public final int countMarked() {
        int count = 0;
        ListNode walker = first;
        while (walker != null) {
            if ((walker.flags & 2) != 0) {
                count++;
            }
            walker = walker.next;
        }
        return count;
    }

    /**
     * Appends at the tail in constant time; new nodes start with both flag values set, so they are
     * selectable and marked.
     */
    public final void addItem(int key, String[] lines, int lineCount) {
        ListNode node = new ListNode(this);
        node.key = key;
        node.lines = lines;
        node.flags = 3;
        node.next = null;
        node.prev = null;
        if (first == null) {
            first = node;
            last = node;
        } else {
            last.next = node;
            node.prev = last;
            last = node;
        }
        size++;
    }

    public final void addTextItem(int key, String text, int maxLength) {
        ListNode node = new ListNode(this);
        node.key = key;
        node.lines = new String[1];
        node.lines[0] = text;
        node.flags = 3;
        node.next = null;
        node.prev = null;
        if (first == null) {
            first = node;
            last = node;
        } else {
            last.next = node;
            node.prev = last;
            last = node;
        }
        size++;
    }

    /**
     * Position counts every node, marked or not; it is -1 when the node is absent, including for
     * null.
     */
    private int indexOf(ListNode node) {
        ListNode walker = first;
        boolean found = false;
        int index = 0;
        while (walker != null && !found) {
            if (walker == node) {
                found = true;
            } else {
                walker = walker.next;
                index++;
            }
        }
        if (!found) {
            index = -1;
        }
        return index;
    }

    public final ListNode getNode(int key) {
        return this.findNode(key);
    }

    /**
     * Returns the first node with the key, so duplicate keys hide later nodes; null when none
     * match.
     */
    private ListNode findNode(int key) {
        ListNode walker = first;
        boolean found = false;
        while (walker != null && !found) {
            if (walker.key == key) {
                found = true;
            } else {
                walker = walker.next;
            }
        }
        if (!found) {
            walker = null;
        }
        return walker;
    }

    public final void setMarked(int key, boolean marked) {
        ListNode node = findNode(key);
        if (node != null) {
            if (marked) {
                node.flags |= 2;
            } else {
                // -3 has every bit set except the one of value 2, so only the mark is cleared.
                node.flags &= -3;
            }
        }
    }

    public final void select(int key) {
        ListNode node = findNode(key);
        if (node != null) {
            // An unmarked node is never selected, and the selection is then left unchanged.
            if ((node.flags & 2) != 0) {
                selected = node;
            }
        }
    }

    /**
     * Starts at node.next, or at first when node is the tail and wrap is set, then scans forward
     * for a node holding every bit of mask. The scan itself never wraps, so from a middle node it
     * returns null if no match remains before the end; after a wrap it may return node itself.
     */
    private ListNode nextNodeWith(ListNode node, int mask, boolean wrap) {
        ListNode walker = null;
        boolean found = false;
        if (node != null) {
            if (node.next != null) {
                walker = node.next;
            } else if (wrap) {
                walker = first;
            }
            if (walker != null) {
                while (walker != null && !found) {
                    if ((walker.flags & mask) == mask) {
                        found = true;
                    } else {
                        walker = walker.next;
                    }
                }
            }
        }
        if (!found) {
            walker = null;
        }
        return walker;
    }

    /**
     * Mirror of nextNodeWith along prev links, restarting from last.
     */
    private ListNode prevNodeWith(ListNode node, int mask, boolean wrap) {
        ListNode walker = null;
        boolean found = false;
        if (node != null) {
            if (node.prev != null) {
                walker = node.prev;
            } else if (wrap) {
                walker = last;
            }
            if (walker != null) {
                while (walker != null && !found) {
                    if ((walker.flags & mask) == mask) {
                        found = true;
                    } else {
                        walker = walker.prev;
                    }
                }
            }
        }
        if (!found) {
            walker = null;
        }
        return walker;
    }

    public final ListNode findNext(int key, int mask, boolean wrap) {
        // Looks up the key and steps to the following node with both flag values set, wrapping
        // from the tail to the head.
        return this.nextNodeWith(this.findNode(key), 3, true);
    }

    public final ListNode findPrev(int key, int mask, boolean wrap) {
        return this.prevNodeWith(this.findNode(key), 3, true);
    }

    public final boolean moveDown(int mask, boolean wrap) {
        ListNode node = nextNodeWith(selected, 3, true);
        if (node != null) {
            selected = node;
        }
        // A selection that wrapped to first rebuilds the window from the top; one that moved past
        // windowBottom becomes the new bottom row.
        if (windowSize > 0) {
            if (selected == first) {
                layoutDown(first, windowSize);
            } else {
                int selIndex = indexOf(selected);
                int lastVisible = indexOf(windowBottom);
                if (selIndex > lastVisible) {
                    layoutUp(selected, windowSize);
                }
            }
        }
        // True reports that the selection is now the head, as after wrapping around.
        if (selected == first) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean moveUp(int mask, boolean wrap) {
        ListNode node = prevNodeWith(selected, 3, true);
        if (node != null) {
            selected = node;
        }
        if (windowSize > 0) {
            if (selected == last) {
                layoutUp(last, windowSize);
            } else {
                int selIndex = indexOf(selected);
                int topVisible = indexOf(windowTop);
                if (selIndex < topVisible) {
                    layoutDown(selected, windowSize);
                }
            }
        }
        if (selected == last) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * indexOf counts unmarked nodes too, so the choice of anchor uses list positions. Example:
     * size 5 with the selection at position 6 puts the window bottom at the selection; at position
     * 2 the window top goes to the first marked node.
     */
    public final void setWindowSize(int size, boolean wrap) {
        windowSize = size;
        fixedWindow = true;
        if (windowSize > 0) {
            if (this.countMarked() > size) {
                int selIndex = indexOf(selected);
                if (selIndex >= size - 1) {
                    layoutUp(selected, size);
                } else {
                    layoutDown(firstMarked(), size);
                }
            } else {
                windowSize = -1;
            }
        }
    }

    private void layoutDown(ListNode start, int size) {
        windowSize = size;
        // Once setWindowSize has run, one row is held back when the window starts at the first
        // marked node and two otherwise, so size 5 spans 4 or 3 nodes; windowSize keeps the
        // unreduced value.
        if (fixedWindow) {
            if (start == this.firstMarked()) {
                size--;
            } else {
                size -= 2;
            }
        }
        windowTop = start;
        windowBottom = start;
        ListNode node = this.windowTop;
        for (int i = 1; i < size; i++) {
            // Only the value 2 matters here and there is no wrap; once the list runs out, later
            // steps return null and windowBottom stays on the last marked node found.
            node = this.nextNodeWith(node, 2, false);
            if (node != null) {
                this.windowBottom = node;
            }
        }
    }

    private void layoutUp(ListNode start, int size) {
        this.windowSize = size;
        if (fixedWindow) {
            if (start == this.lastMarked()) {
                size--;
            } else {
                size -= 2;
            }
        }
        windowBottom = start;
        windowTop = start;
        ListNode node = this.windowBottom;
        for (int i = 1; i < size; i++) {
            node = this.prevNodeWith(node, 2, false);
            if (node != null) {
                this.windowTop = node;
            }
        }
    }

    /**
     * Returns null when no node is marked; lastMarked does the same from the tail.
     */
    public final ListNode firstMarked() {
        ListNode node = first;
        while (node != null && (node.flags & 2) != 2) {
            node = node.next;
        }
        return node;
    }

    public final ListNode lastMarked() {
        ListNode node = last;
        while (node != null && (node.flags & 2) != 2) {
            node = node.prev;
        }
        return node;
    }
}
