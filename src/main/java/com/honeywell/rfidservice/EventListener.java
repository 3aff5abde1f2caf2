package com.honeywell.rfidservice;

import com.honeywell.rfidservice.rfid.RfidReader;

/**
 * What an app that binds RfidService hears from it.
 */
public interface EventListener {
    /** @param connInfo the MAC address of the sled */
    void onDeviceConnected(Object connInfo);

    /** @param connInfo the MAC address of the sled */
    void onDeviceDisconnected(Object connInfo);

    /** @param reader the reader, or null when it could not be created */
    void onReaderCreated(boolean success, RfidReader reader);

    void onRfidTriggered(boolean pressed);

    void onTriggerModeSwitched(TriggerMode mode);
}
