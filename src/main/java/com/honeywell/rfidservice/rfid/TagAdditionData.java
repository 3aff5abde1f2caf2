package com.honeywell.rfidservice.rfid;

/**
 * Enum containing addition data which you can request when read tag.
 */
public enum TagAdditionData {

    /**
     * add none data
     */
    NONE("None"),

    /**
     * reserved bank ( password and kill )
     */
    RESERVED_BANK("Reserved Bank"),

    /**
     * epc bank
     */
    EPC_BANK("Epc Bank"),

    /**
     * TID bank
     */
    TID_BANK("Tid Bank"),

    /**
     * User bank
     */
    USER_BANK("User Bank");

    private String mName;

    TagAdditionData(String name) {
        this.mName = name;
    }

    /**
     * Matches by substring, ignoring case, and the first match in declaration order wins.
     * Unmatched input gives NONE; null input throws NullPointerException.
     */
    public static TagAdditionData get(String name) {
        for (TagAdditionData t : values()) {
            if (name.toUpperCase().contains(t.mName.toUpperCase())) {
                return t;
            }
        }
        return TagAdditionData.NONE;
    }

    public String getName() {
        return this.mName;
    }
}
