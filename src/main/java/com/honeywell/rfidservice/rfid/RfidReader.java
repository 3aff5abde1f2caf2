/*
 * Adapts a library RFID reader object to the app's own types for inventory, tag memory access,
 * locking, killing and reader settings. Every parameter get or set goes through getParam/setParam,
 * which turn library ReaderExceptions into RfidReaderException. Inventory paths track empty reads
 * and reads with no tag data, and post a transceiver reset to a private HandlerThread when too
 * little data comes back. Region and hop-table changes are also saved as a bitmask written to
 * flash over the Bluetooth link. Carrier-test frames get their fields and checksums filled in
 * place before being written to a Bluetooth characteristic.
 */
package com.honeywell.rfidservice.rfid;

import android.os.Handler;
import android.os.HandlerThread;

import com.miderix.api.cls.Comm_Bluetooth;
import com.honeywell.HoneyCMDHelper;
import com.honeywell.rfidservice.Common;
import com.honeywell.rfidservice.rfid.Gen2.LockBank;
import com.honeywell.rfidservice.rfid.Gen2.LockType;
import com.honeywell.rfidservice.rfid.Gen2.Session;
import com.honeywell.rfidservice.utils.Log;
import com.norrilin.AntPower;
import com.norrilin.DataListener;
import com.norrilin.Functional;
import com.norrilin.Gen2.Gen2LockAction;
import com.norrilin.Gen2.Gen2Password;
import com.norrilin.Gen2.Gen2TagFilter;
import com.norrilin.Gen2.MemBankE;
import com.norrilin.Gen2.ReadData;
import com.norrilin.Gen2.SessionE;
import com.norrilin.ParamNames;
import com.norrilin.Reader;
import com.norrilin.ReaderException;
import com.norrilin.Region.RegionE;
import com.norrilin.SimpleReadPlan;
import com.norrilin.TagOp;
import com.norrilin.TagProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single library reader at a time; available() reports whether one is present, and the
 * other operations expect it to be set.
 */
public class RfidReader {
    private static final String TAG = "RfidReader";
    private static final String DEFAULT_ACCESS_PWD = "00000000";
    private static final int CMD_TRY_MAX_COUNT = 2;

    /**
     * volatile because the reset runnable reads it on mHandlerThread while callers and release()
     * use it on their own threads.
     */
    private volatile Reader mSilionReader;
    /**
     * Target of tag data; the library listener forwards to whatever this holds when data arrives,
     * so it can be swapped without re-registering.
     */
    private OnTagReadListener mTagReadListener;
    /**
     * Created once by the first setOnTagReadListener call and reused, so it stays registered with
     * the current reader and is re-added to any reader passed to setSilionReader.
     */
    private DataListener mSilionListener;

    /**
     * Runs only the posted transceiver resets, off the caller's thread.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Number of back-to-back synchronous reads that returned an empty array; reset to 0 by any
     * read with tags and after each reset it triggers.
     */
    private int mDataValidCheckCount = 0;
    /**
     * Start time of the running async inventory; 0 before any start, positive while no tag has
     * arrived, -1 once the listener has delivered data.
     */
    private long mDataValidCheckTime = 0;

    // Time of the last flash write; writes closer than 50 ms apart are skipped.
    private long mPrevWriteTime;

    /**
     * The thread is started before its Looper is taken, because getLooper() waits for a started
     * thread to create one.
     */
    public RfidReader() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Quits the reset thread and drops the reader and app listener; after this available() returns
     * false.
     */
    public void release() {
        mHandlerThread.quit();
        mHandler.removeCallbacks(null);
        mSilionReader = null;
        mTagReadListener = null;
    }

    /**
     * Setting null leaves mSilionListener untouched, so a later non-null reader still gets it.
     */
    private void setSilionReader(Reader r) {
        mSilionReader = r;
        // A reader rebuilt after a reconnect gets the listener that the app set on the old one.
        if (r != null && mSilionListener != null) {
            r.addDataListener(mSilionListener);
        }
    }

    public boolean available() {
        return mSilionReader != null;
    }

