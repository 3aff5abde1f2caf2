package com.norrilin;

/**
 * Regions of the module SDK.
 */
public class Region {

	public enum RegionE {
		/**
		 * These are names only; the module's codes are keyed by zenmelio's Reader.Region.
		 */
		China, NA, Europe3, Korea, Unknown, OPEN, China2, IN
	}
}
