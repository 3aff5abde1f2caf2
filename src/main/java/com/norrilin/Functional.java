package com.norrilin;

/**
 * Hex text and big-endian byte helpers. Hex text is upper case, 2 digits per byte, no separators.
 */
public class Functional {

	public static String byte_HexString(byte b) {
		// The mask keeps a negative byte to two digits: -1 gives "FF".
		return String.format("%02X", b & 0xFF);
	}

	public static String bytes_Hexstr(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			sb.append(byte_HexString(b));
		}
		return sb.toString();
	}

	/** "1A2F" gives {0x1A, 0x2F}; an odd length or a character that is no hex digit throws. */
	public static byte[] hexstr_Bytes(String hex) throws Exception {
		if (hex.length() % 2 != 0) {
			throw new Exception("odd hex length: " + hex);
		}
		byte[] bs = new byte[hex.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new Exception("not hex: " + hex);
			}
			// E.g. hi 0x1 and lo 0xA give 0x1A.
			bs[i] = (byte) (hi << 4 | lo);
		}
		return bs;
	}

	/** 4 digits per word, high byte first: {0x1234, 0x00AB} gives "123400AB"; null gives "". */
	public static String shorts_HexStr(short[] words) {
		if (words == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(words.length * 4);
		for (short w : words) {
			// The mask keeps a negative word to four digits: -1 gives "FFFF".
			sb.append(String.format("%04X", w & 0xFFFF));
		}
		return sb.toString();
	}

	/** b[off] is the high byte. */
	public static short bytes_Short16(byte[] b, int off) {
		// Needs b[off + 1]; {0x12, 0x34} gives 0x1234.
		return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
	}

	public static byte[] Int_To_bytes(int v) {
		// High byte first: 0x01020304 gives {1, 2, 3, 4}.
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	public static byte[] short_To_bytes(short v) {
		return new byte[] {(byte) (v >> 8), (byte) v};
	}
}