    /**
     * Installs the plan, runs one blocking read and converts the result; failures come back as an
     * empty array rather than an exception.
     */
    private TagReadData[] syncRead(SimpleReadPlan srp, int timeOut) {
        setReadPlan(srp);
        try {
            // The antenna port check is switched off before each read; a failed paramSet falls
            // into the same catch and returns no tags.
            mSilionReader.paramSet(ParamNames.Reader_Antenna_CheckPort, false);
            com.norrilin.TagReadData[] trds = mSilionReader.Read(timeOut);
            if (trds == null) {
                Log.e(TAG, "=== com.norrilin.Reader.Read() return null! ===");
                return new TagReadData[0];
            }
            // Reset the transceiver after 5 consecutive reads without data.
            mDataValidCheckCount = trds.length > 0 ? 0 : mDataValidCheckCount + 1;
            // Example: five reads in a row with 0 tags trigger the reset on the fifth; a read with
            // 2 tags in between sets the count back to 0. A null result returns before the counter
            // and leaves it unchanged.
            if (mDataValidCheckCount >= 5) {
                mDataValidCheckCount = 0;
                resetRfTransceiver();
            }
            return convertTagReadDatas(trds);
        } catch (ReaderException e) {
            e.printStackTrace();
            return new TagReadData[0];
        }
    }

    /**
     * Reads without extra memory data: the null plan from TagAdditionData.NONE makes setReadPlan
     * use its antenna-1 default.
     */
    public TagReadData[] syncRead(int timeOut) {
        return syncRead(TagAdditionData.NONE, timeOut);
    }

    /**
     * The plan built here reads the chosen bank alongside each tag; see makeReadPlan for the words
     * read per bank.
     */
    public TagReadData[] syncRead(TagAdditionData additionDataType, int timeOut) {
        SimpleReadPlan srp = makeReadPlan(additionDataType);
        return syncRead(srp, timeOut);
    }

    /**
     * Records the start time before starting so stopRead can tell whether any tag arrived; returns
     * true only when the library returns 0.
     */
    private boolean read(SimpleReadPlan srp, TagReadOption option) {
        setReadPlan(srp);
        mDataValidCheckTime = System.currentTimeMillis();
        return mSilionReader.AsyncStartReading(option.getSilionOption()) == 0;
    }

    public boolean read(TagReadOption option) {
        return read(TagAdditionData.NONE, option);
    }

    public boolean read(TagAdditionData additionDataType, TagReadOption option) {
        SimpleReadPlan srp = makeReadPlan(additionDataType);
        return read(srp, option);
    }

    /**
     * Stops the async inventory and, if it ran over 1500 ms without the listener receiving a tag,
     * posts a transceiver reset.
     */
    public boolean stopRead() {
        int ret = mSilionReader.AsyncStopReading();
        // A value of -1 (data received) or 0 (never started) skips the check. Example: started at
        // t, no tags, stopped at t+2000 ms, so 2000 > 1500 and the reset is posted.
        if (mDataValidCheckTime > 0) {
            if ((System.currentTimeMillis() - mDataValidCheckTime) > 1500) {
                resetRfTransceiver();
            }
        }
        return ret == 0;
    }

    /**
     * Only the first call builds and registers the library listener, on the reader current at that
     * time; later calls just change the forwarding target.
     */
    public void setOnTagReadListener(OnTagReadListener l) {
        mTagReadListener = l;

        if (mSilionListener == null) {
            mSilionListener = new DataListener() {
                @Override
                public void ReadData(com.norrilin.TagReadData[] trds) {
                    if (trds == null) {
                        Log.e(TAG, "=== com.norrilin.DataListener return null! ===");
                        return;
                    }

                    // Empty batches and batches with no app listener are dropped without
                    // conversion and leave the no-data timer running.
                    if (trds.length > 0) {
                        if (mTagReadListener != null) {
                            mTagReadListener.onTagRead(convertTagReadDatas(trds));

                            // After receive tag read data, set this data invalid.
                            if (mDataValidCheckTime > 0) {
                                mDataValidCheckTime = -1;
                            }
                        }
                    }
                }
            };
            mSilionReader.addDataListener(mSilionListener);
        }
    }

    /**
     * Clears the current listener whatever l is; the library listener stays registered and drops
     * data while none is set.
     */
    public void removeOnTagReadListener(OnTagReadListener l) {
        mTagReadListener = null;
    }

    /**
     * Wraps each library record one to one, keeping order and length; an empty input gives an
     * empty array.
     */
    private TagReadData[] convertTagReadDatas(com.norrilin.TagReadData[] trds) {
        TagReadData[] d = new TagReadData[trds.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = new TagReadData(trds[i]);
        }
        return d;
    }

