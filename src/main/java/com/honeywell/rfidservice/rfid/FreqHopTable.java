package com.honeywell.rfidservice.rfid;

import java.util.Arrays;

/**
 * Hop frequencies, in kHz. The sled's flash keeps a region's table as one bit per entry of
 * ALL_AVAILABLE, so every table here is a subset of it.
 */
public class FreqHopTable {

    /** The European channels 865.7 to 867.5 MHz, then 902.75 to 925.25 MHz in 500 kHz steps. */
    public static final int[] ALL_AVAILABLE = new int[50];

    static {
        int[] europe = {865700, 866300, 866900, 867500};
        System.arraycopy(europe, 0, ALL_AVAILABLE, 0, europe.length);
        for (int i = europe.length; i < ALL_AVAILABLE.length; i++) {
            ALL_AVAILABLE[i] = 902750 + (i - europe.length) * 500;
        }
    }

    /**
     * The whole hop table of a region: the entries of ALL_AVAILABLE inside its band. Unknown has
     * none; OPEN, which the module runs as NA, has NA's.
     */
    public static int[] get(Region r) {
        switch (r) {
            case China:
            case HongKong:
            case Singapore:
            case Thailand:
                return band(920000, 925000);
            case NA:
            case Chile:
            case Peru:
            case OPEN:
                return band(902000, 928000);
            case Europe:
                return band(865600, 867600);
            case India:
                return band(865000, 867000);
            case Russian:
                return band(866000, 868000);
            case Morocco:
                return band(867000, 868000);
            case Algeria:
                return band(915000, 921000);
            case ANZ:
                return band(920000, 926000);
            case Bangladesh:
                return band(925000, 927000);
            case Brazil:
                return band(915000, 928000);
            case BruneiDarussalam:
            case Indonesia:
                return band(923000, 925000);
            case Israel:
                return band(915000, 917000);
            case Korea:
                return band(917000, 921000);
            case Malaysia:
                return band(919000, 923000);
            case SouthAfrica:
                return band(915000, 919000);
            case Taiwan:
            case VenezuelaRB:
                return band(922000, 928000);
            case Vietnam:
                return band(918000, 923000);
            case Japan:
                return band(916700, 920900);
            default:
                return new int[0];
        }
    }

    private static int[] band(int fromKHz, int toKHz) {
        int[] table = new int[ALL_AVAILABLE.length];
        int n = 0;
        for (int f : ALL_AVAILABLE) {
            if (f >= fromKHz && f <= toKHz) {
                table[n++] = f;
            }
        }
        return Arrays.copyOf(table, n);
    }
}
