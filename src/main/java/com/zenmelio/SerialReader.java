package com.zenmelio;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The module's region codes, and the receive buffer that SLBthReader.RevdQuicklyInfo parses.
 */
public class SerialReader {

    public static final Map<Reader.Region, Integer> regionToCodeMap;

    static {
        Map<Reader.Region, Integer> m = new EnumMap<>(Reader.Region.class);
        m.put(Reader.Region.NA, 1);
        m.put(Reader.Region.KR, 3);
        m.put(Reader.Region.IN, 4);
        m.put(Reader.Region.PRC, 6);
        m.put(Reader.Region.EU3, 8);
        m.put(Reader.Region.PRC2, 0x0A);
        regionToCodeMap = Collections.unmodifiableMap(m);
    }

    /**
     * Bytes received from the module: data[readIndex..writeIndex) is not parsed yet. The parser
     * moves the indexes and compacts the buffer; the filler appends at writeIndex and guards the
     * end of data.
     */
    public static class Message {
        /** How many errors a tolerant parse passes over before it gives up. */
        private static final int ALLOWED_ERRORS = 10;

        public byte[] data = new byte[64 * 1024];
        public int readIndex;
        public int writeIndex;
        /** When the wait for the current frame began, in ms. */
        public long start;
        /** How old (ms since start) a partial frame may get before the parse gives up on it. */
        public long timeout;
        /** Tolerant parse: pass over garbage and bad frames until ErrisOverAllow(). */
        public boolean ErrisAllowdata_v;
        private int errors;

        /** Counts one tolerated error; true once more than 10 have been counted. */
        public boolean ErrisOverAllow() {
            return ++errors > ALLOWED_ERRORS;
        }

        /** The unsigned big-endian 16 bits at offset. */
        public int getu16at(int offset) {
            return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
        }
    }
}
