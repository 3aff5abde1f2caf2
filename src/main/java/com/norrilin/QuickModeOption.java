package com.norrilin;

/**
 * The options of a quick-mode (continuous) read: which metadata each tag report carries, and
 * the stop percent.
 */
public class QuickModeOption {

	/** One flag per metadata field, in the order of the module's metadata flag bits. */
	public static class TagMetaFlag {
		public boolean IsReadCnt;
		public boolean IsRSSI;
		public boolean IsAntennaID;
		public boolean IsFrequency;
		public boolean IsTimestamp;
		public boolean IsRFU;
		public boolean IsPro;
		public boolean IsEmdData;
	}

	public final TagMetaFlag tmf = new TagMetaFlag();
	/**
	 * Only the low 8 bits are used.
	 */
	public int stoppercent;

	/**
	 * The metadata flag in bits 0-15 (read count 0x01, RSSI 0x02, antenna 0x04, frequency 0x08,
	 * timestamp 0x10, RFU 0x20, protocol 0x40, embedded data 0x80) and the stop percent in bits
	 * 16-23.
	 */
	public int getcmdotpion() {
		boolean[] flags = {tmf.IsReadCnt, tmf.IsRSSI, tmf.IsAntennaID, tmf.IsFrequency,
				tmf.IsTimestamp, tmf.IsRFU, tmf.IsPro, tmf.IsEmdData};
		int option = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				// Flag i sets bit i, in the order of the array above.
				option |= 1 << i;
			}
		}
		// E.g. read count and RSSI with stoppercent 10 give 0x000A0003.
		return option | (stoppercent & 0xFF) << 16;
	}
}
