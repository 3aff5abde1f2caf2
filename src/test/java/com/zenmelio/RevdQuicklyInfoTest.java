/*
 * Feeds SLBthReader.RevdQuicklyInfo hand-built quick-read frames in a SerialReader.Message buffer
 * and checks what it parses. tag builds a tag record with the metadata its flag names, frame wraps
 * data in a header and a CRC-16, and message packs the frames into one buffer with a fresh start
 * time and a timeout of 1000. The tests cover each metadata flag, acknowledgement and heartbeat
 * frames mixed with tags, a CRC failure in strict and tolerant modes, and a frame that is split
 * across two parses or still incomplete after the timeout.
 */
package com.zenmelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrilin.QuickModeOption;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick read's frames as the receive loop hands them to SLBthReader's parser. */
@RunWith(RobolectricTestRunner.class)
public class RevdQuicklyInfoTest {
    /**
     * The leading bytes of an acknowledgement frame; the second test appends AA 48 to them.
     */
    private static final byte[] MT = {0x4D, 0x6F, 0x64, 0x75, 0x6C, 0x65, 0x74, 0x65, 0x63, 0x68};
    /**
     * One 12-byte and one 4-byte EPC, so the epcLen and PC values differ with the length.
     */
    private static final byte[] EPC_A =
            {(byte) 0xE2, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 0x0A};
    private static final byte[] EPC_B = {0x30, 0x08, 0x33, (byte) 0xB2};
    /**
     * Metadata fields in flag-bit order: count 3, RSSI -61, antenna 1, 915250 kHz, 123456 ms, RFU,
     * protocol 5, 32 bits of embedded data.
     */
    private static final byte[][] FIELDS = {{3}, {-61}, {1}, {0x0D, (byte) 0xF7, 0x32},
            {0, 1, (byte) 0xE2, 0x40}, {0, 0}, {5}, {0, 32, 0x11, 0x22, 0x33, 0x44}};

    /**
     * A single parser serves every test, and each RevdQuicklyInfo is built on it as an inner
     * object.
     */
    private final SLBthReader slb = new SLBthReader();

    @Test
    public void eachQuickModeFlagBringsTheMetadataFieldTheParserReadsBack() throws Exception {
        for (int only = 0; only <= 8; only++) { // one flag at a time, then all eight
            boolean[] on = new boolean[8];
            for (int i = 0; i < 8; i++) {
                // only equal to 8 turns every flag on; otherwise only bit only is set.
                on[i] = only == 8 || i == only;
            }
            QuickModeOption o = new QuickModeOption();
            o.tmf.IsReadCnt = on[0];
            o.tmf.IsRSSI = on[1];
            o.tmf.IsAntennaID = on[2];
            o.tmf.IsFrequency = on[3];
            o.tmf.IsTimestamp = on[4];
            o.tmf.IsRFU = on[5];
            o.tmf.IsPro = on[6];
            o.tmf.IsEmdData = on[7];
            // stoppercent goes in the top 16 bits of the option, and the low 16 bits are the flag
            // word passed to tag.
            o.stoppercent = 37;
            int option = o.getcmdotpion();
            assertEquals(37, option >>> 16);

            SLBthReader.RevdQuicklyInfo r =
                    slb.new RevdQuicklyInfo(message(frame(tag(option & 0xFFFF, EPC_A))));
            assertFalse(r.isex);
            assertEquals(1, r.Count());
            SLBthReader.SLBTaginfo t = r.getTag(0);
            String what = "flag " + only;
            // A field that is left out reads as 0 or as an empty array, and the EPC stays intact
            // under every mix, which shows the parser skips exactly the bytes each flag adds.
            assertEquals(what, on[0] ? 3 : 0, t.TagReadCount());
            assertEquals(what, on[1] ? -61 : 0, t.Rssi());
            assertEquals(what, on[2] ? 1 : 0, t.AntennaId());
            assertEquals(what, on[3] ? 915250 : 0, t.Frequency());
            assertEquals(what, on[4] ? 123456 : 0, t.Timestamp());
            assertArrayEquals(what, on[7] ? new byte[] {0x11, 0x22, 0x33, 0x44} : new byte[0], t.EMD());
            assertArrayEquals(what, EPC_A, t.EPC());
            // For the 12-byte EPC, 6 words shifted left by 3 give 0x30 in the PC's high byte.
            assertArrayEquals(what, new byte[] {0x30, 0x00}, t.PCb());
        }
    }

    @Test
    public void goodFramesGiveAckHeartbeatAndTagsAndEmptyTheBuffer() throws Exception {
        // The acknowledgement sets isstarted and the heartbeat sets heartbeat, and neither one
        // adds a tag.
        byte[] ack = frame(concat(MT, new byte[] {(byte) 0xAA, 0x48}));
        byte[] heartbeat = frame(new byte[] {0x58, 0x54, 0x53, 0x4A, 0, 0});
        // Flag 0x06 selects RSSI and antenna, so the tag frames carry -61 and 1.
        SerialReader.Message m = message(ack, frame(tag(0x06, EPC_A)), heartbeat, frame(tag(0x06, EPC_B)));

        SLBthReader.RevdQuicklyInfo r = slb.new RevdQuicklyInfo(m);
        assertFalse(r.isex);
        assertTrue(r.isstarted);
        assertTrue(r.heartbeat);
        assertEquals(2, r.Count());
        assertArrayEquals(EPC_A, r.getTag(0).EPC());
        assertArrayEquals(EPC_B, r.getTag(1).EPC());
        assertEquals(-61, r.getTag(1).Rssi());
        // A buffer that is fully parsed has both indexes reset to zero instead of being left at
        // its end.
        assertEquals(0, m.readIndex);
        assertEquals(0, m.writeIndex);
    }

