package com.honeywell.rfidservice.rfid;

import com.norrilin.AntPower;

/**
 * Antenna power setting. use this class to set power for every antenna
 */
public class AntennaPower {

    int readPower;
    int writePower;
    int id;

    /**
     * @param portId    Antenna port id.
     * @param power Power used for both read and write.
     */
    public AntennaPower(int portId, int power) {
        this.id = portId;
        this.readPower = power;
        this.writePower = power;
    }

    /**
     * @param portId Antenna port id.
     * @param read read power.
     * @param write write power.
     */
    public AntennaPower(int portId, int read, int write) {
        this.id = portId;
        this.readPower = read;
        this.writePower = write;
    }

    /**
     * Copies id and powers from a vendor AntPower record; a null argument throws
     * NullPointerException.
     */
    AntennaPower(AntPower ap) {
        this.id = ap.Antid();
        this.readPower = ap.Readpower();
        this.writePower = ap.Writepower();
    }

    /**
     * Get power setting for read operation.
     * @return read power.
     */
    public int getReadPower() {
        return this.readPower;
    }

    /**
     * Set power for read operation
     * @param readPower read power.
     */
    public void setReadPower(int readPower) {
        this.readPower = readPower;
    }

    /**
     * Get power for write operation
     * @return write power.
     */
    public int getWritePower() {
        return this.writePower;
    }

    /**
     * Set power for write operation
     * @param writePower write power.
     */
    public void setWritePower(int writePower) {
        this.writePower = writePower;
    }

    /**
     * Get antenna port id.
     * @return antenna port
     */
    public int getAntennaId() {
        return this.id;
    }

    /**
     * set antenna port
     * @param id antenna port
     */
    public void setAntennaId(int id) {
        this.id = id;
    }

    /**
     * Converts vendor antenna powers to this type. Null or empty input gives an empty array, never
     * null, so callers can iterate without a check.
     */
    static AntennaPower[] toHonAntPowerArray(AntPower[] aps) {
        if (aps == null || aps.length == 0) {
            return new AntennaPower[0];
        }
        AntennaPower[] arr = new AntennaPower[aps.length];
        for (int i = 0; i < aps.length; i++) {
            AntPower ap = aps[i];
            arr[i] = new AntennaPower(ap);
        }
        return arr;
    }

    /**
     * Reverse of toHonAntPowerArray, with the same rule that null or empty gives an empty array. A
     * null element throws NullPointerException, because its fields are read directly.
     */
    static AntPower[] toSilionAntPowerArray(AntennaPower[] aps) {
        if (aps == null || aps.length == 0) {
            return new AntPower[0];
        }
        AntPower[] arr = new AntPower[aps.length];
        for (int i = 0; i < aps.length; i++) {
            AntennaPower ap = aps[i];
            arr[i] = new AntPower(ap.id, ap.readPower, ap.writePower);
        }
        return arr;
    }
}
