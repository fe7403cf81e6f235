/*
 * Checks the two line wrappers. wrapByChars works from a width and a character width, while
 * wrapByWidth measures each line with a lcdui Font. In both, a '|' forces a line break.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

import game.Phone;

class BitmapFontTest {
    @Test
    void wrapByCharsBreaksAtSpacesBarsAndInLongWords() {
        assertArrayEquals(new String[] {"ab", "cd"}, BitmapFont.wrapByChars("ab|cd", 240, 14));
        // With 70 and 7, a line holds at most ten characters: 'the quick' and 'brown fox' are nine
        // each, so the next word starts a new line.
        assertArrayEquals(new String[] {"the quick", "brown fox", "jumps"}, BitmapFont.wrapByChars("the quick brown fox jumps", 70, 7));
        assertArrayEquals(new String[] {"first line", "second"}, BitmapFont.wrapByChars("first line|second", 70, 7));
        // A word longer than a line is cut: ten letters, then nine letters and a hyphen, then the
        // rest.
        assertArrayEquals(new String[] {"abcdefghij", "klmnopqrs-", "tuvwxy"}, BitmapFont.wrapByChars("abcdefghijklmnopqrstuvwxy", 70, 7));
    }

    @Test
    void wrapByWidthKeepsLinesWithin210Pixels() {
        // Fonts come from the phone.
        Phone.start(false, Phone.JAD);
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] {"short", "text"}, BitmapFont.wrapByWidth("short|text", 210, font));
        String words = "a ghost waits in the dark until the countdown ends and then it howls and shakes the phone";
        String[] lines = BitmapFont.wrapByWidth(words + "|" + words, 210, font);
        assertTrue(lines.length > 3);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 210, line);
            joined.append(line).append(' ');
        }
        // Joining the lines with spaces gives back both copies, with the bar turned into a space,
        // so wrapping drops only separators and loses no word.
        assertEquals(words + " " + words, joined.toString().trim());
        String word = "howling-ghost-howling-ghost-howling-ghost-howling-ghost";
        // A hyphenated run of over a hundred characters with no space must still be split into
        // pieces that each fit 210 pixels.
        lines = BitmapFont.wrapByWidth(word + word, 210, font);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 210, line);
        }
    }
}
