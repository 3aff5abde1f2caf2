package com.norrilin;

/**
 * Reader and antenna kinds.
 */
public class ReaderType {

	/** No caller names a reader kind yet. */
	public enum ReaderTypeE {
	}

	public enum AntTypeE {
		ONE_ANT(1);

		private final int count;

		AntTypeE(int count) {
			this.count = count;
		}

		/** How many antennas. */
		public int value() {
			return count;
		}

		/** The type with that many antennas; any other count throws IllegalArgumentException. */
		public static AntTypeE valueOf(int count) {
			// This overloads the generated valueOf(String), which still looks a type up by its
			// name.
			for (AntTypeE t : values()) {
				if (t.count == count) {
					return t;
				}
			}
			throw new IllegalArgumentException("no antenna type with " + count + " antennas");
		}
	}
}