    @Test
    public void aBadCrcIsReportedAndTheNextFrameStillRead() throws Exception {
        byte[] bad = frame(tag(0x06, EPC_B));
        // Flipping the last CRC bit leaves the frame well formed in every other respect.
        bad[bad.length - 1] ^= 1;
        byte[] good = frame(tag(0x06, EPC_A));

        SerialReader.Message m = message(bad, good);
        SLBthReader.RevdQuicklyInfo r = slb.new RevdQuicklyInfo(m);
        assertTrue(r.isex);
        assertTrue(r.rex instanceof ReaderCommException);
        assertTrue(r.rex.getMessage().contains("failed crc check"));
        assertEquals(0, r.Count());
        // In strict mode the call stops at the bad frame, reports it, and moves readIndex past it,
        // so the next call parses the good frame.
        assertEquals(bad.length, m.readIndex);
        r = slb.new RevdQuicklyInfo(m);
        assertFalse(r.isex);
        assertEquals(1, r.Count());
        assertArrayEquals(EPC_A, r.getTag(0).EPC());

        // the tolerant parse passes over the bad frame in the same call
        m = message(bad, good);
        m.ErrisAllowdata_v = true;
        r = slb.new RevdQuicklyInfo(m);
        assertFalse(r.isex);
        assertEquals(1, r.Count());
        assertArrayEquals(EPC_A, r.getTag(0).EPC());
    }

    @Test
    public void aPartialFrameWaitsForItsRestUntilTheTimeout() throws Exception {
        byte[] first = frame(tag(0x06, EPC_A));
        byte[] second = frame(tag(0x06, EPC_B));
        // 9 bytes gets past the header but falls short of the frame, so its length is known and
        // the rest must wait.
        int cut = 9;
        SerialReader.Message m = message(first, Arrays.copyOf(second, cut));

        SLBthReader.RevdQuicklyInfo r = slb.new RevdQuicklyInfo(m);
        assertFalse(r.isex);
        assertEquals(1, r.Count());
        assertArrayEquals(EPC_A, r.getTag(0).EPC());
        assertEquals(cut, m.writeIndex - m.readIndex); // the partial frame is kept
        // The rest is appended by hand, as the receive loop would do, and the next parse resumes
        // at the partial frame it kept.
        System.arraycopy(second, cut, m.data, m.writeIndex, second.length - cut);
        m.writeIndex += second.length - cut;
        r = slb.new RevdQuicklyInfo(m);
        assertFalse(r.isex);
        assertEquals(1, r.Count());
        assertArrayEquals(EPC_B, r.getTag(0).EPC());

        m = message(Arrays.copyOf(second, cut));
        // Moving start back by 2000 puts the message past its timeout of 1000, so the incomplete
        // frame is reported and the buffer is emptied.
        m.start -= 2000;
        r = slb.new RevdQuicklyInfo(m);
        assertTrue(r.isex);
        assertTrue(r.rex.getMessage().contains("length not enough"));
        assertEquals(0, m.writeIndex);
    }

    /** Tag frame data: flag16, the metadata the flag names, epcLen, PC, EPC, tag CRC. */
    private static byte[] tag(int flag, byte[] epc) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(flag >> 8);
        b.write(flag);
        for (int i = 0; i < 8; i++) {
            if ((flag & 1 << i) != 0) {
                b.write(FIELDS[i], 0, FIELDS[i].length);
            }
        }
        // epcLen counts the PC, the EPC and the tag CRC, hence plus 4.
        b.write(epc.length + 4);
        // The EPC length in words goes in the top five bits of the PC: 4 bytes give 2 words, and 2
        // shifted left by 3 gives 0x10.
        b.write(epc.length / 2 << 3);
        b.write(0);
        b.write(epc, 0, epc.length);
        // These are fixed tag CRC bytes, and the parsed EPC leaves them out.
        b.write(0x5A);
        b.write(0xA5);
        return b.toByteArray();
    }

    /** FF len AA status(0000) data crc16, the CRC over len..data. */
    private static byte[] frame(byte[] data) {
        // Seven bytes go around the data: FF, length, AA, two status bytes and two CRC bytes.
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xFF;
        f[1] = (byte) data.length;
        f[2] = (byte) 0xAA;
        System.arraycopy(data, 0, f, 5, data.length);
        // CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed one bit at a time from byte 1
        // up to the CRC; the bit that leaves the top of the register decides the XOR.
        int crc = 0xFFFF;
        for (int i = 1; i < f.length - 2; i++) {
            for (int k = 7; k >= 0; k--) {
                int top = crc & 0x8000;
                crc = (crc << 1 | (f[i] >> k & 1)) & 0xFFFF;
                if (top != 0) {
                    crc ^= 0x1021;
                }
            }
        }
        // The CRC is stored high byte first.
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Frames are placed back to back from index 0, and they must fit in m.data or arraycopy
     * throws.
     */
    private static SerialReader.Message message(byte[]... frames) {
        SerialReader.Message m = new SerialReader.Message();
        for (byte[] f : frames) {
            System.arraycopy(f, 0, m.data, m.writeIndex, f.length);
            m.writeIndex += f.length;
        }
        // start is set to now with a timeout of 1000, so a partial frame counts as timed out only
        // when a test moves start back.
        m.start = System.currentTimeMillis();
        m.timeout = 1000;
        return m;
    }
}
