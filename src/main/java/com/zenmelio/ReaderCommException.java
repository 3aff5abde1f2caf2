package com.zenmelio;

/**
 * Bad or missing data from the module: no frame start, a wrong CRC, a link error.
 */
public class ReaderCommException extends ReaderException {

	public ReaderCommException(String message) {
		// The kind is always COMMUNICATION_DATA_EORROR, and the message becomes the info text.
		super(ERROR.COMMUNICATION_DATA_EORROR, message);
	}
}
