package com.zenmelio;

/**
 * The module reported an assert (status 0x7Fxx).
 */
public class ReaderFatalException extends ReaderException {

	public ReaderFatalException(String message) {
		// The kind is always HARDWAREALERT_EORROR, so callers can tell asserts apart from plain
		// failures.
		super(ERROR.HARDWAREALERT_EORROR, message);
	}
}
