/*
 * Carries what one read reported about a tag, fixed at construction. The EPC goes into a TagData,
 * which keeps only the EPC, and every other value is returned as given.
 */
package com.norrilin;

import java.util.Date;

/**
 * One tag as a read reported it.
 */
public class TagReadData {
	private final TagData tdata;
	private final int antenna;
	private final int readCount;
	private final int rssi;
	private final int frequency;
	private final Date time;
	private final int readOffTime;
	private final byte[] adata;

	public TagReadData(byte[] epc, byte[] crc, byte[] pc, int antenna, int readCount, int rssi,
					   int frequency, Date time, int readOffTime) {
		// This constructor has no additional data, so AData() then returns null.
		this(epc, crc, pc, antenna, readCount, rssi, frequency, time, readOffTime, null);
	}

	/** adata: the embedded (additional) data read with the tag, or null. */
	public TagReadData(byte[] epc, byte[] crc, byte[] pc, int antenna, int readCount, int rssi,
					   int frequency, Date time, int readOffTime, byte[] adata) {
		// TagData takes pc, epc, crc in that order, not this constructor's epc, crc, pc, so the
		// arguments are reordered here.
		this.tdata = new TagData(pc, epc, crc);
		this.antenna = antenna;
		this.readCount = readCount;
		this.rssi = rssi;
		this.frequency = frequency;
		// The Date reference is kept and returned as is, so a later change to that Date also
		// changes this read's time.
		this.time = time;
		this.readOffTime = readOffTime;
		this.adata = adata;
	}

	public TagData TData() {
		return tdata;
	}

	public int Antenna() {
		return antenna;
	}

	public int ReadCount() {
		return readCount;
	}

	public int RSSI() {
		return rssi;
	}

	public int Frequency() {
		return frequency;
	}

	public Date Time() {
		return time;
	}

	public int ReadOffTime() {
		return readOffTime;
	}

	/**
	 * Returns the array itself, so a caller's writes show here.
	 */
	public byte[] AData() {
		return adata;
	}
}
