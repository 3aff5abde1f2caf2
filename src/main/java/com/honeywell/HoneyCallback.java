package com.honeywell;

/**
 * Sled button events, called on the main thread by the Bluetooth layer. Each method does nothing
 * here; a user overrides the ones it needs.
 */
public class HoneyCallback {

    /** The trigger was pressed in RFID mode. */
    public void onInventoryBegin() {
    }

    /** The trigger was released in RFID mode. */
    public void onInventoryStop() {
    }

    /** The trigger was pressed in scanner mode. */
    public void onScanBegin() {
    }

    /** The trigger was released in scanner mode. */
    public void onScanStop() {
    }

    /** The mode button was pressed; 0 is RFID mode, 1 scanner mode. */
    public void onModeSwitch(int newMode) {
    }
}