    /**
     * A failed paramSet is only logged, so the read that follows runs with whatever plan the
     * reader already had.
     */
    private void setReadPlan(SimpleReadPlan srp) {
        if (srp == null) {
            int[] ants = new int[1];
            ants[0] = 1;
            srp = new SimpleReadPlan(ants); // single antenna reading, no
                                            // additional data.
        }
        try {
            mSilionReader.paramSet(ParamNames.Reader_Read_Plan, srp);
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the requested extra data to a bank, start word and count; NONE and any other value give
     * a null plan, which setReadPlan replaces with its antenna-1 default.
     */
    private SimpleReadPlan makeReadPlan(TagAdditionData dataType) {
        Log.d(TAG, "makeReadPlan()    dataType = " + dataType);
        int[] ants = new int[1];
        ants[0] = 1;
        MemBankE mb = null;
        byte length = 0;
        int wordAddress = 0;
        // RESERVED reads 2 from word 2, EPC 6 from word 2, TID 6 from word 0 and USER 32 from word
        // 0, all on antenna 1 with the Gen2 protocol.
        switch (dataType) {
            case RESERVED_BANK:
                mb = MemBankE.RESERVED;
                wordAddress = 2;
                length = 2;
                break;
            case EPC_BANK:
                mb = MemBankE.EPC;
                wordAddress = 2;
                length = 6;
                break;
            case TID_BANK:
            	mb = MemBankE.TID;
                wordAddress = 0;
                length = 6;
                break;
            case USER_BANK:
                mb = MemBankE.USER;
                wordAddress = 0;
                length = 32;
                break;
            default:
                break;
        }

        SimpleReadPlan srp = null;
        if (mb != null) {
            TagOp to = new ReadData(mb, wordAddress, length);
            if (to != null) {
                srp = new SimpleReadPlan(ants, TagProtocol.TagProtocolE.Gen2, null, to, 10);
            }

        }
        return srp;
    }

    /**
     * The cast relies on the library returning an int[] for this parameter.
     */
    public int[] getFreqHopTable() throws RfidReaderException {
        return (int[]) getParam(ParamNames.Reader_Region_HopTable);
    }

    /**
     * Returns the region's full table from FreqHopTable without asking the reader.
     */
    public int[] getEntireFreqHopTable(Region r) {
        return FreqHopTable.get(r);
    }

    /**
     * Applies the list to the reader first; the flash save runs only if that succeeds, since a
     * thrown RfidReaderException skips it.
     */
    public void setFreqHopTable(List<Integer> l) throws RfidReaderException {
        doSetFreqHopTable(l);
        writeFreqsToFlash(l);
    }

    /**
     * Unboxes the list into an int[] in the same order; a null element would fail while unboxing.
     */
    private void doSetFreqHopTable(List<Integer> l) throws RfidReaderException {
        Log.d(TAG, "setFreqHopTable()    list size = " + l.size());
        int[] arr = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            arr[i] = l.get(i);
        }
        setParam(ParamNames.Reader_Region_HopTable, arr);
    }

    /**
     * Saves region and selected frequencies as a bitmask so they can be restored from the device's
     * flash.
     */
    private void writeFreqsToFlash(List<Integer> l) {
        Log.d(TAG, "======== writeFreqsToFlash() ========");
        long cur = System.currentTimeMillis();
        // mPrevWriteTime starts at 0, so the first call always writes; a setFreqHopTable call
        // within 50 ms after setRegion updates the reader but does not reach flash.
        if ((cur - mPrevWriteTime) < 50) {
            return;
        }
        mPrevWriteTime = cur;

        // Rounds the bit count up to whole bytes. Example: 50 available frequencies give 6 full
        // bytes plus 2 bits, so 7 bytes, plus 1 leading byte for the region.
        int byteNumber = FreqHopTable.ALL_AVAILABLE.length / 8;
        byteNumber = (FreqHopTable.ALL_AVAILABLE.length % 8 == 0) ? byteNumber : (byteNumber + 1);
        byte[] data = new byte[byteNumber + 1];
        data[0] = (byte) Common.regionId;
        // Bit i stands for ALL_AVAILABLE[i]; a list frequency not in ALL_AVAILABLE sets no bit,
        // and duplicates set the same bit again.
        for (int i = 0; i < FreqHopTable.ALL_AVAILABLE.length; i++) {
            boolean has = false;
            int checkFreq = FreqHopTable.ALL_AVAILABLE[i];
            for (int setFreq : l) {
                if (setFreq == checkFreq) {
                    has = true;
                    break;
                }
            }

            // Byte 0 holds the region, so bits start at byte 1. Example: i = 10 gives idx 2 and
            // offset 2, so data[2] gets bit 0x04.
            int idx = 1 + i / 8;
            int byteOffset = i % 8;
            if (has) {
                Log.d(TAG, "Found freq: " + checkFreq + "    array idx : " + idx + "    byte offset : " + byteOffset);
                data[idx] = (byte) (data[idx] | (1 << (byteOffset)));
            }
        }
        // Assumes the reader's link is a Comm_Bluetooth; the cast fails for any other
        // communication type.
        Comm_Bluetooth comm = (Comm_Bluetooth) mSilionReader.getCommunication();
        comm.wirteFlash(data);
        Log.hexViewer(TAG, data);
    }

    /**
     * Reads the per-port power list from the reader and converts it to the app's AntennaPower
     * objects.
     */
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        AntPower[] aps = (AntPower[]) getParam(ParamNames.Reader_Perma_Radio_PortPowerList);
        return AntennaPower.toHonAntPowerArray(aps);
    }

