/*
 * Checks how SoundPlayer loads a list of sound names with their types, and what play leaves
 * behind. It asserts on SoundPlayer's private arrays, which it reads through reflection.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class SoundPlayerTest {
    /**
     * Reads a private field by name. If the field is renamed, getDeclaredField throws
     * NoSuchFieldException and the test fails.
     */
    static Object field(SoundPlayer player, String name) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    @Test
    void loadReadsGroupsOfTypedNames() throws Exception {
        SoundPlayer player = new SoundPlayer();
        assertTrue(player.load("/sounds.txt"));
        assertArrayEquals(new String[] {"/a.mid", "/b.wav", "/c.wav", "/d.mp3"}, (String[]) field(player, "appSoundNames"));
        assertArrayEquals(new int[] {SoundPlayer.TYPE_MIDI, SoundPlayer.TYPE_WAV, SoundPlayer.TYPE_WAV, SoundPlayer.TYPE_AUDIO},
                (int[]) field(player, "appSoundTypes"));
        // A resource in another format does not make load return false: load lets a
        // NumberFormatException out.
        assertThrows(NumberFormatException.class, () -> player.load("/table.txt"));
    }

    @Test
    void aSoundNoPlayerTakesLeavesItsSlotFree() throws Exception {
        SoundPlayer player = new SoundPlayer();
        player.load("/sounds.txt");
        // b.wav reads as 200 channels: no phone or machine has a line for it.
        player.play(1, 1);
        // All three player slots stay at -1 after play, so no player was kept for the sound.
        assertArrayEquals(new int[] {-1, -1, -1}, (int[]) field(player, "appPlayers"));
    }
}
