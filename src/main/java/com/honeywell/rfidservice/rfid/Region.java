/*
 * Maps each regulatory region offered to callers onto a com.norrilin RegionE value that the reader
 * library understands, and keeps a display name beside it. Several constants share one RegionE:
 * many use NA, and Europe, India, Russian and Morocco use Europe3. The mapping is therefore
 * many-to-one. get resolves a name to a constant, and getSilionRegion goes forward to the library
 * value. getHonRegion goes back by taking the first matching constant in declaration order, and
 * getIndex gives a constant's position in values().
 */
package com.honeywell.rfidservice.rfid;

/**
 * Regulatory body of radio usage
 */
public enum Region {

    /**
     * China
     */
    China("China", com.norrilin.Region.RegionE.China),

    /**
     * North America
     */
    NA("NA", com.norrilin.Region.RegionE.NA),

    /**
     * Europe
     */
    Europe("Europe", com.norrilin.Region.RegionE.Europe3),

    /**
     * Algeria
     */
    Algeria("Algeria", com.norrilin.Region.RegionE.NA),

    /**
     * Autralia And NewZealand
     */
    ANZ("ANZ", com.norrilin.Region.RegionE.NA),

    /**
     * Bangladesh
     */
    Bangladesh("Bangladesh", com.norrilin.Region.RegionE.NA),

    /**
     * Brazil
     */
    Brazil("Brazil", com.norrilin.Region.RegionE.NA),

    /**
     * Brunei Darussalam
     */
    BruneiDarussalam("Brunei Darussalam", com.norrilin.Region.RegionE.NA),

    /**
     * Chile
     */
    Chile("Chile", com.norrilin.Region.RegionE.NA),

    /**
     * HongKong
     */
    HongKong("Hong Kong", com.norrilin.Region.RegionE.NA),

    /**
     * India
     */
    India("India", com.norrilin.Region.RegionE.Europe3),

    /**
     * Indonesia
     */
    Indonesia("Indonesia", com.norrilin.Region.RegionE.NA),

    /**
     * Israel
     */
    Israel("Israel", com.norrilin.Region.RegionE.NA),

    /**
     * Republic Of Korea
     */
    Korea("Korea", com.norrilin.Region.RegionE.Korea),

    /**
     * Malaysia
     */
    Malaysia("Malaysia", com.norrilin.Region.RegionE.NA),

    /**
     * Peru
     */
    Peru("Peru", com.norrilin.Region.RegionE.NA),

    /**
     * Russian Federation
     */
    Russian("Russian", com.norrilin.Region.RegionE.Europe3),

    /**
     * Singapore
     */
    Singapore("Singapore", com.norrilin.Region.RegionE.NA),

    /**
     * South Africa
     */
    SouthAfrica("South Africa", com.norrilin.Region.RegionE.NA),

    /**
     * Taiwan
     */
    Taiwan("Taiwan", com.norrilin.Region.RegionE.NA),

    /**
     * Thailand
     */
    Thailand("Thailand", com.norrilin.Region.RegionE.NA),

    /**
     * Venezuela, RB
     */
    VenezuelaRB("Venezuela, RB", com.norrilin.Region.RegionE.NA),

    /**
     * Viet Nam
     */
    Vietnam("Vietnam", com.norrilin.Region.RegionE.NA),

    /**
     * Morocco
     */
    Morocco("Morocco", com.norrilin.Region.RegionE.Europe3),

    /**
     * Japan
     */
    Japan("Japan", com.norrilin.Region.RegionE.OPEN),

    /**
     * Unknown Region
     */
    Unknown("Unknown", com.norrilin.Region.RegionE.Unknown),

    /**
     * Open Region
     */
    OPEN("OPEN", com.norrilin.Region.RegionE.OPEN);

    /**
     * Display name that get matches exactly; it can differ from the constant name, e.g. HongKong
     * is "Hong Kong".
     */
    private String mName;
    /**
     * Library region sent to the reader; the same value is held by several constants.
     */
    private com.norrilin.Region.RegionE mSilionRegion;

    Region(String name, com.norrilin.Region.RegionE silionRegion) {
        this.mName = name;
        this.mSilionRegion = silionRegion;
    }

    /**
     * Get region indicated by name, return unknown if nothing match.
     *
     * @param name region name
     * @return corresponding Region
     */
    public static Region get(String name) {
        // The match is exact and case-sensitive, so "china" or "Hongkong" fall through to Unknown;
        // a null name also yields Unknown, since equals on null returns false.
        for (Region region : values()) {
            if (region.mName.equals(name)) {
                return region;
            }
        }
        return Region.Unknown;
    }

    com.norrilin.Region.RegionE getSilionRegion() {
        return mSilionRegion;
    }

    /**
     * Because of the shared values, this reverse lookup is lossy: NA returns NA (declared before
     * Algeria), Europe3 returns Europe, and OPEN returns Japan, since Japan is declared before
     * OPEN.
     */
    static Region getHonRegion(com.norrilin.Region.RegionE silionRegion) {
        for (Region region : values()) {
            if (region.getSilionRegion() == silionRegion) {
                return region;
            }
        }
        return Region.Unknown;
    }

    /**
     * get region name
     *
     * @return region name
     */
    public String getName() {
        return mName;
    }

    /**
     * The position equals ordinal(): China is 0, NA 1, Japan 24, OPEN 26. Every non-null constant
     * matches, so the fallback of 0 (China) is reached only for null.
     */
    static int getIndex(Region r) {
        for (int i = 0; i < Region.values().length; i++) {
            Region rr = Region.values()[i];
            if (rr == r) {
                return i;
            }
        }
        return 0;
    }
}
