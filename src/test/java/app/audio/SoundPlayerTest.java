package app.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class SoundPlayerTest {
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
        assertThrows(NumberFormatException.class, () -> player.load("/table.txt"));
    }
}