    /**
     * An empty converted array sends nothing, so the reader keeps its current powers.
     */
    public void setAntennaPower(AntennaPower[] aps) throws RfidReaderException {
        AntPower[] arr = AntennaPower.toSilionAntPowerArray(aps);
        if (arr.length > 0) {
            setParam(ParamNames.Reader_Perma_Radio_PortPowerList, arr);
        }
    }

    /**
     * Returns the region cached in Common.regionId when it maps to the
     * reader's current silion region, otherwise the region derived from the
     * silion region.
     */
    public Region getRegion() throws RfidReaderException {
        // The reader's region is read first, so a failing read throws before the cache is
        // consulted.
        RegionE sr = (RegionE) getParam(ParamNames.Reader_Region_Id);
        // -1 and indices past the end of Region.values() skip the cache and use the mapping from
        // the reader's value.
        if (Common.regionId != -1) {
            if (Common.regionId < Region.values().length) {
                Region r = Region.values()[Common.regionId];
                if (r.getSilionRegion() == sr) {
                    return r;
                }
            }
        }

        return Region.getHonRegion(sr);
    }

    /**
     * Changes only the reader; setRegion adds the cached index, hop table and flash save.
     */
    private void doSetRegion(Region r) throws RfidReaderException {
        Log.d(TAG, "doSetRegion(" + r + ")");
        setParam(ParamNames.Reader_Region_Id, r.getSilionRegion());
    }

    /**
     * Order matters: the reader region is set before the cache, so a failed set leaves
     * Common.regionId unchanged and nothing is written.
     */
    public void setRegion(Region r) throws RfidReaderException {
        Log.d(TAG, "setRegion(" + r + ")");
        doSetRegion(r);
        // Cached so getRegion can return this exact Region while the reader's region still matches
        // it.
        Common.regionId = Region.getIndex(r);

        int[] arr = getEntireFreqHopTable(r);
        List<Integer> l = new ArrayList<Integer>();
        for (int freq : arr) {
            l.add(Integer.valueOf(freq));
        }
        // For NA, Europe and China the full table is not pushed to the reader, but the flash
        // bitmask below is still written with every frequency of the region.
        if (r != Region.NA && r != Region.Europe && r != Region.China) {
            doSetFreqHopTable(l);
        }
        writeFreqsToFlash(l);
    }

    /**
     * Looks the Region up by name and applies it through setRegion.
     */
    public void setRegion(String name) throws RfidReaderException {
        Region r = Region.get(name);
        setRegion(r);
    }

    public String getHardwareVersion() throws RfidReaderException {
        return (String) getParam(ParamNames.Reader_Version_Hardware);
    }

    public String getSoftwareVersion() throws RfidReaderException {
        return (String) getParam(ParamNames.Reader_Version_Software);
    }

    /**
     * The Integer from the reader is unboxed and widened to float, so the result is always a whole
     * number.
     */
    public float getTemperature() throws RfidReaderException {
        return (Integer) getParam(ParamNames.Reader_Radio_Temperature);
    }

    /**
     * Sets the Gen2 access password used by the following tag operation; null means the default of
     * eight zero digits.
     */
    private void setPassword(String password) throws RfidReaderException {
        try {
            if (password == null) {
                password = DEFAULT_ACCESS_PWD;
            }
            Gen2Password g2pw = new Gen2Password(password);
            setParam(ParamNames.Reader_Gen2_AccessPassword, g2pw);
        } catch (ReaderException e) {
            throw new RfidReaderException(e.GetMessage());
        }
    }

