package com.honeywell.rfidservice.rfid;

/**
 * Exception raised by RFID reader operations.
 */
public class RfidReaderException extends Exception {

    /**
     * Constructor.Takes the exception text as parameter
     */
    public RfidReaderException(String message) {
        // The message is kept as the exception text returned by getMessage().
        super(message);
    }
}
