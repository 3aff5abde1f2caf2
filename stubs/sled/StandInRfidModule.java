/*
 * Stand-in for the sled's RFID module (a device), not product code. It answers the 0xFF frames
 * that com.zenmelio.SLBthReader and com.norrilin.Reader send (their layouts are described there)
 * from the state it keeps.
 */
package sled;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The sled's RFID module: settings, OEM registers, quick read with timed inventory rounds,
 * bootloader and tag operations on StandInTags. Everything runs on the device thread given to the
 * constructor: the owner calls receive() there, and the inventory rounds are scheduled on it.
 */
public class StandInRfidModule {

    private static final int OK = 0, LEN_ERR = 0x0100, BAD_CMD = 0x0101, BAD_PARAM = 0x0105,
            CRC_ERR = 0x0200, FLASH_ERR = 0x0302, NO_TAG = 0x0400, BAD_FREQUENCY = 0x0500;
    private static final byte[] MT = {0x4D, 0x6F, 0x64, 0x75, 0x6C, 0x65, 0x74, 0x65, 0x63, 0x68};
    private static final byte[] HEARTBEAT = {0x58, 0x54, 0x53, 0x4A, 0, 0};
    private static final int ROUND_MS = 50, ROUNDS_PER_HEARTBEAT = 1000 / ROUND_MS;
    private static final int[] BAUDS = {9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};
    private static final int DEFAULT_HOP_DWELL_MS = ROUND_MS;

    private final ScheduledExecutorService device;
    private volatile Consumer<byte[]> output = frame -> { };
    private byte[] pending = new byte[0];
    private final List<StandInTag> tags = new CopyOnWriteArrayList<>();

    private final Map<Integer, Integer> oemRegisters = new HashMap<>();
    private int readPower, writePower, antennaDwell, region, hopDwell, hopIndex, baud, autoApp;
    private int[] hopTable;
    private final Map<Integer, Integer> readerConfig = new HashMap<>();
    private final Map<Integer, byte[]> protocolConfig = new HashMap<>();

    private volatile QuickRead quickRead;
    private boolean inBootloader;
    private volatile byte[] image = new byte[0];
    private volatile int imageStart;

    private volatile byte[] hardwareVersion = {1, 0, 0, 0}, softwareVersion = {1, 0, 0, 0};
    private volatile int temperature = 25;
    private volatile int transceiverResets;

    public StandInRfidModule(ScheduledExecutorService device) {
        this.device = device;
        resetSettings();
    }

    /** Where each whole reply or stream frame goes. */
    public void setOutput(Consumer<byte[]> out) {
        output = out;
    }

    /** Bytes from the host in any chunking; each complete frame is handled at once. */
    public void receive(byte[] bytes) {
        pending = concat(pending, bytes);
        while (true) {
            int start = 0;
            while (start < pending.length && pending[start] != (byte) 0xFF) {
                start++;
            }
            pending = Arrays.copyOfRange(pending, start, pending.length);
            if (pending.length < 2 || pending.length < (pending[1] & 0xFF) + 5) {
                return;
            }
            byte[] frame = Arrays.copyOf(pending, (pending[1] & 0xFF) + 5);
            pending = Arrays.copyOfRange(pending, frame.length, pending.length);
            handle(frame);
        }
    }

    /** Whether part of a frame is buffered. */
    public boolean isMidFrame() {
        return pending.length > 0;
    }

    public void addTag(StandInTag tag) {
        tags.add(tag);
    }

    /** Version "a.b.c.d", as GetVersion (0x44) reports it. */
    public void setHardwareVersion(String version) {
        hardwareVersion = versionBytes(version);
    }

    public void setSoftwareVersion(String version) {
        softwareVersion = versionBytes(version);
    }

    public void setTemperature(int celsius) {
        temperature = celsius;
    }

    /** The image written through the bootloader since it was last entered. */
    public byte[] getFirmwareImage() {
        return image.clone();
    }

    public int getFirmwareStartAddress() {
        return imageStart;
    }

    /** How many transceiver resets (0x0E) the module has had. */
    public int getTransceiverResets() {
        return transceiverResets;
    }

