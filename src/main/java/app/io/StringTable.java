/*
 * Looks up text entries by numeric id in a resource laid out as {id}{text} pairs and decodes them
 * as UTF-8. readText opens the resource named by resourcePath, scans from the start for one id and
 * closes it again. open keeps a stream for sequential reading. Each readNext searches forward from
 * where the last read stopped for entryId, then advances it. close releases the stream.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class StringTable {
    public String resourcePath = null;
    private InputStream stream = null;
    private int entryId = 0;

    public final String readText(int id) {
        if (id < 0) {
            return null;
        }
        // Stays empty when resourcePath is unset, the resource is missing or the read fails; only
        // a negative id gives null.
        String text = "";
        try {
            InputStream stream = null;
            if (resourcePath != null) {
                stream = this.getClass().getResourceAsStream(resourcePath);
                if (stream != null) {
                    text = readEntry(id, stream);
                    stream.close();
                    stream = null;
                }
            }
        } catch (Exception e) {
        }
        return text;
    }

    public final void open(String resourcePath, int id) {
        if (id < 0) {
            return;
        }
        if (resourcePath == null) {
            return;
        }
        // resourcePath is kept for readText as well, so open must run first unless the field is
        // set directly.
        this.resourcePath = resourcePath;
        this.entryId = id;
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (Exception e) {
            }
            this.stream = null;
        }
        this.stream = this.getClass().getResourceAsStream(this.resourcePath);
    }

    public final void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (Exception e) {
            }
            this.stream = null;
        }
    }

    public final String readNext() {
        if (this.entryId < 0 || this.resourcePath == null || this.stream == null) {
            return null;
        }
        if (this.stream != null) {
            // The search only moves forward, so an id lying before the stream position is not
            // found: the scan runs to the end and yields the empty string, and later reads start
            // at the end too.
            String text = readEntry(this.entryId, this.stream);
            this.entryId++;
            return text;
        }
        return null;
    }

    // Entries are stored as {id}{text}; bytes with the high bit set never count as braces.
    private final String readEntry(int target, InputStream stream) {
        // A non-numeric id makes Integer.parseInt throw, and the whole read then yields "".
        if (target < 0 || stream == null) {
            return null;
        }
        String text = "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int curr = -2;
            boolean found = false;
            while (curr != -1 && !found) {
                //read id
                while (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '{')) {
                    curr = stream.read();
                }
                StringBuffer strBuff = new StringBuffer();
                while (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '}')) {
                    curr = stream.read();
                    if (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '}')) {
                        strBuff.append((char) curr);
                    }
                }
                int id = Integer.parseInt(strBuff.toString());
                // A match exits the loop with curr on the id's closing brace, ready to read the
                // text block.
                if (id == target) {
                    found = true;
                    continue;
                }
                //skip to next string
                while (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '{')) {
                    curr = stream.read();
                }
                while (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '}')) {
                    curr = stream.read();
                }
            }
            // If the stream ends before a match, text stays empty.
            if (found) {
                //read string
                while (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '{')) {
                    curr = stream.read();
                }
                while (curr != -1 && (((byte) curr & 0x80) != 0 || (char) curr != '}')) {
                    curr = stream.read();
                    if (curr != -1) {
                        if (((byte) curr & 0x80) != 0) {
                            // Copies a whole multi-byte sequence at once, then goes on to the next
                            // byte.
                            buffer.write(readSequence(curr, stream));
                            continue;
                        }
                        if ((char) curr != '}') {
                            buffer.write(curr);
                        }
                    }
                }
                text = new String(buffer.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Copies a UTF-8 lead byte and as many following bytes as its leading 1-bits beyond the first
     * announce, up to six in all: a lead byte of the form 1110xxxx yields three bytes.
     */
    private static byte[] readSequence(int firstByte, InputStream stream) {
        byte[] bytes = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            if (firstByte != -1) {
                buffer.write(firstByte);
                int count = 1;
                if (((byte) firstByte & 128) != 0) {
                    while (count < 6) {
                        if (((byte) firstByte << count & 128) != 0) {
                            buffer.write(stream.read());
                            count++;
                        } else {
                            break;
                        }
                    }
                }
                bytes = buffer.toByteArray();
            }
        } catch (Exception e) {
        }
        return bytes;
    }
}
