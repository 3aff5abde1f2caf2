/*
 * Lists air protocols: only Gen2, which SimpleReadPlan passes by default.
 */
package com.norrilin;

/**
 * Air protocols.
 */
public class TagProtocol {

	public enum TagProtocolE {
		Gen2
	}
}
