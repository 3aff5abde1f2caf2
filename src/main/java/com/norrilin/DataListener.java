package com.norrilin;

/**
 * Receives the tags of a continuous read.
 */
public interface DataListener {
	/**
	 * Reader calls this on its reading thread, once per non-empty batch.
	 */
	void ReadData(TagReadData[] trds);
}
