package com.miderix.api.cls;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a search.
 */
public class CommBlueDev {
    private final BluetoothDevice mDevice;

    /** @param rssi signal strength of the sighting; not kept */
    public CommBlueDev(BluetoothDevice device, int rssi) {
        mDevice = device;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }
}
