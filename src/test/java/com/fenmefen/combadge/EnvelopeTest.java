/*
 * Checks Envelope's typed values: strings with non-ASCII text, raw bytes, serialized objects and
 * null. It also checks its key count, its size arithmetic, and that equality follows the stored
 * bytes rather than how they were set.
 */
package com.fenmefen.combadge;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class EnvelopeTest {

	@Test
	public void valuesRoundTripAndCompareAsText() {
		Envelope e = new Envelope();
		e.setString("s", "h\u00e9llo");
		e.setBytes("b", new byte[] { 0, -1, 7 });
		e.setObject("o", new Date(42));
		e.setString("gone", null);
		assertEquals("h\u00e9llo", e.getString("s"));
		assertArrayEquals(new byte[] { 0, -1, 7 }, e.getBytes("b"));
		assertEquals(new Date(42), e.getObject("o"));
		assertNull(e.getString("gone"));
		assertNull(e.getObject("gone"));
		// Three keys, not four: setting a null string adds no key.
		assertEquals(3, e.keys().size());
		// Size adds each key's length and its value's byte length: 1+6 for s (é takes two UTF-8
		// bytes), 1+3 for b, and 1 plus the serialized length for o.
		assertEquals(1 + 6 + 1 + 3 + 1 + e.getBytes("o").length, e.size());

		Envelope copy = new Envelope();
		copy.setString("s", "h\u00e9llo");
		copy.setBytes("b", Arrays.copyOf(e.getBytes("b"), 3));
		// The object's serialized bytes stored with setBytes make copy equal to e, so equality
		// compares encoded values whichever setter was used.
		copy.setBytes("o", e.getBytes("o"));
		assertEquals(e, copy);
		assertEquals("h\u00e9llo", copy.toProperties().getProperty("s"));
		copy.setString("s", "other");
		assertFalse(e.equals(copy));
	}
}
