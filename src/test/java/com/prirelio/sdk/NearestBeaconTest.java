/*
 * Checks how scan rounds choose the nearest beacon and when a change is sent to beacons-found.
 * Beacons of all regions are pooled and sorted by distance. A new nearest beacon is sent only when
 * its proximity differs from the next one, and three empty rounds in a row drop the nearest. With
 * fluctuation removed, a change must last three rounds in a row. Offline beacons from the API are
 * never sent.
 */
package com.prirelio.sdk;

import org.json.JSONArray;
import org.junit.Test;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How the nearest beacon is chosen from the scan rounds, and which one is notified. */
public class NearestBeaconTest extends SdkTestCase {

    /**
     * getNearestBeacon is null when no beacon is held, so its minor is read only when there is
     * one.
     */
    private String nearestMinor() {
        return sdk.getNearestBeacon() == null ? null : sdk.getNearestBeacon().get("minor");
    }

    @Test
    public void theBeaconsOfAllRegionsArePooledAndSortedByDistance() throws Exception {
        startScanning();

        // Sorted by distance: 2-1 at 0.4 m, 1-2 at 2.0 m, 1-1 at 6.0 m, which gives 600 cm for the
        // last one.
        round(beacon(1, 1, 6.0), beacon(2, 1, 0.4), beacon(1, 2, 2.0));

        JSONArray sorted = new JSONArray(beaconsFoundCalls().get(0).get("sorted_new_beacons"));
        assertEquals(3, sorted.length());
        assertEquals(2, sorted.getJSONObject(0).getInt("major"));
        assertEquals(2, sorted.getJSONObject(1).getInt("minor"));
        assertEquals(600, sorted.getJSONObject(2).getInt("distance_in_cm"));
        assertEquals("1", nearestMinor());
    }

    @Test
    public void aNewNearestBeaconIsNotifiedOnlyWhenItsProximityDiffersFromTheNext() throws Exception {
        startScanning();
        round(beacon(1, 1, 1.0));

        // 1-2 at 0.5 m is nearer than 1-1 at 1.0 m, yet the test expects both at the same
        // proximity, so nothing changes.
        round(beacon(1, 2, 0.5), beacon(1, 1, 1.0));
        assertEquals(1, beaconsFoundCalls().size());
        assertEquals("1", nearestMinor());

        // At 0.1 m, 1-2 has a different proximity from 1-1 at 1.0 m, so it becomes the nearest and
        // is sent.
        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        assertEquals(2, beaconsFoundCalls().size());
        assertEquals("2", nearestMinor());

        // The same nearest again is not sent a second time.
        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        assertEquals(2, beaconsFoundCalls().size());
    }

    @Test
    public void threeEmptyRoundsInARowDropTheNearestBeacon() throws Exception {
        startScanning();
        round(beacon(1, 1, 1.0));

        // Two empty rounds keep the nearest; the round with 1-1 resets the count, so the next two
        // empty rounds keep it as well.
        round();
        round();
        round(beacon(1, 1, 1.0));
        round();
        round();
        assertEquals("1", nearestMinor());
        // The third empty round in a row drops it, so the next sighting of 1-1 is sent anew.
        round();
        assertNull(sdk.getNearestBeacon());

        round(beacon(1, 1, 1.0));
        assertEquals(2, beaconsFoundCalls().size());
    }

    @Test
    public void withoutFluctuationALoneNewBeaconIsNotifiedAfterThreeRounds() throws Exception {
        // Set before scanning so the first rounds already run with the three-round rule.
        sdk.removeFluctuation(true);
        startScanning();
        round(beacon(1, 1, 1.0));
        assertEquals("1", nearestMinor());

        round(beacon(1, 2, 1.0));
        round(beacon(1, 2, 1.0));
        // The sighting of 1-1 breaks 1-2's run, so the count restarts and the next two rounds are
        // not enough.
        round(beacon(1, 1, 1.0));
        round(beacon(1, 2, 1.0));
        round(beacon(1, 2, 1.0));
        assertEquals(1, beaconsFoundCalls().size());
        // Third round in a row for 1-2, so it becomes the nearest and a second call is sent.
        round(beacon(1, 2, 1.0));
        assertEquals("2", nearestMinor());
        assertEquals(2, beaconsFoundCalls().size());
    }

    @Test
    public void withoutFluctuationANearerBeaconIsNotifiedAfterThreeRoundsWithoutATie() throws Exception {
        sdk.removeFluctuation(true);
        startScanning();
        round(beacon(1, 1, 1.0));

        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        // At 0.5 m, 1-2 ties with 1-1's proximity, which breaks the run like an absent round.
        round(beacon(1, 2, 0.5), beacon(1, 1, 1.0));
        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        assertEquals("1", nearestMinor());
        round(beacon(1, 2, 0.1), beacon(1, 1, 1.0));
        assertEquals("2", nearestMinor());
        assertEquals(2, beaconsFoundCalls().size());
    }

    @Test
    public void offlineBeaconsFromTheApiAreNotNotifiedWhateverTheCaseOfTheirUuid() throws Exception {
        // The scan UUID is given in lower case, while the offline list it is matched against may
        // be in another case.
        sdk.setUUIDScan("9099bbee-d0a1-45c5-9ef9-b5db71eb9143");
        // Only region major 1 is scanned.
        startScanning(1);

        round(DeviceStandIn.beacon("9099bbee-d0a1-45c5-9ef9-b5db71eb9143", 1, 74, 0.5),
                DeviceStandIn.beacon("9099bbee-d0a1-45c5-9ef9-b5db71eb9143", 1, 75, 3.0));
        // When offline beacon 74 is the nearest, nothing is sent, not even 75.
        assertEquals(0, beaconsFoundCalls().size());

        round(DeviceStandIn.beacon("9099bbee-d0a1-45c5-9ef9-b5db71eb9143", 1, 75, 0.5),
                DeviceStandIn.beacon("9099bbee-d0a1-45c5-9ef9-b5db71eb9143", 1, 74, 3.0));
        // With 75 the nearest it is sent, and 74 being nearby does not block it.
        assertEquals(1, beaconsFoundCalls().size());
        assertEquals("75", nearestMinor());
    }
}
