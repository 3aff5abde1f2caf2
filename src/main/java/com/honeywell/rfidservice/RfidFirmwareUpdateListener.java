package com.honeywell.rfidservice;

/**
 * Progress of a firmware update of the sled's RFID module; called on the loader's thread.
 */
public interface RfidFirmwareUpdateListener {
    /** @param percent 0 to 100, reported when it changes */
    void onProgressChanged(int percent);

    void onUpdateFailed();

    void onUpdateFinished();
}
