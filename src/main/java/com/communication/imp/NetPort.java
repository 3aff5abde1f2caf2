package com.communication.imp;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.ReaderException.ERROR;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * A TCP link to a module on the network, at "host" or "host:port" (port 8080 if none is given).
 * Its event object is told "connected" and "disconnected".
 */
public class NetPort implements Communication {
	private static final int DEFAULT_PORT = 8080;
	/** How long a read of length 0 waits for bytes, and for more after each arrival. */
	private static final int SHORT_WAIT_MS = 50;

	private String host;
	private int port;
	private int readTimeout = 4000;
	private int writeTimeout = 4000;
	private int baudRate;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private final Map<String, Object> params = new HashMap<>();
	private final EventSourceObject events = new EventSourceObject();

	/**
	 * Only takes the address; Comm_Open connects. A malformed address, such as a Bluetooth MAC,
	 * throws IllegalArgumentException.
	 */
	public NetPort(String address) {
		setAddress(address);
	}

	private void setAddress(String address) {
		int colon = address.lastIndexOf(':');
		String h = colon < 0 ? address : address.substring(0, colon);
		int p = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
		if (h.isEmpty() || p < 1 || p > 65535) {
			throw new IllegalArgumentException("not a network address: " + address);
		}
		host = h;
		port = p;
	}

	@Override
	public Object Comm_EventObject() {
		return events;
	}

	/** Connects within the write timeout; true if already open. */
	@Override
	public boolean Comm_Open() throws CommunicationException {
		if (socket != null) {
			return true;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), writeTimeout);
			s.setTcpNoDelay(true);
			in = s.getInputStream();
			out = s.getOutputStream();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			throw new CommunicationException(ERROR.PORT_OP_EORROR, Comm_GetAddr() + ": " + e.getMessage());
		}
		socket = s;
		events.notifies(new DataEvent("connected"));
		return true;
	}

	@Override
	public void Comm_Close() {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
		events.notifies(new DataEvent("disconnected"));
	}

	/**
	 * Length n > 0: reads until n bytes have come or the read timeout has passed. Length 0: takes
	 * what comes within a short wait, and more as long as it keeps coming, up to the end of buf.
	 * Returns the count read. The peer closing the link closes the port.
	 */
	@Override
	public int Comm_Read(byte[] buf, int offset, int length) throws CommunicationException {
		checkOpen();
		int want = length > 0 ? length : buf.length - offset;
		long deadline = System.currentTimeMillis() + readTimeout;
		int got = 0;
		try {
			while (got < want) {
				long wait = length > 0 ? deadline - System.currentTimeMillis() : SHORT_WAIT_MS;
				if (wait <= 0) {
					break;
				}
				socket.setSoTimeout((int) wait);
				int n;
				try {
					n = in.read(buf, offset + got, want - got);
				} catch (SocketTimeoutException e) {
					break;
				}
				if (n < 0) {
					Comm_Close();
					break;
				}
				got += n;
			}
		} catch (IOException e) {
			throw new CommunicationException(ERROR.COMMUNICATION_DATA_EORROR, e.getMessage());
		}
		return got;
	}

	/** Returns 0 once all bytes are sent. */
	@Override
	public int Comm_Write(byte[] buf, int offset, int length) throws CommunicationException {
		checkOpen();
		try {
			out.write(buf, offset, length);
			out.flush();
		} catch (IOException e) {
			throw new CommunicationException(ERROR.COMMUNICATION_DATA_EORROR, e.getMessage());
		}
		return 0;
	}

	@Override
	public void Comm_Clear() {
		if (socket == null) {
			return;
		}
		try {
			while (in.available() > 0) {
				in.skip(in.available());
			}
		} catch (IOException ignored) {
		}
	}

	/** A new "host" or "host:port", used from the next Comm_Open. */
	@Override
	public boolean Comm_SetAddr(Object addr) throws CommunicationException {
		try {
			setAddress(String.valueOf(addr));
		} catch (IllegalArgumentException e) {
			throw new CommunicationException(ERROR.PARAMS_EORROR, e.getMessage());
		}
		return true;
	}

	@Override
	public String Comm_GetAddr() {
		return host + ":" + port;
	}

	@Override
	public boolean Comm_SetParam(String key, Object value) {
		params.put(key, value);
		return true;
	}

	@Override
	public Object Comm_GetParam(String key) {
		return params.get(key);
	}

	@Override
	public void Comm_SetReadTimeout(int millis) {
		readTimeout = millis;
	}

	/** Bounds the connect; a socket write has no timeout of its own. */
	@Override
	public void Comm_SetWriteTimeout(int millis) {
		writeTimeout = millis;
	}

	/** Kept for Comm_GetBaudRate only: a network link has no baud rate. */
	@Override
	public void Comm_SetBaudRate(int baud) {
		baudRate = baud;
	}

	@Override
	public int Comm_GetBaudRate() {
		return baudRate;
	}

	/** Keeps no statistics. */
	@Override
	public int Comm_ResetStatistics() {
		return 0;
	}

	private void checkOpen() throws CommunicationException {
		if (socket == null) {
			throw new CommunicationException(ERROR.PORT_OP_EORROR, "not open");
		}
	}
}
