package com.zenmelio;

/**
 * Holds the region names that SerialReader.regionToCodeMap codes.
 */
public class Reader {

	public enum Region {
		/**
		 * SerialReader.regionToCodeMap holds their codes; for example, PRC2 is 0x0A.
		 */
		NA, PRC, EU3, PRC2, KR, IN
	}
}
