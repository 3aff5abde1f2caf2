package com.norrilin;

/**
 * Kinds of reader module hardware.
 */
public class HardWareDetector {

	/**
	 * Create falls back to MODOULE_SLR5300 when no module type is set.
	 */
	public enum Module_Type {
		MODOULE_SLR1100, MODOULE_SLR5300
	}
}
