package com.norrilin;

/**
 * A failed module operation: the kind of failure and a short info text.
 */
public class ReaderException extends Exception {

	public enum ERROR {
		PARAMS_EORROR, UNDEFINE_EORROR, PORT_OP_EORROR, COMMUNICATION_DATA_EORROR, OPFAILED_EORROR,
		HARDWAREALERT_EORROR, TAG_EORROR
	}

	private final String info;

	public ReaderException(ERROR err, String info) {
		// The message puts the kind before the info, as in "TAG_EORROR: need_reset"; GetInfo
		// returns the info alone.
		super(err + ": " + info);
		this.info = info;
	}

	/**
	 * The info exactly as given, the same reference: callers compare it with == to literals such
	 * as "need_reset".
	 */
	public String GetInfo() {
		return info;
	}

	/** The kind of failure and the info, never null. */
	public String GetMessage() {
		return getMessage();
	}
}