    /**
     * @param bank
     *            0: reserved 1: EPC 2: TID 3: USER
     */
    public String readTagData(String epc, int bank, int startAddr, int blockNumber, String password)
            throws RfidReaderException {
        // single antenna
        setOperatingAntenna(1);
        setPassword(password);
        Gen2TagFilter filter = getFilter(epc);

        // CMD_TRY_MAX_COUNT counts total attempts: with 2, a first failure retries once and a
        // second failure throws with that attempt's message.
        int tryCount = CMD_TRY_MAX_COUNT;
        short[] data = null;
        while (true) {
            try {
                // bank indexes MemBankE.values() directly, so a value outside its range throws
                // ArrayIndexOutOfBoundsException rather than RfidReaderException.
                data = mSilionReader
                        .ReadTagMemWords(filter, MemBankE.values()[bank], startAddr, blockNumber);
                break;
            } catch (ReaderException e) {
                tryCount--;
                if (tryCount < 1) {
                    throw new RfidReaderException(e.GetMessage());
                }
            }
        }
        // The words read are turned into a hex string by the library helper.
        return Functional.shorts_HexStr(data);
    }

    /**
     * @param bank
     *            0: reserved 1: EPC 2: TID 3: USER
     * @param data
     *            hex string of whole 16-bit words, without a "0x" prefix
     */
    public void writeTagData(String epc, int bank, int startAddr, String password, String data)
            throws RfidReaderException {
        // Same antenna, password and filter setup as readTagData so the write targets only the tag
        // whose EPC matches.
        setOperatingAntenna(1);
        setPassword(password);
        Gen2TagFilter filter = getFilter(epc);

        // Two attempts in total, as in readTagData; the data string is parsed again on each
        // attempt and a bad one throws RfidReaderException outside the retry.
        int tryCount = CMD_TRY_MAX_COUNT;
        while (true) {
            try {
                mSilionReader.WriteTagMemWords(filter, MemBankE.values()[bank], startAddr,
                        hexStrToShorts(data));
                break;
            } catch (ReaderException e) {
                tryCount--;
                if (tryCount < 1) {
                    throw new RfidReaderException(e.GetMessage());
                }
            }
        }
    }

    /**
     * Sets the antenna used by single-tag operations; every caller here passes 1.
     */
    private void setOperatingAntenna(int id) throws RfidReaderException {
        setParam(ParamNames.Reader_Tagop_Antenna, id);
    }

    /**
     * Matches tags whose EPC bank, from bit 32 onward, starts with the given bytes.
     */
    private Gen2TagFilter getFilter(String epc) throws RfidReaderException {
        byte[] filterData = hexStrToBytes(epc);
        // Bit 32 skips the first two 16-bit words of the EPC bank. Example: epc "E2001234" gives 4
        // bytes, so the filter compares 32 bits from bit 32.
        return new Gen2TagFilter(MemBankE.EPC, 32, filterData, filterData.length * 8);
    }

