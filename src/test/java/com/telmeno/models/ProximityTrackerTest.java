/*
 * Checks how ProximityTracker maps RSSI to proximity bands. The first reading sets the band at
 * once; later readings switch it only once four of them in a row agree and lie outside the 5 dB
 * margin around a border.
 */
package com.telmeno.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ranging.Proximity;

/** Beacon proximity bands from RSSI (defaults: near above -70 dBm, immediate above -40, 4 steady readings, 5 dB margin). */
public class ProximityTrackerTest {

    private static ProximityTracker trackerAt(int dbm) {
        ProximityTracker tracker = new ProximityTracker(null);
        tracker.updateRssi(dbm);
        return tracker;
    }

    @Test
    public void firstReadingSetsTheBand() {
        assertEquals(Proximity.NRProximityImmediate, trackerAt(-30).getProximity());
        assertEquals(Proximity.NRProximityNear, trackerAt(-55).getProximity());
        assertEquals(Proximity.NRProximityFar, trackerAt(-80).getProximity());
        // A positive RSSI fits no band and gives unknown.
        assertEquals(Proximity.NRProximityUnknown, trackerAt(5).getProximity());
    }

    @Test
    public void bandChangesAfterFourSteadyReadingsOnly() {
        ProximityTracker tracker = trackerAt(-30);
        for (int i = 0; i < 3; i++) {
            tracker.updateRssi(-55);
            assertEquals(Proximity.NRProximityImmediate, tracker.getProximity());
        }
        // The fourth -55 reading in a row is the one that moves the band from immediate to near.
        tracker.updateRssi(-55);
        assertEquals(Proximity.NRProximityNear, tracker.getProximity());
    }

    @Test
    public void readingsWithinTheMarginOfTheBorderKeepTheBand() {
        ProximityTracker leaving = trackerAt(-30);
        ProximityTracker approaching = trackerAt(-55);
        // -43 and -37 sit 3 dB on either side of the -40 border, inside the 5 dB margin, so six
        // readings change neither band.
        for (int i = 0; i < 6; i++) {
            leaving.updateRssi(-43);
            approaching.updateRssi(-37);
        }
        assertEquals(Proximity.NRProximityImmediate, leaving.getProximity());
        assertEquals(Proximity.NRProximityNear, approaching.getProximity());
    }
}
