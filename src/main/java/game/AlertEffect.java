/*
 * Runs a short sequence of up to four alert steps, each combining a screen flash style (kind), an
 * optional sound, a vibration pattern and a duration in ms. init allocates the per-step arrays and
 * must run before add or load. add appends steps, rewind and start begin the current step, and
 * tick is polled to advance the flash and vibration phases and to move on when a step's time is
 * up. Sound is not played here: start posts the request through static GameScreen2 fields, which
 * the main loop forwards to the sound player. draw paints the current lit or dark state, and save
 * and load keep the sequence in a record store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class AlertEffect {
    public int[] kinds;
    private int[] colors;
    public int[] patterns;
    public int[] sounds;
    private int[] repeats;
    private int[] lengths;
    public int count;
    public long stamp;
    /**
     * Position of the current step; start, tick and draw all read the arrays at this index.
     */
    private int index;
    private long stepEnd;
    /**
     * True during a lit flash phase, when draw shows onImage or the step color.
     */
    private boolean lit;
    private long flashEnd;
    private int flashStep;
    private boolean vibeOn;
    private long vibeEnd;
    private int vibeStep;
    private Image onImage;
    private Image offImage;

    /**
     * Values are ms durations that alternate between phases. pulsePatterns is indexed by pattern
     * (0 to 5) and times vibration; flashPatterns is indexed by kind (0 to 4) and times flashing.
     */
    private static int[][] pulsePatterns = {{0, 1000}, {1000, 0}, {0, 0}, {1000, 1000}, {500, 500}, {100, 100, 100, 1000}};
    private static int[][] flashPatterns = {{0, 1000}, {1000, 0}, {1000, 1000}, {500, 500}, {100, 100, 100, 1000}};

    private static void vibrate(int duration) {
        Display.getDisplay(App.instance).vibrate(duration);
    }

    AlertEffect() {
        this.kinds = null;
        this.colors = null;
        this.sounds = null;
        this.repeats = null;
        this.patterns = null;
        this.lengths = null;
    }

    public final void init() {
        try {
            this.kinds = new int[4];
            this.colors = new int[4];
            this.sounds = new int[4];
            this.repeats = new int[4];
            this.patterns = new int[4];
            this.lengths = new int[4];
        } catch (Exception ex) {
            this.kinds = null;
            this.colors = null;
            this.sounds = null;
            this.repeats = null;
            this.patterns = null;
            this.lengths = null;
        }
        this.count = 0;
        this.onImage = null;
        this.offImage = null;
    }

    public final void setImages(Image onImage, Image offImage) {
        this.onImage = onImage;
        this.offImage = offImage;
    }

    /**
     * Every step's color is stored as -1, and draw passes it to setColor, which keeps only the low
     * 24 bits, so a lit step without onImage fills white.
     */
    public final void add(int kind, int color, int sound, int soundLength, int pattern, int duration) {
        if (this.count < 4) {
            int slot = this.count;
            if (slot < 4) {
                this.kinds[slot] = kind;
                this.colors[slot] = -1;
                this.sounds[slot] = sound;
                this.patterns[slot] = pattern;
                // With a sound, the duration is fitted to the clip length. For example,
                // soundLength 2000 with duration 5000 gives 2 repeats and a length of 5000, while
                // duration 1500 becomes 3000 with 1 repeat, so even a short step covers one full
                // play plus another second.
                if (sound >= 0) {
                    if (duration < soundLength) {
                        duration = soundLength + 1000;
                        this.repeats[slot] = 1;
                    } else {
                        this.repeats[slot] = duration / soundLength;
                    }
                }
                this.lengths[slot] = duration;
            }
            // Additions past four are dropped without error.
            this.count++;
        }
    }

    /**
     * Only resets the position; start must follow to begin step 0.
     */
    public final void rewind() {
        this.index = 0;
    }

    /**
     * With count at 0, the next tick reports done and start does nothing.
     */
    public final void stop() {
        this.count = 0;
        this.lit = false;
        this.vibeOn = false;
    }

    public final void start() {
        long now = System.currentTimeMillis();
        if (this.count > 0) {
            // stepEnd bounds the whole step; tick moves on once the clock passes it.
            this.stepEnd = this.lengths[this.index] + now;
            if (this.sounds[this.index] >= 0) {
                // Forwarded to the sound player by the main loop, which turns a loop count of 0
                // into 1.
                GameScreen2.soundToPlay = this.sounds[this.index];
                GameScreen2.playRequested = true;
                GameScreen2.playLoopCount = this.repeats[this.index];
            }
            int kind = this.kinds[this.index];
            this.flashStep = 0;
            // Kind 1 stays lit for the whole step, kind 0 is never lit, and other kinds use their
            // first flashPatterns entry.
            int flashTime = kind == 1 ? this.lengths[this.index] : flashPatterns[kind][this.flashStep];
            this.flashEnd = now + flashTime;
            this.lit = kind != 0;
            int pattern = this.patterns[this.index];
            this.vibeStep = 0;
            if (pattern != 0) {
                // Vibration timing by pattern: 1 vibrates for the whole step. 2 follows the flash,
                // lasting the whole step when kind is 0 or 1 and the first flash phase otherwise.
                // 3 to 5 use their first pulse phase. Example: kind 3 with pattern 5 gives
                // flashTime 500 and vibeTime 100.
                int vibeTime = pattern == 1 || pattern == 2 && (kind == 1 || kind == 0) ? this.lengths[this.index]
                        : pattern == 2 ? flashTime : pulsePatterns[pattern][this.vibeStep];
                this.vibeEnd = now + vibeTime;
                vibrate(vibeTime);
            }
            this.vibeOn = pattern != 0;
        }
    }

    /**
     * Returns 1 once the sequence has no steps or has run past its last one, otherwise 0; call it
     * repeatedly after start.
     */
    public final int tick() {
        boolean done = false;
        if (this.count <= 0) {
            done = true;
        } else {
            long now = System.currentTimeMillis();
            if (now > this.stepEnd) {
                this.index++;
                if (this.index >= this.count) {
                    done = true;
                } else {
                    start();
                }
            } else {
                int kind = this.kinds[this.index];
                int pattern = this.patterns[this.index];
                // Only kinds 2 to 4 blink. Phases alternate, starting lit, so even flashStep
                // values are lit: kind 4 runs lit 100, dark 100, lit 100, dark 1000, then repeats.
                if (kind != 0 && kind != 1 && now > this.flashEnd) {
                    if (this.flashStep < flashPatterns[kind].length - 1) {
                        this.flashStep++;
                    } else {
                        this.flashStep = 0;
                    }
                    this.flashEnd = now + flashPatterns[kind][this.flashStep];
                    this.lit = !this.lit;
                    // Pattern 2 buzzes for each lit phase, keeping the vibration in step with the
                    // flash.
                    if (this.lit && pattern == 2) {
                        vibrate(flashPatterns[kind][this.flashStep]);
                    }
                }
                // Patterns 3 to 5 pulse on their own timer in the same way, vibrating in even
                // phases. Patterns 1 and 2 are driven by start and by the flash branch instead.
                if (pattern != 0 && pattern != 1 && pattern != 2 && now > this.vibeEnd) {
                    if (this.vibeStep < pulsePatterns[pattern].length - 1) {
                        this.vibeStep++;
                    } else {
                        this.vibeStep = 0;
                    }
                    this.vibeEnd = now + pulsePatterns[pattern][this.vibeStep];
                    this.vibeOn = !this.vibeOn;
                    if (this.vibeOn) {
                        vibrate(pulsePatterns[pattern][this.vibeStep]);
                    }
                }
            }
        }
        return done ? 1 : 0;
    }

    public final void draw(Graphics g) {
        Image image = null;
        // Fixed 240 by 320 area; every call covers all of it.
        g.setClip(0, 0, 240, 320);
        if (this.lit) {
            try {
                // The backlight flash is requested again on every lit frame.
                Display.getDisplay(App.instance).flashBacklight(500);
            } catch (Exception ex) {}
            image = this.onImage;
            g.setColor(this.colors[this.index]);
        } else {
            image = this.offImage;
            g.setColor(0);
        }
        if (image != null) {
            // Anchor 0 is treated as top-left.
            g.drawImage(image, 0, 0, 0);
        } else {
            g.fillRect(0, 0, 240, 320);
        }
    }

    public final void save(String name) {
        RecordStore rs = null;
        try {
            // The old store is removed first, so the new store holds a single record, which load
            // reads as the first element.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {}
        try {
            rs = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            rs = null;
        }
        if (rs != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Record layout: an int count and a long stamp, then six ints per step in the
                // order kind, color, pattern, sound, repeats, length.
                dos.writeInt(this.count);
                dos.writeLong(this.stamp);
                int i = 0;
                while (i < this.count) {
                    dos.writeInt(this.kinds[i]);
                    dos.writeInt(this.colors[i]);
                    dos.writeInt(this.patterns[i]);
                    dos.writeInt(this.sounds[i]);
                    dos.writeInt(this.repeats[i]);
                    dos.writeInt(this.lengths[i]);
                    i++; 
                }
                byte[] data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
                dos.close();
                baos.close();
                rs.closeRecordStore();
            } catch (Exception ex) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    public final boolean load(String name) {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(name, false);
        } catch (Exception ex) {
            rs = null;
        }
        if (rs != null) {
            try {
                // Also returns true when the store exists but holds no record, leaving the fields
                // as they were.
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    byte[] data = re.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    // Requires init to have run. A count above the array size, or a truncated
                    // record, throws into the catch and returns false, and fields read before the
                    // failure keep their new values.
                    this.count = dis.readInt();
                    this.stamp = dis.readLong();
                    int i = 0;
                    while (i < this.count) {
                        this.kinds[i] = dis.readInt();
                        this.colors[i] = dis.readInt();
                        this.patterns[i] = dis.readInt();
                        this.sounds[i] = dis.readInt();
                        this.repeats[i] = dis.readInt();
                        this.lengths[i] = dis.readInt();
                        i++; 
                    }
                    dis.close();
                    bais.close();
                }
                rs.closeRecordStore();
                ok = true;
            } catch (Exception ex) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
        return ok;
    }
}
