/*
 * Tests the key classes: keys are equal only when both class and bytes match, KInt and the
 * two-array Key constructor produce the bytes shown, and a key survives Java serialization.
 */
package de.brilaro.lib.io.nfs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class KeyTest {

    @Test
    public void keysAreEqualByClassAndBytes() {
        assertEquals(new KString("a"), new KString("a"));
        assertEquals(new KString("a").hashCode(), new KString("a").hashCode());
        assertNotEquals(new KString("a"), new KString("b"));
        // same bytes, different class
        assertNotEquals(new Key("a".getBytes()), new KString("a"));
        // KInt keeps the int as four bytes, most significant first, so 1 gives 0, 0, 0, 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, new KInt(1).getData());
        // Two byte arrays are joined in order: "ab" and "c" give the bytes of "abc".
        assertArrayEquals("abc".getBytes(), new Key("ab".getBytes(), "c".getBytes()).getData());
    }

    @Test
    public void keyWrittenIsReadBackEqual() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bout)) {
            out.writeObject(new KLong(42));
        }
        // Reading back what was written must give a key equal to the original, so equals must hold
        // across serialization.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
        assertEquals(new KLong(42), read);
    }
}
