/*
 * Drawing target whose draw method paints nothing.
 */
package app.render;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {
    public SpriteRenderer() {}
    public final void draw(Graphics g, int x, int y) {
        // no-op stub
    }
}
