/*
 * Keeps one RFCOMM socket to a remote device, looked up by its address, and exposes its streams
 * through methods that return int status codes. ConnectBth first drops any earlier link, then sets
 * the streams and socket only once connect succeeds. Until a connection exists, SendData returns
 * -1 and RevdBth returns 0. RevdBth polls available() in 5 ms steps until the read timeout runs
 * out.
 */
package com.miderix.api.cls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.honeywell.rfidservice.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A classic Bluetooth (RFCOMM, serial port profile) link.
 */
class BlueTooth_C {
	private static final String TAG = "BlueTooth_C";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Milliseconds; RevdBth's deadline is this far past the moment it starts.
	 */
	private static final int READ_TIMEOUT = 5000;

	private final BluetoothAdapter mAdapter;
	private BluetoothSocket mSocket;
	private InputStream mIn;
	private OutputStream mOut;

	BlueTooth_C(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	/** Opens the link; 0 on success, -1 on failure. */
	int ConnectBth(String address) {
		if (mAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return -1;
		}
		// Drops any earlier link first, and its close result is ignored; if connecting below
		// fails, the fields stay null from here.
		DisconnectBth();
		try {
			BluetoothSocket socket = mAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			mAdapter.cancelDiscovery();
			socket.connect();
			mIn = socket.getInputStream();
			mOut = socket.getOutputStream();
			// The socket is stored last, after both streams were obtained, so a stored socket
			// always comes with stored streams.
			mSocket = socket;
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "Cannot connect to " + address + ": " + e);
			return -1;
		}
	}

	int DisconnectBth() {
		// Fields are cleared before close, so SendData and RevdBth see no link even when close
		// throws and -1 is returned.
		BluetoothSocket socket = mSocket;
		mSocket = null;
		mIn = null;
		mOut = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				return -1;
			}
		}
		return 0;
	}

	/** 0 when the bytes were written, -1 otherwise. */
	int SendData(byte[] buf, int off, int len) {
		// A local copy keeps a concurrent DisconnectBth from nulling the stream between the check
		// and the write.
		OutputStream out = mOut;
		if (out == null) {
			return -1;
		}
		try {
			out.write(buf, off, len);
			out.flush();
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "Send failed: " + e);
			return -1;
		}
	}

	/**
	 * Reads len bytes, waiting up to the read timeout, and returns how many came; a len of 0
	 * takes what has arrived, without waiting.
	 */
	int RevdBth(byte[] buf, int off, int len) {
		InputStream in = mIn;
		int n = 0;
		if (in == null) {
			return 0;
		}
		long end = System.currentTimeMillis() + READ_TIMEOUT;
		try {
			do {
				int avail = in.available();
				if (avail > 0) {
					// Never asks for more than is available; e.g. len 10 with 4 already read and 6
					// available reads 6, while len 0 reads at most up to the end of buf.
					n += in.read(buf, off + n, Math.min(avail, len == 0 ? buf.length - off : len - n));
				}
				// With len 0 the loop runs once, so it never sleeps.
				if (len == 0 || n >= len) {
					break;
				}
				Thread.sleep(5);
			} while (System.currentTimeMillis() < end);
		} catch (IOException e) {
			Log.e(TAG, "Read failed: " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// On timeout, IOException or interrupt this is the count read so far, possibly 0.
		return n;
	}
}