    private void handle(byte[] frame) {
        int op = frame[2] & 0xFF;
        int crc = crc(frame, 1, frame.length - 3);
        if (crc != ((frame[frame.length - 2] & 0xFF) << 8 | frame[frame.length - 1] & 0xFF)) {
            reply(op, CRC_ERR, new byte[0]);
            return;
        }
        In in = new In(Arrays.copyOfRange(frame, 3, frame.length - 2));
        if (op == 0xAA && !inBootloader) {
            subCommand(in.data);
            return;
        }
        try {
            reply(op, OK, inBootloader ? bootloader(op, in) : appFrame(op, in));
        } catch (Fail f) {
            reply(op, f.status, new byte[0]);
        }
    }

    /** Frames served in the bootloader; the result is the reply data. */
    private byte[] bootloader(int op, In in) {
        switch (op) {
            case 0x09:
                in.end();
                return new byte[0];
            case 0x01: {
                in.u8(); // flag: 0xFF on the last chunk, nothing to do for it
                int address = in.u32();
                byte[] data = in.bytes(4 * in.u8());
                in.end();
                writeImage(address, data);
                return new byte[0];
            }
            case 0x08: {
                long from = (in.u32() & 0xFFFFFFFFL) - (imageStart & 0xFFFFFFFFL);
                long length = 4 * (in.u32() & 0xFFFFFFFFL);
                byte[] sums = in.bytes(4);
                in.end();
                if (from < 0 || from + length > image.length) {
                    throw new Fail(FLASH_ERR);
                }
                byte[] actual = new byte[4];
                for (int i = 0; i < length; i++) {
                    actual[i % 4] += image[(int) from + i];
                }
                if (!Arrays.equals(actual, sums)) {
                    throw new Fail(FLASH_ERR);
                }
                return new byte[0];
            }
            case 0x04:
            case 0x0C:
                in.end();
                inBootloader = false;
                return new byte[0];
            default:
                throw new Fail(BAD_CMD);
        }
    }

    /** Frames of the running application other than 0xAA. */
    private byte[] appFrame(int op, In in) {
        switch (op) {
            case 0x09:
                in.end();
                stopQuickRead();
                inBootloader = true;
                image = new byte[0];
                return new byte[0];
            case 0x04:
            case 0x0C:
                in.end();
                return new byte[0];
            case 0x9B:
                setProtocol(in);
                return new byte[0];
            case 0x6B:
                return protocolValue(protocolParam(in), in);
            case 0x24:
            case 0x25:
            case 0x26:
                tagOperation(op, in);
                return new byte[0];
            case 0x44:
                in.end();
                return concat(hardwareVersion, softwareVersion);
            case 0x46:
                in.end();
                return new byte[] {(byte) temperature};
            case 0x0E:
                in.end();
                stopQuickRead();
                transceiverResets++;
                return new byte[0];
            default:
                throw new Fail(BAD_CMD);
        }
    }

    /** Op 0xAA: MT + sub16 + payload + subsum + 0xBB; every reply starts with MT + sub16. */
    private void subCommand(byte[] d) {
        if (d.length < 14 || !Arrays.equals(d, 0, 10, MT, 0, 10)) {
            reply(0xAA, LEN_ERR, new byte[0]);
            return;
        }
        int sub = (d[10] & 0xFF) << 8 | d[11] & 0xFF;
        byte[] head = Arrays.copyOf(d, 12);
        int sum = 0;
        for (int i = 10; i < d.length - 2; i++) {
            sum += d[i];
        }
        try {
            if ((byte) sum != d[d.length - 2] || d[d.length - 1] != (byte) 0xBB) {
                throw new Fail(LEN_ERR);
            }
            In in = new In(Arrays.copyOfRange(d, 12, d.length - 2));
            byte[] body;
            switch (sub) {
                case 0xAA02:
                    body = oemWrite(in);
                    break;
                case 0xAA03:
                    body = oemRead(in);
                    break;
                case 0xAA40:
                    body = settings(in);
                    break;
                case 0x0004:
                case 0x0006:
                    body = autoAppOrBaud(sub, in);
                    break;
                case 0xAA48:
                    startQuickRead(in);
                    body = new byte[0];
                    break;
                case 0xAA49:
                    in.end();
                    stopQuickRead();
                    body = new byte[0];
                    break;
                default:
                    throw new Fail(BAD_CMD);
            }
            reply(0xAA, OK, concat(head, body));
        } catch (Fail f) {
            reply(0xAA, f.status, head);
        }
    }

