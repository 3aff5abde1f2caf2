package com.norrilin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each DataEvent to every listener added, on the thread that notifies.
 */
public class EventSourceObject {
	public interface DataEventListener extends java.util.EventListener {
		void fireCusEvent(DataEvent e);
	}

	/**
	 * Copy-on-write, so a listener may be added while notifies runs; that running notify does not
	 * reach it.
	 */
	private final List<DataEventListener> listeners = new CopyOnWriteArrayList<DataEventListener>();

	public void addListener(DataEventListener l) {
		listeners.add(l);
	}

	public void notifies(DataEvent e) {
		for (DataEventListener l : listeners) {
			l.fireCusEvent(e);
		}
	}
}
