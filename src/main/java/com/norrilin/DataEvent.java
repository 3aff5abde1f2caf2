package com.norrilin;

import java.util.EventObject;

/**
 * An event of a link or a long operation; its source is the value (a state text, a progress, ...).
 */
public class DataEvent extends EventObject {

	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public DataEvent(Object source) {
		super(source);
	}
}