    private static boolean knownAddress(int a) {
        return a >= 0x0400 && a <= 0x044D || a == 0x0450 || a >= 0x0500 && a <= 0x0504;
    }

    private byte[] oemWrite(In in) {
        Map<Integer, Integer> records = new HashMap<>();
        do {
            int address = in.u16();
            records.put(address, in.u32());
            if (!knownAddress(address)) {
                throw new Fail(0xAA02);
            }
        } while (in.remaining() > 0);
        oemRegisters.putAll(records);
        return new byte[0];
    }

    private byte[] oemRead(In in) {
        Out out = new Out();
        do {
            int address = in.u16();
            if (!knownAddress(address)) {
                throw new Fail(0xAA03);
            }
            out.u16(address).u32(oemRegisters.getOrDefault(address, 0));
        } while (in.remaining() > 0);
        return out.toByteArray();
    }

    /** Sub-command 0xAA40: code + getset + args; the reply body is code + getset (+ value). */
    private byte[] settings(In in) {
        int code = in.u8();
        int set = in.u8();
        if (set > 1) {
            throw new Fail(BAD_PARAM);
        }
        byte[] args = in.rest();
        boolean defaults = set == 1 && args.length == 1 && args[0] == 0x5A;
        In a = new In(args);
        Out value = new Out();
        switch (code) {
            case 0x91:
                if (set == 0) {
                    a.end();
                    value.u8(7).u8(0x91).u8(0x04).u8(1).u16(readPower).u16(writePower).u16(antennaDwell);
                } else if (defaults) {
                    readPower = writePower = 3000;
                    antennaDwell = 1000;
                } else {
                    setAntennaPower(a);
                }
                break;
            case 0x95:
                if (set == 0 && args.length == 0) {
                    for (int f : hopTable) {
                        value.u32(f);
                    }
                } else if (set == 0) {
                    if (a.u8() != 0x01) {
                        throw new Fail(BAD_PARAM);
                    }
                    a.end();
                    value.u8(0x01).u32(hopDwell);
                } else if (defaults) {
                    hopTable = defaultTable(region);
                    hopIndex = 0;
                    hopDwell = DEFAULT_HOP_DWELL_MS;
                } else {
                    setFrequencies(a);
                }
                break;
            case 0x97:
                if (set == 0) {
                    a.end();
                    value.u8(region);
                } else {
                    int r = a.u8();
                    a.end();
                    r = defaults ? 1 : r;
                    if (bandOf(r) == null) {
                        throw new Fail(BAD_PARAM);
                    }
                    region = r;
                    hopTable = defaultTable(r);
                    hopIndex = 0;
                }
                break;
            case 0x9A:
                if (defaults) {
                    readerConfig.clear();
                    break;
                }
                if (a.u8() != 0x01) {
                    throw new Fail(BAD_PARAM);
                }
                int param = a.u8();
                if (set == 1) {
                    readerConfig.put(param, a.u8());
                    a.end();
                } else {
                    a.end();
                    value.u8(0x01).u8(param).u8(readerConfig.getOrDefault(param, 0));
                }
                break;
            case 0x9B:
                if (defaults) {
                    defaultProtocolConfig();
                } else if (set == 1) {
                    setProtocol(a);
                } else {
                    value.add(protocolValue(protocolParam(a), a));
                }
                break;
            case 0xAA:
                if (set == 0) {
                    throw new Fail(BAD_PARAM);
                }
                a.end();
                resetSettings();
                break;
            case 0xAB: // ready to update: the stand-in's bootloader needs nothing prepared
                if (set == 0) {
                    throw new Fail(BAD_PARAM);
                }
                a.end();
                break;
            default:
                throw new Fail(BAD_CMD);
        }
        return new Out().u8(code).u8(set).add(value.toByteArray()).toByteArray();
    }