    /**
     * An empty string gives an empty array; a non-hex character throws RfidReaderException.
     */
    private static byte[] hexStrToBytes(String hexStr) throws RfidReaderException {
        // An odd length is padded with a trailing zero digit. Example: "ABC" becomes "ABC0" and
        // gives {0xAB, 0xC0}.
        if (hexStr.length() % 2 != 0) {
            hexStr = hexStr + "0";
        }
        byte[] bs = new byte[hexStr.length() / 2];
        try {
            for (int i = 0; i < bs.length; i++) {
                bs[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (Exception e) {
            throw new RfidReaderException("Hex string format error!");
        }
        return bs;
    }

    /**
     * Parses pairs of digits into bytes, then packs pairs of bytes into 16-bit words.
     */
    private static short[] hexStrToShorts(String hexStr) throws RfidReaderException {
        // Integer division means a final odd digit is not parsed. Example: "ABCDE" gives 2 bytes
        // from "ABCD".
        byte[] bs = new byte[hexStr.length() / 2];
        try {
            for (int i = 0; i < bs.length; i++) {
                bs[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (Exception e) {
            throw new RfidReaderException("Hex string format error!");
        }
        return bytesToShorts(bs);
    }

    /**
     * Rejects an odd byte count, so "123456" (3 bytes) throws while "1234ABCD" gives two words.
     */
    private static short[] bytesToShorts(byte[] bytes) throws RfidReaderException {
        if (0 != (bytes.length % 2)) {
            throw new RfidReaderException("Hex string format error!");
        }
        short[] words = new short[bytes.length / 2];
        for (short i = 0; i < words.length; i++) {
            // Big-endian: the first byte is the high half. The & 0xFF masks stop sign extension,
            // so 0xAB, 0xCD give 0xABCD rather than a value with its high bits forced on.
            words[i] = (short) (bytes[2 * i] & 0xFF);
            words[i] <<= 8;
            words[i] |= (bytes[2 * i + 1] & 0xFF);
        }
        return words;
    }

    /**
     * Reads the Gen2 session from the reader and maps it to the app's Session.
     */
    public Session getSession() throws RfidReaderException {
        SessionE s = (SessionE) getParam(ParamNames.Reader_Gen2_Session);
        return Session.getHonSession(s);
    }

    /**
     * Maps the app session to the library value before setting it.
     */
    public void setSession(Session s) throws RfidReaderException {
        setParam(ParamNames.Reader_Gen2_Session, Session.getSilionSession(s));
    }

    /**
     * Sets antenna 1 and the access password, then picks one of fifteen library lock actions from
     * bank and type.
     */
    public void lockTag(String epc, LockBank bank, LockType type, String password)
            throws RfidReaderException {
        Log.d(TAG, "lockTag()    epc=" + epc + "    bank=" + bank + "    type=" + type);
        setOperatingAntenna(1);
        setPassword(password);
        Gen2TagFilter filter = getFilter(epc);
        // Stays null for a bank or type not covered by the chain below, and is then passed as-is
        // to LockTag.
        Gen2LockAction g2la = null;
        if (bank == LockBank.ACCESS_PASSWORD) {
            if (type == LockType.UNLOCK) {
                // unlock
                g2la = new Gen2LockAction(Gen2LockAction.ACCESS_UNLOCK);
            } else if (type == LockType.TEMPORARY_LOCK) {
                // temporary lock
                g2la = new Gen2LockAction(Gen2LockAction.ACCESS_LOCK);
            } else if (type == LockType.PERMANENT_LOCK) {
                // permanent lock
                g2la = new Gen2LockAction(Gen2LockAction.ACCESS_PERMALOCK);
            }
        } else if (bank == LockBank.KILL_PASSWORD) {
            if (type == LockType.UNLOCK) {
                // unlock
                g2la = new Gen2LockAction(Gen2LockAction.KILL_UNLOCK);
            } else if (type == LockType.TEMPORARY_LOCK) {
                // temporary lock
                g2la = new Gen2LockAction(Gen2LockAction.KILL_LOCK);
            } else if (type == LockType.PERMANENT_LOCK) {
                // permanent lock
                g2la = new Gen2LockAction(Gen2LockAction.KILL_PERMALOCK);
            }
        } else if (bank == LockBank.EPC) {
            if (type == LockType.UNLOCK) {
                // unlock
                g2la = new Gen2LockAction(Gen2LockAction.EPC_UNLOCK);
            } else if (type == LockType.TEMPORARY_LOCK) {
                // temporary lock
                g2la = new Gen2LockAction(Gen2LockAction.EPC_LOCK);
            } else if (type == LockType.PERMANENT_LOCK) {
                // permanent lock
                g2la = new Gen2LockAction(Gen2LockAction.EPC_PERMALOCK);
            }
        } else if (bank == LockBank.TID) {
            if (type == LockType.UNLOCK) {
                // unlock
                g2la = new Gen2LockAction(Gen2LockAction.TID_UNLOCK);
            } else if (type == LockType.TEMPORARY_LOCK) {
                // temporary lock
                g2la = new Gen2LockAction(Gen2LockAction.TID_LOCK);
            } else if (type == LockType.PERMANENT_LOCK) {
                // permanent lock
                g2la = new Gen2LockAction(Gen2LockAction.TID_PERMALOCK);
            }
        } else if (bank == LockBank.USER) {
            if (type == LockType.UNLOCK) {
                // unlock
                g2la = new Gen2LockAction(Gen2LockAction.USER_UNLOCK);
            } else if (type == LockType.TEMPORARY_LOCK) {
                // temporary lock
                g2la = new Gen2LockAction(Gen2LockAction.USER_LOCK);
            } else if (type == LockType.PERMANENT_LOCK) {
                // permanent lock
                g2la = new Gen2LockAction(Gen2LockAction.USER_PERMALOCK);
            }
        }

        // Two attempts in total, as in readTagData, before the last library message is rethrown.
        int tryCount = CMD_TRY_MAX_COUNT;
        while (true) {
            try {
                mSilionReader.LockTag(filter, g2la);
                break;
            } catch (ReaderException e) {
                tryCount--;
                if (tryCount < 1) {
                    throw new RfidReaderException(e.GetMessage());
                }
            }
        }
    }

    /**
     * @param password
     *            kill password as a hex string of at least 4 bytes
     */
    public void killTag(String epc, String password) throws RfidReaderException {
        // Unlike the other tag operations, no access password is set; the kill password is passed
        // as an int instead.
        setOperatingAntenna(1);
        Gen2TagFilter filter = getFilter(epc);
        int tryCount = CMD_TRY_MAX_COUNT;
        int pwdInt = 0;
        // Parsed outside the retry loop, so a malformed password fails once without reaching the
        // reader.
        byte[] kbd = hexStrToBytes(password);
        // Big-endian from the first four bytes; any more bytes are ignored. Example: "12345678"
        // gives 0x12345678.
        pwdInt = (kbd[0] & 0xff) << 24 | (kbd[1] & 0xff) << 16 | (kbd[2] & 0xff) << 8
                | (kbd[3] & 0xff);
        while (true) {
            try {
                mSilionReader.KillTag(filter, pwdInt);
                break;
            } catch (ReaderException e) {
                tryCount--;
                if (tryCount < 1) {
                    throw new RfidReaderException(e.GetMessage());
                }
            }
        }
    }

    /**
     * The Integer from the reader is unboxed to the profile id.
     */
    public int getProfile() throws RfidReaderException {
        return (Integer) getParam(ParamNames.Reader_Perma_WorkProfile);
    }

    /**
     * The id is sent unchanged; its range is up to the reader.
     */
    public void setProfile(int profileId) throws RfidReaderException {
        setParam(ParamNames.Reader_Perma_WorkProfile, profileId);
    }

    /**
     * Shared by every getter; the caller casts the returned Object to the type expected for that
     * key.
     */
    private Object getParam(String key) throws RfidReaderException {
        try {
            return mSilionReader.paramGet(key);
        } catch (ReaderException e) {
            throw new RfidReaderException(e.GetMessage());
        }
    }

    /**
     * Shared by every setter; a library failure becomes RfidReaderException carrying the library's
     * message.
     */
    private void setParam(String key, Object value) throws RfidReaderException {
        try {
            mSilionReader.paramSet(key, value);
        } catch (ReaderException e) {
            throw new RfidReaderException(e.GetMessage());
        }
    }

    /**
     * Posts the reset instead of running it, so syncRead, stopRead and the data callback return
     * without waiting for it.
     */
    private void resetRfTransceiver() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The reader may have been cleared by release() between post and run, so a null
                // reader skips the reset.
                if (mSilionReader != null) {
                    Log.i(TAG, "Long time inventory without data received, try to reset transceiver.");
                    mSilionReader.resetRfTransceiver();
                }
            }
        });
    }

    /**
     * Frame for the power command; startCarrierTest overwrites bytes 0x16 to 0x1B on each call and
     * keeps the rest.
     */
    private byte[] bSetCarrierPower = new byte[] { (byte) 0xFF, 0x17, (byte) 0xAA, 0x4D, 0x6F, 0x64, 0x75, 0x6C,
            0x65, 0x74, 0x65, 0x63, 0x68, (byte) 0xAA, 0x04, 0x0C, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x05,
            (byte) 0xDC, (byte) 0x9C, (byte) 0xBB, 0x3F, (byte) 0xE4 };

    /**
     * Frame for the frequency command; bytes 0x14 to 0x17 and 0x19 to 0x1A are overwritten per
     * call.
     */
    private byte[] bSetCarrierFreq = new byte[] { (byte) 0xFF, 0x16, (byte) 0xAA, 0x4D, 0x6F, 0x64, 0x75, 0x6C,
            0x65, 0x74, 0x65, 0x63, 0x68, (byte) 0xAA, 0x27, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0D, (byte) 0xF9,
            (byte) 0x26, (byte) 0xFD, (byte) 0xBB, (byte) 0xEA, (byte) 0x95 };

    /**
     * Sent unchanged after the two setup frames.
     */
    private byte[] bStartCarrierTest = new byte[] { (byte) 0xFF, 0x0F, (byte) 0xAA, 0x4D, 0x6F, 0x64, 0x75, 0x6C,
            0x65, 0x74, 0x65, 0x63, 0x68, (byte) 0xAA, 0x31, 0x01, (byte) 0xDC, (byte) 0xBB, 0x26, (byte) 0x89 };

    /**
     * Never modified, so it can be static and final, unlike the three frames above that are
     * patched per call.
     */
    private static final byte[] bStopCarrierTest = new byte[] { (byte) 0xFF, 0x0F, (byte) 0xAA, 0x4D, 0x6F, 0x64,
            0x75, 0x6C, 0x65, 0x74, 0x65, 0x63, 0x68, (byte) 0xAA, 0x31, 0x00, (byte) 0xDB, (byte) 0xBB, 0x31, (byte) 0xA8 };

    /**
     * Fills the power and frequency frames, then writes power, frequency and start in that order
     * on one characteristic.
     */
    private void startCarrierTest(int pwr, int freq) {
        // Power goes big-endian into two bytes; bits above 16 are dropped. Example: 3000 = 0x0BB8
        // gives 0x0B at 0x16 and 0xB8 at 0x17.
        bSetCarrierPower[0x16] = (byte) ((pwr >> 8) & 0xFF);
        bSetCarrierPower[0x17] = (byte) (pwr & 0xFF);
        // The byte sum covers 0x0D to 0x17 and lands at 0x18, which the 16-bit checksum then
        // covers from byte 1 through 0x19; it goes to 0x1A and 0x1B.
        byte subcrc = calSubCrc(bSetCarrierPower, 0x0D, 0x18);
        bSetCarrierPower[0x18] = subcrc;
        int crc = calcCrc(bSetCarrierPower, 1, 0x19);
        bSetCarrierPower[0x1A] = (byte) ((crc >> 8) & 0xFF);
        bSetCarrierPower[0x1B] = (byte) (crc & 0xFF);

        // Frequency goes big-endian into three bytes; bits above 24 are dropped. Example: 915250 =
        // 0x0DF732 gives 0x0D, 0xF7, 0x32.
        bSetCarrierFreq[0x14] = (byte) ((freq >> 16) & 0x0FF);
        bSetCarrierFreq[0x15] = (byte) ((freq >> 8) & 0x0FF);
        bSetCarrierFreq[0x16] = (byte) (freq & 0x0FF);
        // The byte sum covers 0x0D to 0x16 and lands at 0x17; the checksum covers bytes 1 through
        // 0x18 and goes to 0x19 and 0x1A.
        subcrc = calSubCrc(bSetCarrierFreq, 0x0D, 0x17);
        bSetCarrierFreq[0x17] = subcrc;
        crc = calcCrc(bSetCarrierFreq, 1, 0x18);
        bSetCarrierFreq[0x19] = (byte) ((crc >> 8) & 0xFF);
        bSetCarrierFreq[0x1A] = (byte) (crc & 0x0FF);

        // The frames bypass the library's command path and go straight to the Bluetooth
        // characteristic.
        Comm_Bluetooth comm = ((Comm_Bluetooth) mSilionReader.getCommunication());
        comm.writeCharacteristic(bSetCarrierPower, HoneyCMDHelper.UUID_SEVICE,
                HoneyCMDHelper.UUID_RFID_WRITE_CMD);
        comm.writeCharacteristic(bSetCarrierFreq, HoneyCMDHelper.UUID_SEVICE,
                HoneyCMDHelper.UUID_RFID_WRITE_CMD);
        comm.writeCharacteristic(bStartCarrierTest, HoneyCMDHelper.UUID_SEVICE,
                HoneyCMDHelper.UUID_RFID_WRITE_CMD);
    }

    /**
     * With no reader the call does nothing.
     */
    private void stopCarrierTest() {
        if (mSilionReader != null) {
            ((Comm_Bluetooth) mSilionReader.getCommunication()).writeCharacteristic(bStopCarrierTest,
                    HoneyCMDHelper.UUID_SEVICE, HoneyCMDHelper.UUID_RFID_WRITE_CMD);
        }
    }

    /**
     * 16 entries indexed by the top 4 bits of the running value, so calcCrc consumes one 4-bit
     * half of a byte per lookup.
     */
    private static int[] crcTable = new int[] { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef, };

    /**
     * Covers message[offset] through message[offset + length - 1]; a length of 0 returns 0xFFFF as
     * a short.
     */
    private static short calcCrc(byte[] message, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i += 1) {
            // The index uses crc from before the shift, since the right side is evaluated before
            // assignment. Example: crc 0xFFFF and half 0x1 give (0xFFFF1 ^ crcTable[15]) & 0xFFFF
            // = 0x0E1E.
            crc = (crc << 4 | ((message[i] >> 4) & 0xF)) ^ crcTable[0xFFFF & crc >> 12];
            crc = crc & 0xFFFF;
            crc = (crc << 4 | ((message[i] >> 0) & 0xF)) ^ crcTable[0xFFFF & crc >> 12];
            crc = crc & 0xFFFF;
        }
        return (short) crc;
    }

    /**
     * Sums arr[begin] up to arr[end - 1] and keeps the low 8 bits.
     */
    private byte calSubCrc(byte[] arr, int begin, int end) {
        int subcrc = 0;
        for (int i = begin; i < end; i++) {
            // Bytes are added as signed values, but the low 8 bits match an unsigned sum. Example:
            // 0x10 and 0xF5 give 16 + (-11) = 5, the low byte of 0x105.
            subcrc = arr[i] + subcrc;
        }
        return (byte) (subcrc & 0x0FF);
    }
}
