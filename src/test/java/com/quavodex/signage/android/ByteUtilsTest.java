/*
 * Checks that ByteUtils.toHex writes each byte as two upper-case hex digits followed by a space,
 * and that concat joins arrays in order.
 */
package com.quavodex.signage.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void hexAndConcat() {
        // -1 and -128 come out as FF and 80, so bytes are printed unsigned.
        assertEquals("0A FF 80 ", ByteUtils.toHex(new byte[] {10, -1, -128}));
        assertArrayEquals(new byte[] {1, 2, 3}, ByteUtils.concat(new byte[] {1}, new byte[] {2, 3}));
    }
}
