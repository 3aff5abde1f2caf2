/*
 * Stand-in for a Gen2 tag in front of the sled's RFID module (a device), not product code.
 * StandInRfidModule answers the 0xFF frames from these tags; a run or test sets them up.
 */
package sled;

import java.util.Arrays;

/**
 * A Gen2 tag with real memory banks: RESERVED (kill password, access password), EPC (StoredCRC,
 * PC, EPC words), TID (6 words) and USER (32 words), the 10-bit lock state, a killed flag, and
 * whether it is in the field and with which RSSI. Status codes are those of the module protocol.
 */
public class StandInTag {

    /** Memory banks in Gen2 (and MemBankE) order. */
    public enum Bank { RESERVED, EPC, TID, USER }

    static final int OVERRUN = 0x0423;
    static final int LOCKED = 0x0424;
    static final int BAD_KILL_PASSWORD = 0x040C;
    /** Lock fields: index into the lock state, two bits each (write/read lock, permalock). */
    private static final int USER_FIELD = 0, TID_FIELD = 1, EPC_FIELD = 2, ACCESS_FIELD = 3, KILL_FIELD = 4;

    private final int[][] banks = {new int[4], null, new int[6], new int[32]};
    /** The TID comes permalocked and locked from the factory. */
    private int lockState = 0x00C;
    private boolean killed;
    private boolean inField = true;
    private int rssi = -60;

    /** A tag whose EPC is the given hex (whole 16-bit words, at most 31). */
    public StandInTag(String epcHex) {
        int[] epc = words(epcHex, 31);
        int[] bank = new int[2 + epc.length];
        bank[1] = epc.length << 11;
        System.arraycopy(epc, 0, bank, 2, epc.length);
        banks[1] = bank;
        updateCrc();
    }

    public synchronized void setTid(String hex) {
        banks[2] = Arrays.copyOf(words(hex, 6), 6);
    }

    public synchronized void setUser(String hex) {
        banks[3] = Arrays.copyOf(words(hex, 32), 32);
    }

    public synchronized void setAccessPassword(int password) {
        banks[0][2] = password >>> 16;
        banks[0][3] = password & 0xFFFF;
    }

    public synchronized void setKillPassword(int password) {
        banks[0][0] = password >>> 16;
        banks[0][1] = password & 0xFFFF;
    }

    /** RSSI in dBm, reported as one signed byte. */
    public synchronized void setRssi(int dbm) {
        rssi = dbm;
    }

    public synchronized void setInField(boolean in) {
        inField = in;
    }

    /** A copy of the bank's words, each 0 to 0xFFFF. */
    public synchronized int[] getBankWords(Bank bank) {
        return banks[bank.ordinal()].clone();
    }

    public synchronized boolean isKilled() {
        return killed;
    }

    /** Whether the tag answers a reader at all. */
    synchronized boolean answers() {
        return inField && !killed;
    }

    synchronized int rssi() {
        return rssi;
    }

    /** Secured state: the reader gave the tag's access password. */
    synchronized boolean secures(int accessPassword) {
        return accessPassword == (banks[0][2] << 16 | banks[0][3]);
    }

    /** Whether the bank's bits from bitPointer equal the first bitLength bits of data (0 bits: always). */
    synchronized boolean matches(int bank, int bitPointer, int bitLength, byte[] data) {
        int[] words = banks[bank];
        if ((long) bitPointer + bitLength > 16L * words.length || bitPointer < 0) {
            return false;
        }
        for (int i = 0; i < bitLength; i++) {
            int b = bitPointer + i;
            int memBit = words[b / 16] >> (15 - b % 16) & 1;
            int dataBit = data[i / 8] >> (7 - i % 8) & 1;
            if (memBit != dataBit) {
                return false;
            }
        }
        return true;
    }

    /**
     * The words read, or null when they lie outside the bank or touch a password that its lock
     * bits keep unreadable (the lock bits of EPC, TID and USER only guard writing).
     */
    synchronized int[] read(int bank, int wordAddress, int count, boolean secured) {
        int[] words = banks[bank];
        if (wordAddress < 0 || (long) wordAddress + count > words.length
                || bank == 0 && !fieldsAllow(bank, wordAddress, count, secured)) {
            return null;
        }
        return Arrays.copyOfRange(words, wordAddress, wordAddress + count);
    }

