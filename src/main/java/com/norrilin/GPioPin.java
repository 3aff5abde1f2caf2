package com.norrilin;

/**
 * The level of one GPIO pin; pin ids start at 1.
 */
public class GPioPin {
	private final int id;
	private final boolean high;

	/**
	 * The id is not checked.
	 */
	public GPioPin(int id, boolean high) {
		this.id = id;
		this.high = high;
	}

	public int ID() {
		return id;
	}

	public boolean High() {
		return high;
	}
}
