/*
 * Checks StringTable's reads of numbered strings from a text resource. readText looks up one id in
 * the file at resourcePath, while open and readNext walk forward from a position.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringTableTest {
    @Test
    void readTextFindsAnIdWhereverItStands() {
        StringTable st = new StringTable();
        st.resourcePath = "/table.txt";
        assertEquals("one", st.readText(1));
        assertEquals("two", st.readText(2));
        assertEquals("Grüße €", st.readText(3));
        // An id that is not found, or a missing resource, gives an empty string; a negative id
        // gives null.
        assertEquals("", st.readText(7));
        assertNull(st.readText(-1));
        st.resourcePath = "/missing.txt";
        assertEquals("", st.readText(0));
    }

    @Test
    void readNextGoesOnInOrderAndMissesWhatLiesBehind() {
        StringTable st = new StringTable();
        st.open("/table.txt", 0);
        assertEquals("zero", st.readNext());
        assertEquals("one", st.readNext());
        // {2} was passed on the way to {1}.
        assertEquals("", st.readNext());
        // Opening again starts over, so {1} is found; after close, readNext gives null.
        st.open("/table.txt", 1);
        assertEquals("one", st.readNext());
        st.close();
        assertNull(st.readNext());
    }
}