    /** [len, 0x91, 0x04, (antenna, read power, write power, dwell)...]; the sled has antenna 1 only. */
    private void setAntennaPower(In a) {
        a.u8(); // length byte: the entries are counted from the payload
        if (a.u8() != 0x91 || a.u8() != 0x04 || a.remaining() == 0 || a.remaining() % 7 != 0) {
            throw new Fail(LEN_ERR);
        }
        int read = readPower, write = writePower, dwell = antennaDwell;
        while (a.remaining() > 0) {
            int antenna = a.u8();
            read = a.u16();
            write = a.u16();
            dwell = a.u16();
            if (antenna != 1 || read < 500 || read > 3000 || write < 500 || write > 3000) {
                throw new Fail(BAD_PARAM);
            }
        }
        readPower = read;
        writePower = write;
        antennaDwell = dwell;
    }

    /** [n*4, 0x95, n x kHz] or [5, 0x95, 0x01, dwell32]. */
    private void setFrequencies(In a) {
        int length = a.u8();
        if (a.u8() != 0x95) {
            throw new Fail(LEN_ERR);
        }
        if (length == 5 && a.remaining() == 5) {
            if (a.u8() != 0x01) {
                throw new Fail(BAD_PARAM);
            }
            hopDwell = a.u32();
            return;
        }
        if (length != a.remaining() || length % 4 != 0) {
            throw new Fail(LEN_ERR);
        }
        int[] band = bandOf(region);
        int[] table = new int[length / 4];
        for (int i = 0; i < table.length; i++) {
            table[i] = a.u32();
            if (table[i] < band[0] || table[i] > band[1]) {
                throw new Fail(BAD_FREQUENCY);
            }
        }
        if (table.length == 0) {
            throw new Fail(BAD_FREQUENCY);
        }
        hopTable = table;
        hopIndex = 0;
    }

    /** Band in kHz of a region code, or null for an unknown code. */
    private static int[] bandOf(int region) {
        switch (region) {
            case 1: return new int[] {902000, 928000};
            case 3: return new int[] {917000, 921000};
            case 4: return new int[] {865000, 867000};
            case 6: return new int[] {920000, 925000};
            case 8: return new int[] {865000, 868000};
            case 0x0A: return new int[] {840000, 845000};
            default: return null;
        }
    }

    private static int[] defaultTable(int region) {
        switch (region) {
            case 3: return steps(917300, 600, 6);
            case 4: return new int[] {865700, 866300, 866900};
            case 6: return steps(920125, 250, 20);
            case 8: return new int[] {865700, 866300, 866900, 867500};
            case 0x0A: return steps(840125, 250, 20);
            default: return steps(902750, 500, 50);
        }
    }

