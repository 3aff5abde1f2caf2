package com.honeywell;

import com.honeywell.rfidservice.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The sled's own GATT attributes and the commands of its command characteristic.
 */
public class HoneyCMDHelper {
    private static final String TAG = "HoneyCMDHelper";

    public static final String ACTION_HONEY_BEGIN_INVENTORY = "com.honeywell.rfid.ACTION_HONEY_BEGIN_INVENTORY";
    public static final String ACTION_HONEY_STOP_INVENTORY = "com.honeywell.rfid.ACTION_HONEY_STOP_INVENTORY";
    public static final String ACTION_HONEY_MODE_SWITCH = "com.honeywell.rfid.ACTION_HONEY_MODE_SWITCH";

    /** The sled's service; the same one that carries the RFID module's data. */
    public static final UUID UUID_SEVICE = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
    /** Where the RFID module's frames are written. */
    public static final UUID UUID_RFID_WRITE_CMD = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
    /** Where the sled's own commands (beeper, LED, flash, FOTA) are written. */
    public static final UUID UUID_HONEY_WRITE_CMD = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40046e0edc24");
    /** Notifies the trigger and the mode button: [BTN_*, 1 pressed / 0 released]. */
    public static final UUID UUID_HANDLER_BTN = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40056e0edc24");
    /** Battery temperature in degrees C, as ASCII text. */
    public static final UUID UUID_HANDLER_BATTERY_TEMPERATURE = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40066e0edc24");
    /** Battery charge cycles, as ASCII text. */
    public static final UUID UUID_HANDLER_BATTERY_CHARGE_CYCLE = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40076e0edc24");
    /** Result of the last flash command: 0x55 0xAA and the 32-byte user area. */
    public static final UUID UUID_HONEY_FLASH_OPT_RESULT = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40086e0edc24");

    public static final UUID UUID_BATTERY_SEVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HANDLER_HW_VERSION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HANDLER_SW_VERSION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /** Button codes in the first byte of a UUID_HANDLER_BTN notification. */
    public static final byte BTN_TRIGGER = 0x01;
    public static final byte BTN_MODE = 0x02;

    /** Command codes, the first byte of a payload. */
    public static final byte CMD_BEEPER = 0x01;
    public static final byte CMD_LED = 0x02;
    public static final byte CMD_BLUETOOTH_FOTA = 0x03;
    public static final byte CMD_READ_FLASH = 0x04;
    public static final byte CMD_WRITE_FLASH = 0x05;

    /** Frame of a command: CMD_HEAD, payload length, payload, XOR of length and payload, CMD_TAIL. */
    public static final byte CMD_HEAD = 0x5A;
    public static final byte CMD_TAIL = (byte) 0xA5;

    public static byte[] generateCMD(byte[] payload) {
        byte[] cmd = new byte[payload.length + 4];
        cmd[0] = CMD_HEAD;
        cmd[1] = (byte) payload.length;
        byte check = cmd[1];
        for (int i = 0; i < payload.length; i++) {
            cmd[2 + i] = payload[i];
            check ^= payload[i];
        }
        cmd[cmd.length - 2] = check;
        cmd[cmd.length - 1] = CMD_TAIL;
        return cmd;
    }

    /**
     * @param mask  1 beeps, 0 is silent
     * @param sound tone
     * @param num   volume
     */
    public static byte[] setBeeper(byte mask, byte sound, byte num) {
        return new byte[] {CMD_BEEPER, mask, sound, num};
    }

    /** @param mode 1 blinks, 0 stops */
    public static byte[] setLEDBlink(byte mode) {
        return new byte[] {CMD_LED, mode};
    }

    /** @param enable 1 starts the Bluetooth module's own firmware update */
    public static byte[] setBlutoothFota(byte enable) {
        return new byte[] {CMD_BLUETOOTH_FOTA, enable};
    }

    /** Reads the flash user area into UUID_HONEY_FLASH_OPT_RESULT. */
    public static byte[] sendReadFlash() {
        return new byte[] {CMD_READ_FLASH};
    }

    /** Writes target at the start of the flash user area. */
    public static byte[] writeFlash(byte[] target) {
        byte[] payload = new byte[target.length + 1];
        payload[0] = CMD_WRITE_FLASH;
        System.arraycopy(target, 0, payload, 1, target.length);
        return payload;
    }

    /** Logs the bytes in hex after the prefix. */
    public static void ByteToString(Byte[] bytes, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        for (Byte b : bytes) {
            sb.append(String.format(" %02X", b & 0xFF));
        }
        Log.d(TAG, sb.toString());
    }

    /** The bytes as text up to the first 0, trimmed; "" for none. */
    public static String parseAscii(Byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = bytes[i];
        }
        return new String(b, StandardCharsets.US_ASCII).trim();
    }
}
