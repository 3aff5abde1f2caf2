package com.honeywell.rfidservice.rfid;

import com.norrilin.QuickModeOption;

/**
 * Choice of the extra per-tag fields to request during a quick-mode inventory, plus the stop
 * percent.
 */
public class TagReadOption {
    private boolean antennaId;
    private boolean readCount;
    private boolean rssi;
    private boolean frequency;
    private boolean timestamp;
    private boolean protocol;
    private boolean data;
    private int stopPercent;
    /**
     * This one vendor option object is reused and overwritten on every call to getSilionOption().
     */
    private QuickModeOption mQuickModeOption = new QuickModeOption();
    /**
     * Get if antenna no must be included in tag read results
     *
     * @return if antenna no must be included in tag read results
     */
    public boolean isAntennaId() {
        return antennaId;
    }

    /**
     * Set if antenna no must be included in tag read results
     */
    public void setAntennaId(boolean antennaId) {
        this.antennaId = antennaId;
    }

    /**
     * Get if read count must be included in tag read results
     *
     * @return if read count must be included in tag read results
     */
    public boolean isReadCount() {
        return readCount;
    }

    /**
     * Set if read count must be included in tag read results
     */
    public void setReadCount(boolean readCount) {
        this.readCount = readCount;
    }

    /**
     * Get if rssi must be included in tag read results
     *
     * @return if rssi must be included in tag read results
     */
    public boolean isRssi() {
        return rssi;
    }

    /**
     * Set if rssi must be included in tag read results
     */
    public void setRssi(boolean rssi) {
        this.rssi = rssi;
    }

    /**
     * Get if read frequency must be included in tag read results
     *
     * @return if read frequency must be included in tag read results
     */
    public boolean isFrequency() {
        return frequency;
    }

    /**
     * Set if frequency must be included in tag read results
     */
    public void setFrequency(boolean frequency) {
        this.frequency = frequency;
    }

    /**
     * get if read timestamp must be included in tag read results
     *
     * @return if read timestamp must be included in tag read results
     */
    public boolean isTimestamp() {
        return timestamp;
    }

    /**
     * Set if timestamp must be included in tag read results
     */
    public void setTimestamp(boolean timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get if protocol data must be included in tag read results
     *
     * @return if protocol data must be included in tag read results
     */
    public boolean isProtocol() {
        return protocol;
    }

    /**
     * Set if protocol data must be included in tag read results
     */
    public void setProtocol(boolean protocol) {
        this.protocol = protocol;
    }

    /**
     * Get if data must be included in tag read results
     *
     * @return if data must be included in tag read results
     */
    public boolean isData() {
        return data;
    }

    /**
     * Set if data must be included in tag read results
     */
    public void setData(boolean data) {
        this.data = data;
    }

    /**
     * Get percent value for quick stop filter
     *
     * @return current set value
     */
    public int getStopPercent() {
        return stopPercent;
    }

    /**
     * Set percent value for quick stop filter
     */
    public void setStopPercent(int stopPercent) {
        this.stopPercent = stopPercent;
    }

    /**
     * Copies every flag into the vendor option and returns its encoded command option. The RFU
     * flag is always sent as false, whatever has been set here.
     */
    int getSilionOption() {
        mQuickModeOption.tmf.IsReadCnt = this.readCount;
        mQuickModeOption.tmf.IsRSSI = this.rssi;
        mQuickModeOption.tmf.IsAntennaID = this.antennaId;
        mQuickModeOption.tmf.IsFrequency = this.frequency;
        mQuickModeOption.tmf.IsTimestamp = this.timestamp;
        mQuickModeOption.tmf.IsRFU = false;
        mQuickModeOption.tmf.IsPro = this.protocol;
        mQuickModeOption.tmf.IsEmdData = this.data;
        mQuickModeOption.stoppercent = this.stopPercent;
        return mQuickModeOption.getcmdotpion();
    }
}
