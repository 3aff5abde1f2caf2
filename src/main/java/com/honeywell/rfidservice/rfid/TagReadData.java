package com.honeywell.rfidservice.rfid;

import com.norrilin.ReaderException;
import com.norrilin.TagData;

import java.util.Date;

/**
 * Tag information obtained when inventory tag: EPC, antenna, read count,
 * RSSI, frequency, read time and addition data.
 */
public class TagReadData {
    private TagData ptdata;
    private int pantenna;
    private int preadcount;
    private int prssi;
    private int pfrequency;
    private Date ptime;
    private int pstartreadoffset;
    private byte[] addata = null;

    /**
     * Copies every field from the vendor record, including the read offset and addition data.
     */
    TagReadData(com.norrilin.TagReadData src) {
        ptdata = src.TData();
        pantenna = src.Antenna();
        preadcount = src.ReadCount();
        prssi = src.RSSI();
        pfrequency = src.Frequency();
        ptime = src.Time();
        pstartreadoffset = src.ReadOffTime();
        addata=src.AData();
    }

    /**
     * Only the tag data is set; antenna, count, RSSI and frequency stay 0, and time and addition
     * data stay null.
     */
    TagReadData(TagData tdata) {
        this.ptdata = tdata;
    }

    /**
     * The arrays are cloned, so later changes by the caller do not reach this object; a null array
     * throws NullPointerException.
     */
    TagReadData(byte[] epc, byte[] crc, byte[] pc) {
        this.ptdata = new TagData(pc.clone(), epc.clone(), crc.clone());
    }

    TagReadData(byte[] epc, byte[] crc, byte[] pc, int ant, int count, int rssi, int fre,
                Date time, int readoff) {
        this.ptdata = new TagData(pc.clone(), epc.clone(), crc.clone());
        this.pantenna = ant;
        this.preadcount = count;
        this.prssi = rssi;
        this.ptime = time;
        this.pfrequency = fre;
        this.pstartreadoffset = readoff;
    }

    /**
     * The time is in epoch milliseconds. Only the EPC is passed on, so PC and CRC are not stored
     * here.
     */
    TagReadData(byte[] epc, int ant, int count, int rssi, int fre, long time)
            throws ReaderException {
        this.ptdata = new TagData(epc.clone());
        this.pantenna = ant;
        this.preadcount = count;
        this.prssi = rssi;
        this.ptime = new Date(time);
        this.pfrequency = fre;
        this.pstartreadoffset = 0;
    }

    /**
     * Addition data is cloned only when present; otherwise getAdditionData() returns null.
     */
    TagReadData(byte[] epc, int ant, int count, int rssi, int fre, long time,
                byte[] data) throws ReaderException {
        this.ptdata = new TagData(epc.clone());
        this.pantenna = ant;
        this.preadcount = count;
        this.prssi = rssi;
        this.ptime = new Date(time);
        this.pfrequency = fre;
        this.pstartreadoffset = 0;
        if (data != null) {
            this.addata = data.clone();
        }
    }

    /**
     * Like the constructor above, but it also keeps PC and CRC. Both must be non-null, because
     * they are cloned.
     */
    TagReadData(byte[] epc, int ant, int count, int rssi, int fre, long time,
                byte[] data, byte[] pc, byte[] crc) throws ReaderException {
        this.ptdata = new TagData(pc.clone(), epc.clone(), crc.clone());
        this.pantenna = ant;
        this.preadcount = count;
        this.prssi = rssi;
        this.ptime = new Date(time);
        this.pfrequency = fre;
        this.pstartreadoffset = 0;
        if (data != null) {
            this.addata = data.clone();
        }
    }

    /**
     * @return addition byte array data, or null if none was read.
     */
    public byte[] getAdditionData() {
        // Returns the stored array itself, not a copy.
        return addata;
    }

    /**
     * Get tag epc information for tag read
     *
     * @return tag epc information (HexString)
     */
    public String getEpcHexStr() {
        // Throws NullPointerException if this object was built with null tag data.
        return ptdata.HexStr();
    }

    /**
     * Get antenna the tag was read on.
     *
     * @return antenna no
     */
    public int getAntenna() {
        return pantenna;
    }

    /**
     * Get tag read count.
     *
     * @return tag read count
     */
    public int getReadCount() {
        return preadcount;
    }

    /**
     * Get rssi for tag read
     *
     * @return rssi for tag read
     */
    public int getRssi() {
        return prssi;
    }

    /**
     * Get frequency for tag read
     *
     * @return frequency for tag read
     */
    public int getFrequency() {
        return pfrequency;
    }

    /**
     * Get time of the tag read
     *
     * @return time of the tag read
     */
    public Date getTime() {
        return ptime;
    }
}
