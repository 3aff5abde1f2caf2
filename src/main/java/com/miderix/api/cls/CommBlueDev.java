package com.miderix.api.cls;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a search.
 */
public class CommBlueDev {
	/**
	 * Name and address are asked of the device on every call; the RSSI stays that of the sighting.
	 */
	private final BluetoothDevice mDevice;
	private final int mRssi;

	/** @param rssi signal strength of the sighting */
	public CommBlueDev(BluetoothDevice device, int rssi) {
		mDevice = device;
		mRssi = rssi;
	}

	public String getName() {
		return mDevice.getName();
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	public int getRssi() {
		return mRssi;
	}
}
