/*
 * Checks how KeyCanvas turns phone key codes into 19 slots of its keyDown and keyUp arrays. Digits
 * 0 to 9 take slots 0 to 9, the directions, soft keys and fire take 10 to 16, and star and pound
 * take 17 and 18. Every test shares one canvas, so a test that changes preferGameActions sets it
 * back.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import game.Phone;

class KeyCanvasTest {
    static KeyCanvas canvas;

    @BeforeAll
    static void phone() {
        // A canvas needs the phone's device.
        Phone.start(false, Phone.JAD);
        // paint is left empty because only key handling is used, and each array gets one entry per
        // slot.
        canvas = new KeyCanvas() {
            public void paint(Graphics g) {}
        };
        canvas.keyDown = new boolean[19];
        canvas.keyUp = new boolean[19];
    }

    /**
     * Clears the keys, presses one code, and gives the first slot set down, or -1 when the code
     * takes none.
     */
    static int slot(int code) {
        canvas.clearKeys();
        canvas.keyPressed(code);
        for (int i = 0; i < 19; i++) {
            if (canvas.keyDown[i]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void codesTakeTheirSlots() {
        int[] codes = {-1, -2, -3, -4, -6, -7, -5, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM9};
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 17, 18, 0, 1, 9};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(slots[i], slot(codes[i]), "code " + codes[i]);
        }
        // Code 100 takes no slot but still sets keyPressedAny.
        assertEquals(-1, slot(100));
        assertTrue(canvas.keyPressedAny);
    }

    @Test
    void digitsStandForDirectionsUnlessDigitsArePreferred() {
        // With game actions preferred, 2, 4, 5, 6 and 8 take the slots of up, left, fire, right
        // and down.
        int[] digits = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
        int[] actions = {10, 12, 16, 13, 11};
        for (int i = 0; i < digits.length; i++) {
            assertEquals(actions[i], slot(digits[i]));
        }
        canvas.preferGameActions = false;
        assertEquals(2, slot(Canvas.KEY_NUM2));
        assertEquals(8, slot(Canvas.KEY_NUM8));
        canvas.preferGameActions = true;
    }

    @Test
    void aReleaseKeepsTheKeyDownUntilCleared() {
        canvas.clearKeys();
        canvas.keyPressed(-1);
        // A release marks keyUp and leaves keyDown set. Pressing again clears keyUp, and clearKeys
        // drops keyDown and both any flags.
        canvas.keyReleased(-1);
        assertTrue(canvas.keyDown[10]);
        assertTrue(canvas.keyUp[10]);
        assertTrue(canvas.keyReleasedAny);
        canvas.keyPressed(-1);
        assertFalse(canvas.keyUp[10]);
        canvas.clearKeys();
        assertFalse(canvas.keyDown[10]);
        assertFalse(canvas.keyPressedAny || canvas.keyReleasedAny);
    }
}
