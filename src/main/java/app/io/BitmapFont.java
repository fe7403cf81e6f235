/*
 * Draws text from a bitmap glyph sheet and wraps strings into lines. loadMetrics turns a resource
 * of cell indices into per-glyph pixel offsets in the sheet. drawText clips to one character cell
 * per glyph and shifts the sheet image under it. The wrap methods build a buffer with '|' as the
 * line break marker, counting lines as they go, and splitLines cuts that buffer into trimmed
 * strings. The caller must set charWidth, charHeight and columns before loadMetrics, since the
 * offsets are computed from them.
 */
package app.io;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image normalImage = null;
    public Image selectedImage = null;
    /**
     * Interleaved x and y pixel offsets, two chars per glyph, so glyph i lives at [2i] and [2i+1].
     */
    private char[] glyphOffsets = null;
    private int glyphCount;
    public int charWidth;
    public int charHeight;
    public int columns;

    /**
     * Reads the glyph count as the first character, then that many cell indices, and turns each
     * into the top-left pixel of its cell in the sheet. Any failure, such as a missing resource or
     * columns still zero, is swallowed and leaves the offsets unset or partly filled.
     */
    public final void loadMetrics(String resourcePath) {
        try {
            InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(resourcePath));
            this.glyphCount = reader.read();
            char[] buffer = new char[this.glyphCount];
            reader.read(buffer);
            reader.close();
            this.glyphOffsets = new char[this.glyphCount << 1];
            for (int i = 0; i < this.glyphCount; i++) {
                // Cell index to column and row: with 16 columns and 8x10 cells, index 35 is column
                // 3, row 2, giving x 24 and y 20.
                this.glyphOffsets[i << 1] = (char) (buffer[i] % this.columns * this.charWidth);
                this.glyphOffsets[(i << 1) + 1] = (char) (buffer[i] / this.columns * this.charHeight);
            }
        } catch (Exception e) {
        }
    }

    public final void drawText(String text, Graphics graphics, int x, int y, boolean selected, boolean centered) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int xPos = 0;
        Image image = selected ? this.selectedImage : this.normalImage;
        if (centered) {
            // Moves x left by half the total width; * binds tighter than >>, so 5 chars of width 8
            // move x by 20.
            x -= text.length() * this.charWidth >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Glyph 0 is '!' (code 33), so a space or control character falls below zero and draws
            // nothing, yet still takes a cell width below.
            int index = c - 33;
            if (index >= 0 && index < this.glyphCount) {
                char offsetX = this.glyphOffsets[index << 1];
                char offsetY = this.glyphOffsets[(index << 1) + 1];
                // Clips to one cell and shifts the sheet so only the wanted glyph shows. The
                // caller's clip is restored after each glyph.
                graphics.clipRect(x + xPos, y, this.charWidth, this.charHeight);
                graphics.drawImage(image, x + xPos - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipW, clipH);
            }
            xPos += this.charWidth;
        }
    }

    /**
     * Wraps text to maxWidth / charWidth characters per line, breaking at spaces and forcing a
     * break at '|'. Example: "aaa bbb ccc" at maxWidth 56 and charWidth 8 allows 7 chars; "aaa "
     * fills 4 and "bbb" reaches 7, leaving no room for a space, so "ccc" starts a new line, giving
     * "aaa bbb" and "ccc".
     */
    public static final String[] wrapByChars(String text, int maxWidth, int charWidth) {
        int lineCount = 1;
        StringBuffer buffer = new StringBuffer("");
        int length = text.length();
        int maxLen = maxWidth / charWidth;
        // Text that already fits is kept as is; only its '|' markers add lines.
        if (length <= maxLen) {
            for (int ii = 0; ii < text.length(); ii++) {
                if (text.charAt(ii) == '|') {
                    lineCount++;
                }
            }
            buffer.append(text);
        } else {
            int lenCurr = 0;
            int idx = 0;
            for (int ii = 0; ii < length; ii++) {
                // A word ends at a space, a '|' or the last character; at the last character the
                // end index is the text length, so that character stays in the word.
                if (text.charAt(ii) == ' ' || ii == length - 1 || text.charAt(ii) == '|') {
                    int endIdx;
                    if (ii == length - 1) {
                        endIdx = length;
                    } else {
                        endIdx = ii;
                    }
                    int lenWord = endIdx - idx;
                    if (lenWord != 0) {
                        if (lenWord <= maxLen) {
                            if (lenCurr + lenWord <= maxLen) {
                                buffer.append(text.substring(idx, endIdx));
                                lenCurr += lenWord;
                            } else {
                                // No break goes in before a word at the very start of the text, so
                                // the first line is never empty.
                                if (idx != 0) {
                                    buffer.append('|');
                                }
                                buffer.append(text.substring(idx, endIdx));
                                lenCurr = lenWord;
                                lineCount++;
                            }
                        } else // word longer than a line
                        {
                            int endChar = endIdx;
                            int startChar = idx;
                            // If the current line is under half full, the start of the long word
                            // fills the rest of it; otherwise the word starts on fresh lines.
                            if (lenCurr < maxLen / 2) {
                                endChar = startChar + maxLen - lenCurr;
                                buffer.append(text.substring(idx, endChar));
                                startChar = endChar;
                            }
                            while (startChar < endIdx) {
                                endChar = startChar + maxLen;
                                if (endChar > endIdx) {
                                    endChar = endIdx;
                                }
                                // Before a chunk that is not the last, a break is added and the
                                // chunk is cut one char short; before the last chunk a hyphen and
                                // a break go in.
                                if (startChar != 0) {
                                    if (endChar != endIdx) {
                                        buffer.append('|');
                                        endChar--;
                                    } else {
                                        buffer.append("-|");
                                    }
                                }
                                buffer.append(text.substring(startChar, endChar));
                                lenCurr = endChar - startChar;
                                startChar = endChar;
                                lineCount++;
                            }
                        }
                    }
                    // A forced break resets the line width; otherwise one space is kept only if
                    // the line has room, and a dropped space means the next word cannot fit and
                    // starts a new line.
                    if (text.charAt(ii) == '|') {
                        buffer.append('|');
                        lineCount++;
                        lenCurr = 0;
                    } else if (ii < length - 1 && lenCurr != 0) {
                        if (lenCurr <= maxLen - 1) {
                            buffer.append(" ");
                            lenCurr++;
                        }
                    }
                    idx = ii + 1;
                }
            }
        }
        return splitLines(buffer, lineCount);
    }

    /**
     * Same algorithm as wrapByChars, but widths are font pixels measured against a fixed line
     * width of 210, with 105 as the half-full threshold.
     */
    public static final String[] wrapByWidth(String text, int maxWidth, Font font) {
        int lineCount = 1;
        StringBuffer buffer = new StringBuffer("");
        int length = text.length();
        if (font.stringWidth(text) <= 210) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '|') {
                    lineCount++;
                }
            }
            buffer.append(text);
        } else {
            int lenCurr = 0;
            int idx = 0;
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) == ' ' || i == length - 1 || text.charAt(i) == '|') {
                    int endIdx;
                    if (i == length - 1) {
                        endIdx = length;
                    } else {
                        endIdx = i;
                    }
                    int lenWord = font.substringWidth(text, idx, endIdx - idx);
                    if (lenWord != 0) {
                        if (lenWord <= 210) {
                            if (lenCurr + lenWord <= 210) {
                                buffer.append(text.substring(idx, endIdx));
                                lenCurr += lenWord;
                            } else {
                                if (idx != 0) {
                                    buffer.append('|');
                                }
                                buffer.append(text.substring(idx, endIdx));
                                lenCurr = lenWord;
                                lineCount++;
                            }
                        } else // word wider than a line
                        {
                            int startChar = idx;
                            int endChar = idx;
                            if (lenCurr < 105) {
                                // Grows the prefix one char at a time until it no longer fits on
                                // the current line, then steps back one so the prefix fits.
                                while (lenCurr + font.substringWidth(text, endChar, startChar - endChar) <= 210) {
                                    startChar++;
                                }
                                startChar--;
                                buffer.append(text.substring(endChar, startChar));
                                endChar = startChar;
                            }
                            while (endChar < endIdx) {
                                int startIdx = endChar;
                                // Extends the chunk until it is wider than 210 pixels or the word
                                // ends; in the non-final case the endChar-- below drops the char
                                // that overshot.
                                for (; font.substringWidth(text, startIdx, endChar - startIdx) <= 210 && endChar < endIdx; endChar++) {
                                }
                                if (startIdx != 0) {
                                    if (endChar != endIdx) {
                                        buffer.append('|');
                                        endChar--;
                                    } else {
                                        buffer.append("-|");
                                    }
                                }
                                buffer.append(text.substring(startIdx, endChar));
                                lenCurr = font.substringWidth(text, startIdx, endChar - startIdx);
                                lineCount++;
                            }
                        }
                    }
                    if (text.charAt(i) == '|') {
                        buffer.append('|');
                        lineCount++;
                        lenCurr = 0;
                    } else if (i < length - 1 && lenCurr != 0) {
                        if (lenCurr <= 210 - font.stringWidth(" ")) {
                            buffer.append(" ");
                            lenCurr += font.stringWidth(" ");
                        }
                    }
                    idx = i + 1;
                }
            }
        }
        return splitLines(buffer, lineCount);
    }

    /**
     * Cuts the buffer at each '|' and trims every piece. The array is sized from lineCount, so
     * more than lineCount - 1 breaks throw ArrayIndexOutOfBoundsException and fewer leave null
     * entries at the end; a trailing '|' or an empty buffer also leaves the last slot null.
     */
    private static final String[] splitLines(StringBuffer input, int lineCount) {
        int idx = 0;
        int start = 0;
        String[] result = new String[lineCount];
        int length = input.length();
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            if (c == '|') {
                result[idx] = input.toString().substring(start, i).trim();
                idx++;
                start = i + 1;
            } else if (i == length - 1) {
                result[idx] = input.toString().substring(start, i + 1).trim();
            }
        }
        return result;
    }
}
