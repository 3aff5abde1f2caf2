package com.norrilin;

/**
 * The module reported a hardware fault.
 */
public class HardwareAlertException extends ReaderException {

	/** The module's status code, shown in hex. */
	public HardwareAlertException(ERROR err, int code) {
		// Codes are padded to four digits: 5 reads "status 0x0005".
		super(err, String.format("status 0x%04X", code));
	}
}