    private static int[] steps(int first, int step, int count) {
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            table[i] = first + step * i;
        }
        return table;
    }

    /** Reads 0x05 + param of a protocol configuration request. */
    private static int protocolParam(In in) {
        if (in.u8() != 0x05) {
            throw new Fail(BAD_PARAM);
        }
        return in.u8();
    }

    /** [0x05, param, raw...]: the raw bytes become the parameter's value. */
    private void setProtocol(In in) {
        int param = protocolParam(in);
        byte[] raw = in.rest();
        if (raw.length == 0) {
            throw new Fail(LEN_ERR);
        }
        protocolConfig.put(param, raw);
    }

    /** [0x05, param, raw...] of a protocol parameter that has a value. */
    private byte[] protocolValue(int param, In in) {
        in.end();
        byte[] raw = protocolConfig.get(param);
        if (raw == null) {
            throw new Fail(BAD_PARAM);
        }
        return new Out().u8(0x05).u8(param).add(raw).toByteArray();
    }

    private void defaultProtocolConfig() {
        protocolConfig.clear();
        protocolConfig.put(0, new byte[] {1});
        protocolConfig.put(1, new byte[] {0, 0});
        protocolConfig.put(2, new byte[] {0x10});
        protocolConfig.put(18, new byte[] {0});
    }

    private void resetSettings() {
        readPower = writePower = 3000;
        antennaDwell = 1000;
        region = 1;
        hopTable = defaultTable(1);
        hopIndex = 0;
        hopDwell = DEFAULT_HOP_DWELL_MS;
        readerConfig.clear();
        defaultProtocolConfig();
        baud = 115200;
        autoApp = 0;
    }

    /** Sub-commands 0x0004 and 0x0006: [getset, (value32)]; reply (sub & 0xFF) + getset (+ value32). */
    private byte[] autoAppOrBaud(int sub, In in) {
        int set = in.u8();
        Out out = new Out().u8(sub).u8(set);
        if (set == 0) {
            in.end();
            return out.u32(sub == 0x0004 ? autoApp : baud).toByteArray();
        }
        if (set != 1) {
            throw new Fail(BAD_PARAM);
        }
        int value = in.u32();
        in.end();
        if (sub == 0x0004) {
            autoApp = value;
        } else if (Arrays.stream(BAUDS).anyMatch(b -> b == value)) {
            baud = value;
        } else {
            throw new Fail(BAD_PARAM);
        }
        return out.toByteArray();
    }

    /** One quick read's request. */
    private static final class QuickRead {
        int metaFlag;
        int accessPassword;
        Filter filter;
        int emdBank = -1, emdAddress, emdCount;
        int round;
        ScheduledFuture<?> rounds;
    }

    /** metaflag16 + option + searchflag16 + [accpwd32] + [filter] + [emd: bank, wordAddr32, wordCount]. */
    private void startQuickRead(In in) {
        QuickRead q = new QuickRead();
        q.metaFlag = in.u16();
        int option = in.u8();
        in.u16(); // search flag: the stop percent, which the stand-in does not use
        if ((option & 0x02) != 0) {
            q.accessPassword = in.u32();
        }
        if ((option & 0x01) != 0) {
            q.filter = Filter.read(in);
        }
        if ((option & 0x04) != 0) {
            q.emdBank = memBank(in.u8());
            q.emdAddress = in.u32();
            q.emdCount = in.u8();
        }
        in.end();
        stopQuickRead();
        quickRead = q;
        // the first round comes a round after this task, which sends the ack
        q.rounds = device.scheduleAtFixedRate(() -> round(q), ROUND_MS, ROUND_MS, TimeUnit.MILLISECONDS);
    }

    private void stopQuickRead() {
        QuickRead q = quickRead;
        if (q != null) {
            q.rounds.cancel(false);
        }
        quickRead = null;
    }

    /** One 50 ms inventory round on the next hop frequency: a frame per answering tag. */
    private void round(QuickRead q) {
        if (quickRead != q) {
            return;
        }
        q.round++;
        int frequency = hopTable[hopIndex];
        hopIndex = (hopIndex + 1) % hopTable.length;
        for (StandInTag tag : tags) {
            if (tag.answers() && (q.filter == null || q.filter.matches(tag))) {
                reply(0xAA, OK, tagFrame(q, tag, frequency));
            }
        }
        if (q.round % ROUNDS_PER_HEARTBEAT == 0) {
            reply(0xAA, OK, HEARTBEAT);
        }
    }

    /** metaflag16 + metadata in flag-bit order + epcLen + PC + EPC + CRC. */
    private byte[] tagFrame(QuickRead q, StandInTag tag, int frequency) {
        int m = q.metaFlag;
        Out out = new Out().u16(m);
        if ((m & 0x01) != 0) {
            out.u8(1);
        }
        if ((m & 0x02) != 0) {
            out.u8(tag.rssi());
        }
        if ((m & 0x04) != 0) {
            out.u8(1);
        }
        if ((m & 0x08) != 0) {
            out.u8(frequency >> 16).u16(frequency);
        }
        if ((m & 0x10) != 0) {
            out.u32(q.round * ROUND_MS);
        }
        if ((m & 0x20) != 0) {
            out.u16(0);
        }
        if ((m & 0x40) != 0) {
            out.u8(0x05);
        }
        if ((m & 0x80) != 0) {
            int[] words = q.emdBank < 0 ? null
                    : tag.read(q.emdBank, q.emdAddress, q.emdCount, tag.secures(q.accessPassword));
            out.u16(words == null ? 0 : 16 * words.length);
            for (int w : words == null ? new int[0] : words) {
                out.u16(w);
            }
        }
        int[] epc = tag.getBankWords(StandInTag.Bank.EPC);
        out.u8(2 * epc.length);
        for (int i = 1; i < epc.length; i++) {
            out.u16(epc[i]);
        }
        return out.u16(epc[0]).toByteArray();
    }

    /** 0x24 write, 0x25 lock, 0x26 kill: timeout16 + filterFlag + fields + [filter]. */
    private void tagOperation(int op, In in) {
        in.u16(); // timeout: a tag in the field answers at once
        int filterFlag = in.u8();
        if (filterFlag > 1) {
            throw new Fail(BAD_PARAM);
        }
        int password = in.u32();
        int bank = 0, address = 0, mask = 0, action = 0;
        int[] words = null;
        if (op == 0x24) {
            bank = memBank(in.u8());
            address = in.u32();
            words = new int[in.u8()];
            for (int i = 0; i < words.length; i++) {
                words[i] = in.u16();
            }
        } else if (op == 0x25) {
            mask = in.u16();
            action = in.u16();
        }
        Filter filter = filterFlag == 1 ? Filter.read(in) : null;
        in.end();
        StandInTag tag = tags.stream().filter(t -> t.answers() && (filter == null || filter.matches(t)))
                .findFirst().orElseThrow(() -> new Fail(NO_TAG));
        int status = op == 0x24 ? tag.write(bank, address, words, tag.secures(password))
                : op == 0x25 ? tag.lock(mask, action, tag.secures(password))
                : tag.kill(password);
        if (status != OK) {
            throw new Fail(status);
        }
    }

    private static int memBank(int bank) {
        if (bank > 3) {
            throw new Fail(BAD_PARAM);
        }
        return bank;
    }

    /** A Gen2 select: bank + bitPointer32 + bitLength + ceil(bitLength/8) bytes; 0 bits match all. */
    private record Filter(int bank, int bitPointer, int bitLength, byte[] data) {
        static Filter read(In in) {
            int bank = memBank(in.u8());
            int pointer = in.u32();
            int length = in.u8();
            return new Filter(bank, pointer, length, in.bytes((length + 7) / 8));
        }

        boolean matches(StandInTag tag) {
            return tag.matches(bank, bitPointer, bitLength, data);
        }
    }

    /** Puts data into the image at address; gaps between writes read as erased flash (0xFF). */
    private void writeImage(int address, byte[] data) {
        long at = address & 0xFFFFFFFFL, old = image.length == 0 ? at : imageStart & 0xFFFFFFFFL;
        long start = Math.min(old, at), end = Math.max(old + image.length, at + data.length);
        byte[] next = new byte[(int) (end - start)];
        Arrays.fill(next, (byte) 0xFF);
        System.arraycopy(image, 0, next, (int) (old - start), image.length);
        System.arraycopy(data, 0, next, (int) (at - start), data.length);
        imageStart = (int) start;
        image = next;
    }

    /** FF len op status16 data crc16, crc over len, op, status and data. */
    private void reply(int op, int status, byte[] data) {
        if (data.length > 255) {
            reply(op, LEN_ERR, new byte[0]);
            return;
        }
        byte[] frame = new Out().u8(0xFF).u8(data.length).u8(op).u16(status).add(data).u16(0).toByteArray();
        int crc = crc(frame, 1, frame.length - 3);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        output.accept(frame);
    }

    private static final int[] CRC_TABLE = {0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
        0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef};

    /** The frame CRC exactly as SLBthReader.calcCrc computes it. */
    private static int crc(byte[] message, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc = ((crc << 4) | (message[i] >> 4 & 0xF)) ^ CRC_TABLE[crc >> 12];
            crc &= 0xFFFF;
            crc = ((crc << 4) | (message[i] & 0xF)) ^ CRC_TABLE[crc >> 12];
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static byte[] versionBytes(String version) {
        String[] parts = version.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("version a.b.c.d: " + version);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** A failed request: the reply carries this status. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    /** Big-endian reader over a request's data; running short is LEN_ERR. */
    private static final class In {
        final byte[] data;
        int pos;

        In(byte[] data) {
            this.data = data;
        }

        int remaining() {
            return data.length - pos;
        }

        byte[] bytes(int n) {
            if (n > remaining()) {
                throw new Fail(LEN_ERR);
            }
            pos += n;
            return Arrays.copyOfRange(data, pos - n, pos);
        }

        byte[] rest() {
            return bytes(remaining());
        }

        int u8() {
            return bytes(1)[0] & 0xFF;
        }

        int u16() {
            return u8() << 8 | u8();
        }

        int u32() {
            return u16() << 16 | u16();
        }

        void end() {
            if (remaining() != 0) {
                throw new Fail(LEN_ERR);
            }
        }
    }

    /** Big-endian writer for reply data. */
    private static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out u32(int v) {
            return u16(v >>> 16).u16(v);
        }

        Out add(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }
    }
}
