package com.honeywell.rfidservice.rfid;

/**
 * Tag-read callback interface.
 */
public interface OnTagReadListener {
    /**
     * Call back when read tag data.
     *
     * @param tagReadData Tag data read from RFID reader.
     */
    void onTagRead(TagReadData[] tagReadData);
}
