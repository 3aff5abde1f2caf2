package com.norrilin;

/**
 * Read and write power of one antenna, in 1/100 dBm.
 */
public class AntPower {
	private final int antId;
	private final int readPower;
	private final int writePower;

	/**
	 * Values are kept as given: 3000 means 30 dBm.
	 */
	public AntPower(int antId, int readPower, int writePower) {
		this.antId = antId;
		this.readPower = readPower;
		this.writePower = writePower;
	}

	public int Antid() {
		return antId;
	}

	public int Readpower() {
		return readPower;
	}

	public int Writepower() {
		return writePower;
	}
}
