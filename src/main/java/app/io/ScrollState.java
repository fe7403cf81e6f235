/*
 * Drives automatic and manual vertical scrolling over items of equal height. setup fixes the
 * geometry, reset starts a timed run, update advances it one step per delay, and scrollUp and
 * scrollDown move by whole items. The caller sets the public itemCount; nothing scrolls unless it
 * exceeds visibleCount.
 */
package app.io;

public final class ScrollState {
    public int baseline;
    public int anchor;
    public boolean running;
    public int viewSize;
    public int trackLength;
    public int itemSize;
    public int itemCount;
    public int visibleCount;
    public int offset;
    public int subOffset;
    public int pixelOffset;
    public int spare;
    public boolean changed;

    private int step;
    private long nextTime;
    private int delay;

    public final void setup(int lineCount, int viewSize, int trackLength, int itemSize,
                            boolean startAtBottom, int step, int gap, boolean multipleOnly) {
        this.baseline = 120;
        this.running = true;
        if (this.running) {
            this.anchor = 120 - (trackLength >> 1);
        } else {
            this.anchor = 120;
        }
        this.viewSize = viewSize;
        this.trackLength = trackLength;
        this.itemSize = itemSize;
        // Whole items that fit in the track, at least 1: a track of 100 with items of 12 holds 8,
        // and multipleOnly then trims the track to 96.
        this.visibleCount = trackLength / itemSize;
        if (this.visibleCount <= 0) {
            this.visibleCount = 1;
        }
        if (multipleOnly) {
            this.trackLength = this.visibleCount * this.itemSize;
        }
        this.step = step;
        this.delay = gap;
    }

    public final void reset(long time, int lines) {
        this.subOffset = 0;
        this.nextTime = time + this.delay;
        this.changed = true;
        if (this.itemCount > this.visibleCount) {
            // A negative offset leaves lines item steps to run before the first item reaches
            // offset 0.
            this.offset = -lines;
            this.pixelOffset = -lines * this.itemSize;
        } else {
            this.offset = 0;
            this.pixelOffset = 0;
        }
    }

    public final void update(long time) {
        if (time >= this.nextTime) {
            this.nextTime = time + this.delay;
            this.changed = true;
            if (this.itemCount > this.visibleCount) {
                // Each tick adds step pixels; once a whole item has passed, offset moves on by one
                // and wraps to 0 after the last item.
                this.subOffset = this.subOffset + this.step;
                if (this.subOffset >= this.itemSize) {
                    this.subOffset = 0;
                    this.offset++;
                    this.pixelOffset += this.itemSize;
                    if (this.offset >= this.itemCount) {
                        this.offset = 0;
                        this.pixelOffset = 0;
                    }
                }
            }
        }
    }

    public final void scrollUp(int lines) {
        this.changed = true;
        if (this.itemCount > this.visibleCount && this.offset > 0) {
            this.offset -= lines;
            if (this.offset < 0) {
                this.offset = 0;
            }
        }
    }

    public final void scrollDown(int lines) {
        this.changed = true;
        // offset is capped at itemCount - visibleCount, so the last page stays full.
        if (this.itemCount > this.visibleCount && this.itemCount - this.offset > this.visibleCount && this.offset < this.itemCount - 1) {
            this.offset += lines;
            if (this.offset > this.itemCount - this.visibleCount) {
                this.offset = this.itemCount - this.visibleCount;
            }
        }
    }
}
