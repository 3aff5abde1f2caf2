package com.zenmelio;

/**
 * The module answered with a nonzero status.
 */
public class ReaderCodeException extends ReaderException {
	private final int code;

	/** The message names the status, e.g. "status 0x0400 NOFOUND". */
	public ReaderCodeException(int status) {
		// %04X pads to four digits, so status 0x400 prints as "0400".
		super(ERROR.OPFAILED_EORROR, String.format("status 0x%04X %s", status, name(status)));
		this.code = status;
	}

	private static String name(int status) {
		SLBthReader.StatusE s = SLBthReader.StatusE.getEnumItem(status);
		// When getEnumItem gives null, the name is empty and the message ends with the hex code.
		return s == null ? "" : s.name();
	}

	public int getCode() {
		return code;
	}
}
