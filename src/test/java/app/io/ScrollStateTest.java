/*
 * Checks ScrollState in three ways: fitting whole fixed-height items into a track, creeping a long
 * label along in pixel steps on a timer, and clamping scrolling by whole items at both ends.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScrollStateTest {
    @Test
    void setupFitsWholeItemsInTheTrack() {
        ScrollState box = new ScrollState();
        // 100 pixels of 30-pixel items hold three whole items, so the track shrinks to 90.
        box.setup(5, 0, 100, 30, true, 4, 100, true);
        assertEquals(3, box.visibleCount);
        assertEquals(90, box.trackLength);
        assertEquals(70, box.anchor);
        // A 20-pixel track keeps its length and still counts one item.
        box.setup(5, 0, 20, 30, true, 4, 100, false);
        assertEquals(1, box.visibleCount);
        assertEquals(20, box.trackLength);
    }

    @Test
    void aLongLabelCreepsAlongAndWraps() {
        ScrollState box = new ScrollState();
        box.setup(120, 0, 28, 14, true, 7, 100, false);
        box.itemCount = 3;
        // With three 14-pixel items in a 28-pixel track, reset starts two items before the top:
        // offset -2 and pixelOffset -28.
        box.reset(0, 2);
        assertEquals(-2, box.offset);
        assertEquals(-28, box.pixelOffset);
        // The label moves 7 pixels each 100 ms. At 50 ms nothing has moved and at 100 ms subOffset
        // is 7, so one item takes two updates.
        box.update(50);
        assertEquals(0, box.subOffset);
        box.update(100);
        assertEquals(7, box.subOffset);
        long time = 200;
        while (box.offset < 2) {
            box.update(time);
            time += 100;
        }
        assertEquals(0, box.subOffset);
        assertEquals(28, box.pixelOffset);
        // At offset 2 and 28 pixels the label has passed, and two more updates wrap it back to 0.
        box.update(time);
        box.update(time + 100);
        assertEquals(0, box.offset);
        assertEquals(0, box.pixelOffset);

        box.itemCount = 2;
        // Two items fit the track, so nothing creeps.
        box.reset(0, 2);
        box.update(100);
        assertEquals(0, box.offset);
        assertEquals(0, box.subOffset);
    }

    @Test
    void scrollingStopsAtBothEnds() {
        ScrollState box = new ScrollState();
        box.setup(120, 0, 42, 14, true, 4, 100, false);
        box.itemCount = 10;
        box.reset(0, 0);
        // Ten items with three in view allow offsets 0 to 7. Three steps of 3 would reach 9 but
        // stop at 7, and three steps up from 7 stop at 0.
        box.scrollDown(3);
        box.scrollDown(3);
        box.scrollDown(3);
        assertEquals(7, box.offset);
        box.scrollDown(3);
        assertEquals(7, box.offset);
        box.scrollUp(3);
        box.scrollUp(3);
        box.scrollUp(3);
        assertEquals(0, box.offset);
    }
}
