package com.communication.inf;

import com.norrilin.ReaderException;

/**
 * A failure of the link under the module.
 */
public class CommunicationException extends ReaderException {

	public CommunicationException(ERROR err, String info) {
		super(err, info);
	}
}
