/*
 * Loads a text description of numbered sounds and plays them through a pool of at most three MMAPI
 * players owned by one object. load fills parallel name and type arrays, where the array position
 * is the sound id. play stops every player, then either reuses the slot that already holds that id
 * or has startPlayer create, realize and prefetch a new player. When every slot is taken, slot 0
 * is closed and the others shift down, so slots stay in load order. Slot state lives in players
 * and appPlayers, which are kept index-aligned.
 */
package app.audio;

import app.io.StringTable;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds listed in a description file through a small pool of players.
 */
public final class SoundPlayer {
    public static final int TYPE_MIDI = 0;
    public static final int TYPE_WAV  = 1;
    public static final int TYPE_AUDIO= 2;

    /**
     * Level passed to VolumeControl.setLevel on the 0 to 100 scale; at 100 the control is not
     * touched at all.
     */
    private static int volume = 50;
    private static int mode = 0;

    /**
     * Pool size, used for both slot arrays and for every loop over slots.
     */
    private static int maxPlayers = 3;

    /**
     * Indexed by sound id; null until load runs, and startPlayer returns false while it is.
     */
    private String[] appSoundNames;
    private int[] appSoundTypes;
    private int appSoundCount;

    private Player[] players;
    /**
     * Sound id held by the player at the same index, or -1 for a free slot.
     */
    private int[] appPlayers;

    public SoundPlayer() {
        reset();
    }
    
    private final void reset() {
        players = new Player[maxPlayers];
        appPlayers = new int[maxPlayers];
        for (int i = 0; i < maxPlayers; i++) {
            players[i] = null;
            appPlayers[i] = -1;
        }
        appSoundCount = 0;
        appSoundNames = null;
        appSoundTypes = null;
    }

    /** Load app sounds description file. */
    public final boolean load(String fileName) {
        StringTable st = new StringTable();
        st.open(fileName, 0);
        // File layout: total sound count, group count, then per group a type name, an ignored
        // number, an entry count and that many resource names. The group entry counts must not add
        // up to more than the first count. Integer.parseInt throws NumberFormatException on a
        // non-numeric token.
        this.appSoundCount = Integer.parseInt(st.readNext());
        this.appSoundNames = new String[appSoundCount];
        this.appSoundTypes = new int[appSoundCount];
        int n;
        int typeCount = Integer.parseInt(st.readNext());
        // k is a running sound id across all groups, so ids follow file order: a midi group of two
        // entries followed by a wav group of one gives ids 0 and 1 as midi and id 2 as wav.
        int k = 0;
        for (int i = 0; i < typeCount; i++) {
            String type = st.readNext();
            // Any type name other than midi or wav becomes TYPE_AUDIO, which startPlayer maps to
            // no MIME type, so such entries never get a player.
            int t = TYPE_AUDIO;
            if (type.compareTo("midi") == 0) {
                t = TYPE_MIDI;
            } else if (type.compareTo("wav") == 0) {
                t = TYPE_WAV;
            }
            Integer.parseInt(st.readNext()); // value is read and ignored
            n = Integer.parseInt(st.readNext());
            for (int j = 0; j < n; j++) {
                this.appSoundTypes[k] = t;
                this.appSoundNames[k] = st.readNext();
                k++;
            }
        }
        st.close();
        return true;
    }

    /** Start playback for the given sound id with loop count. */
    public final void play(int snd, int loopCount) {
        // Stopping everything first keeps at most one sound audible; the stopped players keep
        // their slots for reuse.
        stopAll();
        boolean restart = false;
        int slot = findSlot(snd);
        if (slot == -1) {
            startPlayer(snd);
        } else {
            restart = true;
        }
        boolean rewind = false;
        // A reused player is rewound to the start, except sound 0, which resumes from the point
        // where stopAll halted it.
        if (restart && snd != 0) {
            rewind = true;
        }
        // Looked up again because startPlayer may have just filled a slot; if it failed, the
        // result is -1 and nothing plays.
        slot = findSlot(snd);
        if (slot > -1) {
            // Each player call has its own try, so one rejected call, such as a loop count the
            // device refuses, does not skip the calls after it.
            try { players[slot].setLoopCount(loopCount); } catch (Exception e) {}
            if (rewind) {
                try { players[slot].setMediaTime(0); } catch (Exception e) {}
            }
            try { players[slot].start(); } catch (Exception e) {}
        }
    }

    /** Stop all running players. */
    public final void stopAll() {
        if (players != null) {
            for (int i = 0; i < maxPlayers; i++) {
                if (players[i] != null) {
                    try { players[i].stop(); } catch (Exception e) {}
                }
            }
        }
    }

    private final int findSlot(int snd) {
        // Negative ids never match, so the -1 that marks a free slot is never mistaken for a
        // sound.
        if (snd < 0) return -1;
        for (int i = 0; i < maxPlayers; i++) {
            if (appPlayers[i] == snd) return i;
        }
        return -1;
    }

    private final boolean startPlayer(int snd) {
        int slot = -1;
        String mime = null;
        InputStream is = null;
        boolean ok = false;
        if (appSoundNames == null) return false;
        for (int i = 0; i < maxPlayers; i++) {
            // Takes the lowest free slot.
            if (appPlayers[i] == -1) { slot = i; break; }
        }
        // Pool full: slot 0 is evicted. Example: slots hold ids 4, 7 and 2 and a request for 5
        // arrives; 4 is closed, 7 and 2 move to slots 0 and 1, and 5 is loaded into slot 2.
        if (slot == -1) {
            if (players != null && players[0] != null) {
                try { players[0].stop(); } catch (Exception e) {}
                try { players[0].deallocate(); } catch (Exception e) {}
                try { players[0].close(); } catch (Exception e) {}
                for (int i = 1; i < maxPlayers; i++) {
                    players[i - 1] = players[i];
                    appPlayers[i - 1] = appPlayers[i];
                }
                players[maxPlayers - 1] = null;
                appPlayers[maxPlayers - 1] = -1;
            }
            slot = maxPlayers - 1;
        }
        is = this.getClass().getResourceAsStream(appSoundNames[snd]);
        if (is != null) {
            if (appSoundTypes != null) {
                switch (appSoundTypes[snd]) {
                case TYPE_MIDI: mime = "audio/midi"; break;
                case TYPE_WAV:  mime = "audio/x-wav"; break;
                default: break;
                }
            }
            // Only midi and wav sounds get a player; other types close the stream and return
            // false.
            if (mime != null) {
                try { players[slot] = Manager.createPlayer(is, mime); } catch (Exception e) {
                    try { is.close(); } catch (Exception e2) {}
                    return false;
                }
                // realize and prefetch failures are ignored, so the slot is still claimed and play
                // will still call start on it.
                try { players[slot].realize(); } catch (Exception e) {}
                try {
                    if (volume != 100) {
                        VolumeControl vc = (VolumeControl) players[slot].getControl("VolumeControl");
                        vc.setLevel(volume);
                    }
                } catch (Exception e) {}
                try { players[slot].prefetch(); } catch (Exception e) {}
                // The slot is recorded only after createPlayer succeeded, so a failed creation
                // leaves the slot free.
                appPlayers[slot] = snd;
                ok = true;
            } else {
                try { is.close(); } catch (Exception e) {}
            }
        }
        return ok;
    }
}