    /**
     * Writes words at wordAddress. In the EPC bank a written PC word sets the EPC length (the bank
     * follows it) and the StoredCRC is always recomputed, a written word 0 being ignored.
     */
    synchronized int write(int bank, int wordAddress, int[] data, boolean secured) {
        int size = banks[bank].length;
        if (bank == 1 && wordAddress <= 1 && wordAddress + data.length > 1) {
            // Here the written PC word sets the size of the EPC bank itself, so the bank shrinks
            // or grows with it and no write reaches past 2 plus that length. A real Gen2 tag keeps
            // its EPC memory at a fixed size, and only the length of EPC it backscatters follows
            // the PC.
            size = 2 + (data[1 - wordAddress] >> 11 & 0x1F);
        }
        if (wordAddress < 0 || (long) wordAddress + data.length > size) {
            return OVERRUN;
        }
        if (!fieldsAllow(bank, wordAddress, data.length, secured)) {
            return LOCKED;
        }
        int[] words = bank == 1 ? Arrays.copyOf(banks[1], size) : banks[bank];
        for (int i = 0; i < data.length; i++) {
            if (bank != 1 || wordAddress + i != 0) {
                words[wordAddress + i] = data[i] & 0xFFFF;
            }
        }
        banks[bank] = words;
        if (bank == 1) {
            updateCrc();
        }
        return 0;
    }

    /** Gen2 Lock: needs the secured state; a permalocked field cannot change. */
    synchronized int lock(int mask, int action, boolean secured) {
        if (!secured) {
            return LOCKED;
        }
        mask &= 0x3FF;
        int next = (lockState & ~mask) | (action & mask);
        for (int f = 0; f < 5; f++) {
            if ((lockState & 1 << 2 * f) != 0 && ((next ^ lockState) & 3 << 2 * f) != 0) {
                return LOCKED;
            }
        }
        lockState = next;
        return 0;
    }

    /** Gen2 Kill: the kill password must be nonzero and equal. */
    synchronized int kill(int password) {
        if (password == 0 || password != (banks[0][0] << 16 | banks[0][1])) {
            return BAD_KILL_PASSWORD;
        }
        killed = true;
        return 0;
    }

    /** Whether the lock bits of every field the words touch allow access. */
    private boolean fieldsAllow(int bank, int wordAddress, int count, boolean secured) {
        switch (bank) {
            case 0:
                return (wordAddress >= 2 || fieldAllows(KILL_FIELD, secured))
                        && (wordAddress + count <= 2 || fieldAllows(ACCESS_FIELD, secured));
            case 1:
                return fieldAllows(EPC_FIELD, secured);
            case 2:
                return fieldAllows(TID_FIELD, secured);
            default:
                return fieldAllows(USER_FIELD, secured);
        }
    }

    /** Unlocked, or locked and secured; permalocked and locked never. */
    private boolean fieldAllows(int field, boolean secured) {
        boolean locked = (lockState & 2 << 2 * field) != 0;
        boolean perma = (lockState & 1 << 2 * field) != 0;
        return !locked || (!perma && secured);
    }

    /** StoredCRC: CRC-16/CCITT (poly 0x1021, init 0xFFFF) over PC and EPC, inverted. */
    private void updateCrc() {
        int crc = 0xFFFF;
        for (int i = 1; i < banks[1].length; i++) {
            for (int shift = 8; shift >= 0; shift -= 8) {
                crc ^= (banks[1][i] >> shift & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
                }
            }
        }
        banks[1][0] = ~crc & 0xFFFF;
    }

    private static int[] words(String hex, int maxWords) {
        if (hex.length() % 4 != 0 || hex.length() / 4 > maxWords || !hex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("need at most " + maxWords + " whole words of hex: " + hex);
        }
        int[] words = new int[hex.length() / 4];
        for (int i = 0; i < words.length; i++) {
            words[i] = Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16);
        }
        return words;
    }
}
