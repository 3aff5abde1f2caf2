/*
 * Tests Functional's conversions between words, bytes, ints and hex text. Words go to hex and back
 * through bytes, ints and shorts are packed high byte first, lower-case hex is accepted, and
 * malformed hex is refused.
 */
package com.norrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FunctionalTest {

    /**
     * readTagData's text goes back through RfidReader's parse (2 hex digits per byte, big-endian
     * words) to the words read; the module's numbers are big-endian too.
     */
    @Test
    public void wordsGoToHexAndBackUnchanged() throws Exception {
        short[] words = {0x1234, (short) 0xABCD, 0x00EF, 0};
        String hex = Functional.shorts_HexStr(words);
        // Each short becomes four upper-case hex digits, high byte first, so 0x00EF gives 00EF.
        assertEquals("1234ABCD00EF0000", hex);
        byte[] bs = Functional.hexstr_Bytes(hex);
        short[] back = new short[bs.length / 2];
        for (int i = 0; i < back.length; i++) {
            back[i] = Functional.bytes_Short16(bs, 2 * i);
        }
        assertArrayEquals(words, back);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Functional.Int_To_bytes(0x01020304));
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x12}, Functional.short_To_bytes((short) 0xAB12));
    }

    @Test
    public void bytesGoToHexAndBackAndBadHexIsRefused() throws Exception {
        byte[] bs = {0, 0x1A, (byte) 0xFF, (byte) 0x80};
        assertEquals("001AFF80", Functional.bytes_Hexstr(bs));
        assertArrayEquals(bs, Functional.hexstr_Bytes("001aff80"));
        // An odd length, a non-hex digit, a sign and a leading space must each throw, and any
        // Exception counts.
        for (String bad : new String[] {"ABC", "1G", "+1", " 1"}) {
            try {
                Functional.hexstr_Bytes(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }
}
