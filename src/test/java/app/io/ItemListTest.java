/*
 * Checks ItemList's selection and its scrolling window on lists whose items are keyed 0 to size
 * minus 1. list() builds such a list through addTextItem and selects key 0.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ItemListTest {
    static ItemList list(int size) {
        ItemList list = new ItemList();
        for (int key = 0; key < size; key++) {
            list.addTextItem(key, "item " + key, 3);
        }
        list.select(0);
        return list;
    }

    @Test
    void movesWrapAndSkipUnmarkedItems() {
        ItemList list = list(4);
        // moveDown and moveUp return false on a plain step and true on a wrap. On four items, 0 to
        // 1 and back give false, while 0 up to 3 and 3 down to 0 give true.
        assertFalse(list.moveDown(3, true));
        assertEquals(1, list.selected.key);
        assertFalse(list.moveUp(3, true));
        assertTrue(list.moveUp(3, true));
        assertEquals(3, list.selected.key);
        assertTrue(list.moveDown(3, true));
        assertEquals(0, list.selected.key);
        // findNext and findPrev look from a given item and wrap the same way.
        assertEquals(1, list.findNext(0, 3, true).key);
        assertEquals(3, list.findPrev(0, 3, true).key);

        // Items start marked, so unmarking key 1 leaves three. moveDown from 0 then skips to 2,
        // and select(1) also lands on 2.
        list.setMarked(1, false);
        list.moveDown(3, true);
        assertEquals(2, list.selected.key);
        list.select(1);
        assertEquals(2, list.selected.key);
        assertEquals(3, list.countMarked());
        list.clear();
        assertNull(list.selected);
        assertEquals(0, list.size);
    }

    @Test
    void windowFollowsTheSelection() {
        ItemList list = list(10);
        // A window of 6 over ten items starts with keys 0 to 4 in view.
        list.setWindowSize(6, true);
        assertEquals(0, list.windowTop.key);
        assertEquals(4, list.windowBottom.key);
        for (int i = 0; i < 5; i++) {
            list.moveDown(3, true);
        }
        // After five moves, the selection at 5 drags windowBottom to 5 and windowTop to 2. Moving
        // up to 2 leaves the top where it is, and a step to 1 pulls it along.
        assertEquals(5, list.windowBottom.key);
        assertEquals(2, list.windowTop.key);
        list.moveUp(3, true);
        list.moveUp(3, true);
        list.moveUp(3, true);
        assertEquals(2, list.windowTop.key);
        list.moveUp(3, true);
        assertEquals(1, list.windowTop.key);

        ItemList small = list(3);
        small.setWindowSize(6, true);
        // Three items are too few for a window of 6, so setWindowSize turns the window off with
        // -1.
        assertEquals(-1, small.windowSize);
    }
}
