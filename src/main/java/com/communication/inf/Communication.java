package com.communication.inf;

/**
 * A byte link to a reader module (Bluetooth, network, ...).
 */
public interface Communication {

	/** The link's EventSourceObject, which tells listeners of link events. */
	Object Comm_EventObject();

	boolean Comm_Open() throws CommunicationException;

	void Comm_Close();

	/**
	 * Waits up to the read timeout until length bytes have arrived and takes them; returns the
	 * count taken, 0 if nothing arrived. A length of 0 takes whatever has arrived.
	 */
	int Comm_Read(byte[] buf, int offset, int length) throws CommunicationException;

	int Comm_Write(byte[] buf, int offset, int length) throws CommunicationException;

	/** Discards the input that has arrived and not been read. */
	void Comm_Clear();

	boolean Comm_SetAddr(Object addr) throws CommunicationException;

	/** The address of the link, null if it has none yet. */
	String Comm_GetAddr();

	boolean Comm_SetParam(String key, Object value) throws CommunicationException;

	/** The value last set for key, or null. */
	Object Comm_GetParam(String key);

	void Comm_SetReadTimeout(int millis) throws CommunicationException;

	void Comm_SetWriteTimeout(int millis) throws CommunicationException;

	void Comm_SetBaudRate(int baud) throws CommunicationException;

	int Comm_GetBaudRate();

	int Comm_ResetStatistics();
}
