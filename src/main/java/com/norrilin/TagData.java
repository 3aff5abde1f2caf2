package com.norrilin;

/**
 * A tag's EPC.
 */
public class TagData {
	private final byte[] epc;

	/** PC and CRC are not kept: nothing reads them. */
	public TagData(byte[] pc, byte[] epc, byte[] crc) {
		this(epc);
	}

	public TagData(byte[] epc) {
		// The array is kept, not copied, so later changes to it show in HexStr.
		this.epc = epc;
	}

	/** The EPC as hex text. */
	public String HexStr() {
		return Functional.bytes_Hexstr(epc);
	}
}
