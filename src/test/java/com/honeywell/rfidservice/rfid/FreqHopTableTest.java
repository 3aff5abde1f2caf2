/*
 * Tests FreqHopTable: every Region's hop table may use only frequencies from the 50-entry
 * ALL_AVAILABLE list, Unknown's table must be empty and NA's must not be.
 */
package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class FreqHopTableTest {

    /** The flash bitmap keeps only entries of ALL_AVAILABLE, so no region may use another. */
    @Test
    public void everyRegionTableLiesWithinAllAvailable() {
        assertEquals(50, FreqHopTable.ALL_AVAILABLE.length);
        for (Region r : Region.values()) {
            for (int f : FreqHopTable.get(r)) {
                // The check is a linear scan per frequency, and the message names the region and
                // frequency that broke the rule.
                assertTrue(r + " uses " + f, Arrays.stream(FreqHopTable.ALL_AVAILABLE).anyMatch(a -> a == f));
            }
        }
        assertEquals(0, FreqHopTable.get(Region.Unknown).length);
        assertTrue(FreqHopTable.get(Region.NA).length > 0);
    }
}
