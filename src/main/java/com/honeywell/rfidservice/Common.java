package com.honeywell.rfidservice;

/**
 * State shared by the service and its reader.
 */
public class Common {
    /**
     * Index into rfid.Region.values() of the region last set or read from the sled's flash; -1
     * while none is known. Written on worker threads.
     */
    public static volatile int regionId = -1;
}
