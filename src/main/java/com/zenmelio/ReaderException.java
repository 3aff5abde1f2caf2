package com.zenmelio;

/**
 * A failure inside SLBthReader; a com.norrilin.ReaderException, so callers of the SDK catch it.
 */
public class ReaderException extends com.norrilin.ReaderException {

	public ReaderException(String message) {
		// A failure given without a kind counts as UNDEFINE_EORROR.
		this(ERROR.UNDEFINE_EORROR, message);
	}

	protected ReaderException(ERROR err, String message) {
		super(err, message);
	}
}
