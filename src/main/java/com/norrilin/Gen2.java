package com.norrilin;

import com.norrilin.ReaderException.ERROR;

/**
 * EPC Class 1 Gen2 types: memory banks, sessions, filters, passwords, lock actions, reads.
 */
public class Gen2 {

	/** In bank-code order: the ordinal is the bank's number on the wire. */
	public enum MemBankE {
		/**
		 * Reordering these changes the bank numbers sent.
		 */
		RESERVED, EPC, TID, USER
	}

	public enum SessionE {
		Session0, Session1, Session2, Session3
	}

	/**
	 * Selects the tags whose bank holds data at a bit address, compared over bitLength bits.
	 */
	public static class Gen2TagFilter {
		/**
		 * Reader sends (bitLength + 7) / 8 bytes of data, e.g. 2 bytes for 12 bits, so data must
		 * hold at least that many.
		 */
		private final MemBankE bank;
		private final int bitPointer;
		private final byte[] data;
		private final int bitLength;
		/** Select the tags that do not match. */
		boolean invert;

		public Gen2TagFilter(MemBankE bank, int bitPointer, byte[] data, int bitLength) {
			this.bank = bank;
			this.bitPointer = bitPointer;
			this.data = data;
			this.bitLength = bitLength;
		}

		/** The MemBankE. */
		public Object GetAttribe() {
			return bank;
		}

		public int Filteraddress() {
			return bitPointer;
		}

		public int Filterlength() {
			return bitLength;
		}

		/**
		 * The array itself is returned, not a copy.
		 */
		public byte[] FilterData() {
			return data;
		}
	}

	/**
	 * A 32-bit access or kill password.
	 */
	public static class Gen2Password {
		private final int value;

		/** Exactly 8 hex digits, e.g. "00000000". */
		public Gen2Password(String hex) throws ReaderException {
			byte[] b;
			try {
				b = Functional.hexstr_Bytes(hex);
			} catch (Exception e) {
				// Text that is not hex is reported like a wrong length, with the same exception.
				b = null;
			}
			if (b == null || b.length != 4) {
				throw new ReaderException(ERROR.PARAMS_EORROR, "password must be 8 hex digits: " + hex);
			}
			// High byte first: "12345678" gives 0x12345678, and "FFFFFFFF" gives -1 because int is
			// signed.
			value = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
		}

		public int Value() {
			return value;
		}
	}

	/**
	 * The mask and action of a Gen2 Lock command (10 bits each). Each field has two bits, the
	 * high one locking (password write, or read/write for the passwords) and the low one making
	 * it permanent: kill password 0x300, access password 0x0C0, EPC 0x030, TID 0x00C, USER 0x003.
	 */
	public static class Gen2LockAction {
		/**
		 * The mask picks the field and the action sets its bits; unlocking is the field's mask
		 * with action 0.
		 */
		public static final Gen2LockAction KILL_UNLOCK = new Gen2LockAction(0x300, 0);
		public static final Gen2LockAction KILL_LOCK = new Gen2LockAction(0x300, 0x200);
		public static final Gen2LockAction KILL_PERMALOCK = new Gen2LockAction(0x300, 0x300);
		public static final Gen2LockAction ACCESS_UNLOCK = new Gen2LockAction(0x0C0, 0);
		public static final Gen2LockAction ACCESS_LOCK = new Gen2LockAction(0x0C0, 0x080);
		public static final Gen2LockAction ACCESS_PERMALOCK = new Gen2LockAction(0x0C0, 0x0C0);
		public static final Gen2LockAction EPC_UNLOCK = new Gen2LockAction(0x030, 0);
		public static final Gen2LockAction EPC_LOCK = new Gen2LockAction(0x030, 0x020);
		public static final Gen2LockAction EPC_PERMALOCK = new Gen2LockAction(0x030, 0x030);
		public static final Gen2LockAction TID_UNLOCK = new Gen2LockAction(0x00C, 0);
		public static final Gen2LockAction TID_LOCK = new Gen2LockAction(0x00C, 0x008);
		public static final Gen2LockAction TID_PERMALOCK = new Gen2LockAction(0x00C, 0x00C);
		public static final Gen2LockAction USER_UNLOCK = new Gen2LockAction(0x003, 0);
		public static final Gen2LockAction USER_LOCK = new Gen2LockAction(0x003, 0x002);
		public static final Gen2LockAction USER_PERMALOCK = new Gen2LockAction(0x003, 0x003);

		private final int mask;
		private final int action;

		/**
		 * Private, so every action is one of the fifteen constants or a copy of one.
		 */
		private Gen2LockAction(int mask, int action) {
			this.mask = mask;
			this.action = action;
		}

		/**
		 * A null a throws NullPointerException.
		 */
		public Gen2LockAction(Gen2LockAction a) {
			this(a.mask, a.action);
		}

		public int Mask() {
			return mask;
		}

		public int Action() {
			return action;
		}
	}

	/**
	 * Reads wordCount words of a bank from wordAddress, alongside each tag of a read.
	 */
	public static class ReadData extends TagOp {
		private final MemBankE bank;
		private final int wordAddress;
		private final int wordCount;

		/**
		 * Nothing is checked here; Reader sends the word count in one byte, so counts above 255
		 * wrap.
		 */
		public ReadData(MemBankE bank, int wordAddress, int wordCount) {
			this.bank = bank;
			this.wordAddress = wordAddress;
			this.wordCount = wordCount;
		}

		public MemBankE Bank() {
			return bank;
		}

		public int WordAddress() {
			return wordAddress;
		}

		public int WordCount() {
			return wordCount;
		}
	}
}
