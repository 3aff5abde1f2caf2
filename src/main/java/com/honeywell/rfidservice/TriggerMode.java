/*
 * Names the two trigger modes: RFID reading or barcode scanning.
 */
package com.honeywell.rfidservice;

public enum TriggerMode {
    RFID, BARCODE_SCAN
}
