package com.norrilin;

/**
 * The module refused or failed an operation.
 */
public class OpFailedException extends ReaderException {

	public OpFailedException(ERROR err, String info) {
		super(err, info);
	}

	/** The module's status code, shown in hex. */
	public OpFailedException(ERROR err, int code) {
		// Codes are padded to four digits: 5 reads "status 0x0005".
		super(err, String.format("status 0x%04X", code));
	}
}
