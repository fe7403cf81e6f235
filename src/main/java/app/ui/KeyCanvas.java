/*
 * Canvas that turns key events into action indexes 0 to 18 and latches them in two flag arrays
 * that a game loop polls. keyPressed and keyReleased map the raw code through keyToAction and then
 * set the press or release flag for that action. clearKeys resets all flags between phases.
 * Subclasses must allocate keyDown and keyUp with at least 19 entries before any key arrives,
 * because the constructor leaves them null. hidden is set by hideNotify and is left for the caller
 * to clear.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyCanvas extends Canvas {
    /**
     * Action indexes that double as positions in keyDown and keyUp; the highest, KEY_POUND, is 18,
     * hence the bound of 19 used below.
     */
    public static final int KEY_NUM0 = 0;
    public static final int KEY_NUM1 = 1;
    public static final int KEY_NUM2 = 2;
    public static final int KEY_NUM3 = 3;
    public static final int KEY_NUM4 = 4;
    public static final int KEY_NUM5 = 5;
    public static final int KEY_NUM6 = 6;
    public static final int KEY_NUM7 = 7;
    public static final int KEY_NUM8 = 8;
    public static final int KEY_NUM9 = 9;
    public static final int KEY_STAR = 17;
    public static final int KEY_POUND = 18;

    public static final int KEY_UP = 10;
    public static final int KEY_DOWN = 11;
    public static final int KEY_LEFT = 12;
    public static final int KEY_RIGHT = 13;
    public static final int KEY_NSOFTKEY1 = 14;
    public static final int KEY_RSOFTKEY1 = 15;
    public static final int KEY_FIRE = 16;

    public boolean[] keyDown;
    public boolean[] keyUp;
    /**
     * When true, digits 2, 4, 5, 6 and 8 are reported as up, left, fire, right and down instead of
     * as digits.
     */
    public boolean preferGameActions;
    public boolean keyPressedAny;
    public boolean keyReleasedAny;
    public boolean hidden;
    public boolean inputLocked;

    public KeyCanvas() {
        keyDown = null;
        keyUp = null;
        preferGameActions = true;
        hidden = false;
    }

    public void showNotify() {}

    public final void hideNotify() {
        hidden = true;
        super.hideNotify();
    }

    /**
     * Sets the down flag and clears the release flag. keyDown stays true after release until
     * clearKeys, so it records any press since the last clear.
     */
    public final void keyPressed(int e) {
        int action = keyToAction(e);
        keyPressedAny = true;
        // Unmapped keys give -1 and only raise keyPressedAny.
        if (action >= 0 && action < 19) {
            keyDown[action] = true;
            keyUp[action] = false;
        }
    }

    public final void keyReleased(int e) {
        int action = keyToAction(e);
        keyReleasedAny = true;
        if (action >= 0 && action < 19) {
            keyUp[action] = true;
        }
    }

    /**
     * Auto-repeat is ignored; a held key sets its flags once, on the first press.
     */
    public final void keyRepeated(int keyCode) {}

    public abstract void paint(Graphics g);

    public final void clearKeys() {
        // Each pair is reset inside its own try, so null arrays are tolerated here.
        for (int i = 0; i < 19; i++) {
            try {
                keyDown[i] = false;
                keyUp[i] = false;
            } catch (Exception e) {}
        }
        keyPressedAny = false;
        keyReleasedAny = false;
    }

    /**
     * Codes known to the first switch take its result; only unknown codes fall back to the
     * platform game action, and those are never remapped by preferGameActions. Example:
     * Canvas.KEY_NUM8 gives action 8 and numKey KEY_DOWN, so with preferGameActions set the result
     * is 11.
     */
    private int keyToAction(int keyCode) {
        int action = -1;
        int numKey = -1;

        switch (keyCode) {
            case Canvas.KEY_NUM1:
                action = KEY_NUM1;
                numKey = KEY_NUM1;
            break;

            case Canvas.KEY_NUM2:
                action = KEY_NUM2;
                numKey = KEY_UP;
            break;

            case Canvas.KEY_NUM3:
                action = KEY_NUM3;
                numKey = KEY_NUM3;
            break;

            case Canvas.KEY_NUM4:
                action = KEY_NUM4;
                numKey = KEY_LEFT;
            break;

            case Canvas.KEY_NUM5:
                action = KEY_NUM5;
                numKey = KEY_FIRE;
            break;

            case Canvas.KEY_NUM6:
                action = KEY_NUM6;
                numKey = KEY_RIGHT;
            break;

            case Canvas.KEY_NUM7:
                action = KEY_NUM7;
                numKey = KEY_NUM7;
            break;

            case Canvas.KEY_NUM8:
                action = KEY_NUM8;
                numKey = KEY_DOWN;
            break;

            case Canvas.KEY_NUM9:
                action = KEY_NUM9;
                numKey = KEY_NUM9;
            break;

            case Canvas.KEY_NUM0:
                action = KEY_NUM0;
                numKey = KEY_NUM0;
            break;

            // device-specific raw codes for arrows, soft keys and select
            case -1:
                action = KEY_UP;
                numKey = KEY_UP;
            break;

            case -2:
                action = KEY_DOWN;
                numKey = KEY_DOWN;
            break;

            case -3:
                action = KEY_LEFT;
                numKey = KEY_LEFT;
            break;

            case -4:
                action = KEY_RIGHT;
                numKey = KEY_RIGHT;
            break;

            case -6:
                action = KEY_NSOFTKEY1;
                numKey = KEY_NSOFTKEY1;
            break;

            case -7:
                action = KEY_RSOFTKEY1;
                numKey = KEY_RSOFTKEY1;
            break;

            case -5:
                action = KEY_FIRE;
                numKey = KEY_FIRE;
            break;

            case Canvas.KEY_STAR:
                action = KEY_STAR;
                numKey = KEY_STAR;
            break;

            case Canvas.KEY_POUND:
                action = KEY_POUND;
                numKey = KEY_POUND;
            break;
        }

        if (action == -1) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    action = KEY_UP;
                break;

                case Canvas.DOWN:
                    action = KEY_DOWN;
                break;

                case Canvas.LEFT:
                    action = KEY_LEFT;
                break;

                case Canvas.RIGHT:
                    action = KEY_RIGHT;
                break;

                case Canvas.FIRE:
                    action = KEY_FIRE;
                break;

                default:
                    action = -1;
                break;
            }
        } else if (preferGameActions) {
            action = numKey;
        }

        return action;
    }
}
