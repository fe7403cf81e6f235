/*
 * MIDlet entry point that owns the game scene and the sound player and drives both from a single
 * background loop. startApp builds the scene, shows its canvas and starts the thread only on its
 * first call, so a resume does not start a second loop. run loops until the scene reports waiting
 * and cycles through three states. The running state updates the scene, forwards its sound
 * requests and redraws, and a hidden canvas switches the loop to a paused state that waits for the
 * left soft key or fire. Resuming clears the keys and the hidden flag before running again.
 */
package game;

import app.audio.SoundPlayer;
import app.ui.KeyCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet implements Runnable {
    private Thread gameThread;

    public static App instance;
    /**
     * Loop state: 0 running, 1 paused and waiting for a key, 2 resuming.
     */
    public static int state;

    /** Экран игры и его холст. */
    GameScreen2 scene;

    /** Простейший плеер-обёртка. */
    public SoundPlayer sound;

    /**
     * Clock sampled once per loop pass and shared through this static.
     */
    public static long now;
    public static Random random;

    /**
     * Toggled by run: true for 250 ms, then false for 500 ms.
     */
    public static boolean blink = false;
    private static long nextBlink;

    public App() {
        this.gameThread = null;
        this.scene = null;
        this.sound = null;
        instance = this;
    }

    protected void startApp() {
        if (this.scene == null) {
            this.scene = new GameScreen2();
            this.scene.initCanvas();
            Display.getDisplay(this).setCurrent(this.scene.canvas);
            this.sound = new SoundPlayer();
        }
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public void run() {
        state = 0;
        GameScreen2.state = 28;
        now = System.currentTimeMillis();
        random = new Random();
        random.setSeed(now);
        while (!this.scene.waiting) {
            try {
                now = System.currentTimeMillis();
                if (now >= nextBlink) {
                    blink = !blink;
                    nextBlink = now;
                    if (blink) {
                        nextBlink += 250L;
                    } else {
                        nextBlink += 500L;
                    }
                }
                switch (state) {
                    default:
                        break;
                    case 0:
                        if (this.scene.canvas.hidden) {
                            // In scene state 48 a hide is ignored: the flag is cleared and the
                            // game keeps running.
                            if (GameScreen2.state == 48) {
                                this.scene.canvas.hidden = false;
                            } else {
                                // Pausing silences sound and clears keys, so a key pressed before
                                // the hide cannot resume play at once.
                                this.sound.stopAll();
                                this.scene.canvas.clearKeys();
                                state = 1;
                            }
                        } else {
                            try {
                                this.scene.update(now);
                                if (GameScreen2.playRequested) {
                                    GameScreen2.playRequested = false;
                                    if (this.scene.soundEnabled && !this.scene.canvas.hidden) {
                                        // setLoopCount rejects 0, so a request without a count
                                        // plays once.
                                        this.sound.play(GameScreen2.soundToPlay, GameScreen2.playLoopCount == 0 ? 1 : GameScreen2.playLoopCount);
                                    }
                                }
                                if (this.scene.stopSoundRequested) {
                                    this.scene.stopSoundRequested = false;
                                    this.sound.stopAll();
                                }
                                if (this.scene.canvas.buffer != null) {
                                    // The frame is drawn into the canvas buffer, and this step is
                                    // skipped until the buffer exists.
                                    this.scene.canvas.drawState(this.scene.canvas.buffer.getGraphics());
                                }
                            } catch (Exception ex) {}
                        }
                        break;
                    case 1:
                        // keyDown stays set after release, so a press at any point while paused is
                        // caught at the next 100 ms poll.
                        if (this.scene.canvas.keyDown[KeyCanvas.KEY_NSOFTKEY1] || this.scene.canvas.keyDown[KeyCanvas.KEY_FIRE]) {
                            state = 2;
                        } else {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception ex) {}
                        }
                        break;
                    case 2:
                        this.scene.canvas.clearKeys();
                        this.scene.canvas.hidden = false;
                        state = 0;
                }
                // sleep(0) yields to other threads between passes.
                Thread.sleep(0L);
                this.scene.canvas.repaint();
                this.scene.canvas.serviceRepaints();
            } catch (Exception ex) {}
        }
        // Reached only after the scene sets waiting; exceptions inside the loop are swallowed and
        // do not end it.
        notifyDestroyed();
    }

    protected void pauseApp() {
        // The loop sees the flag on its next pass and pauses.
        this.scene.canvas.hidden = true;
    }

    protected void destroyApp(boolean bool) {}
}
