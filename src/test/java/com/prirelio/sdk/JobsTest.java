/*
 * Checks each public job of SRBeaconManager in the order an app uses it: configuration, Bluetooth
 * checks, loading and ranging, notifying found beacons, foreground and background, the periodic
 * device reset and cleanup. It also covers the helpers SRWebViewAdContent, SharedDataManager and
 * SimpleBeacon. Each test starts from the fresh SDK, BeaconManager and API that SdkTestCase
 * prepares, mostly through startScanning. Timed behaviour is driven by moving the main looper's
 * clock rather than by waiting.
 */
package com.prirelio.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One short test for each job of the SDK, as an app calls it. */
public class JobsTest extends SdkTestCase {

    /**
     * Turns each region into "uuid/major" and sorts the result, so a comparison does not depend on
     * the order of the library's region sets; Region identifiers print the UUID in lower case.
     */
    private static List<String> majors(Iterable<Region> regions) {
        List<String> majors = new ArrayList<String>();
        for (Region region : regions) majors.add(region.getId1() + "/" + region.getId2());
        Collections.sort(majors);
        return majors;
    }

    /**
     * Advances Robolectric's main-looper clock and runs every task that falls due, so minute-long
     * periods pass instantly.
     */
    private static void passMinutes(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES);
    }

    /**
     * Uses the capitalised aliases (SetContext, SetUUIDScan, SetExtraParams, GetNearestBeacon)
     * next to the lower-case setters and expects them to update the same state.
     */
    @Test
    public void configure() {
        assertSame(sdk, SRBeaconManager.getInstance());
        sdk.SetContext(app);
        sdk.fragmentActivity = activity;
        sdk.SetUUIDScan("9099bbee-d0a1-45c5-9ef9-b5db71eb9143");
        sdk.setNoOfRegions(3);
        // setNoOfRegions sets the count directly: 3 here.
        assertEquals(3, Const.NUMBER_OF_REGIONS);
        sdk.setCustomRegions(new int[]{4, 7});
        sdk.setWsToken("ws-token");
        sdk.setToken("app-token");
        sdk.setDebug(false);
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("user_id", "42");
        sdk.SetExtraParams(extra);

        assertSame(app, sdk.mContext);
        // setCustomRegions replaces the count with the number of majors given: {4, 7} gives 2.
        assertEquals(2, Const.NUMBER_OF_REGIONS);
        assertEquals("ws-token", Const.WS_TOKEN);
        assertEquals("app-token", Const.TOKEN);
        assertFalse(Const.DEBUG);
        // The test expects GetNearestBeacon to return the very map given to SetExtraParams.
        assertSame(extra, sdk.GetNearestBeacon());
        sdk.setSettings(app);
        sdk.loadBeaconScan();
        // The ranged regions use the scan UUID set above with the custom majors 4 and 7, not 1 to
        // 3.
        assertEquals(Arrays.asList("9099bbee-d0a1-45c5-9ef9-b5db71eb9143/4", "9099bbee-d0a1-45c5-9ef9-b5db71eb9143/7"),
                majors(beaconManager().getRangedRegions()));

        // Switched only after loadBeaconScan, because Const.API_BASE_URL is shared and the earlier
        // calls must still reach the local API.
        sdk.activatePreProd(true);
        assertEquals(Const.API_PRE_PROD_BASE_URL, Const.API_BASE_URL);
    }

    /**
     * setSettings alone, without loadBeaconScan, must already install the parser, set the
     * background periods and start monitoring.
     */
    @Test
    public void setSettingsPreparesTheBeaconManagerAndMonitorsOneRegionPerMajor() {
        sdk.setContext(app);
        sdk.setNoOfRegions(2);
        sdk.setSettings(app);

        List<BeaconParser> parsers = beaconManager().getBeaconParsers();
        assertEquals(1, parsers.size());
        // The SDK installs this one layout and no other, and the test expects it to be the only
        // parser.
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", parsers.get(0).getLayout());
        // Milliseconds: a 2 s background scan with 8 s between scans.
        assertEquals(2000, beaconManager().getBackgroundScanPeriod());
        assertEquals(8000, beaconManager().getBackgroundBetweenScanPeriod());
        // With 2 regions the majors are numbered 1 and 2; the UUID is lower-case because Region
        // identifiers print it that way.
        assertEquals(Arrays.asList(UUID.toLowerCase() + "/1", UUID.toLowerCase() + "/2"), majors(beaconManager().getMonitoredRegions()));
    }

    @Test
    public void verifyBluetoothShowsADialogWhenBluetoothIsOff() {
        sdk.setContext(app);
        sdk.fragmentActivity = activity;
        // Bluetooth is off by default here, but LE is supported, so verifyBluetooth returns true
        // and only warns.
        assertTrue(sdk.verifyBluetooth());
        assertEquals("Bluetooth not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The dialog must be shown on the app's activity window, not only on the application
        // context given to setContext.
        assertSame(activity, windowOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void verifyBluetoothTellsWhenTheDeviceHasNoBluetoothLe() {
        // Turning off the LE feature makes verifyBluetooth return false with a different title.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        sdk.setContext(app);
        sdk.fragmentActivity = activity;
        assertFalse(sdk.verifyBluetooth());
        assertEquals("Bluetooth LE not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertSame(activity, windowOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void loadBeaconScanSavesTheOfflineBeaconsThenRangesAndMonitorsEveryRegion() throws Exception {
        startScanning();

        assertEquals("app-token", api.requests("ws/beacon/get-offline-beacons").get(0).get("token"));
        JSONArray saved = new JSONArray(SharedDataManager.getSharedStringData(app, "offline_beacons"));
        assertEquals(3, saved.length());
        // The API's offline list has 3 beacons and the second one's minor is 683; the list is
        // saved as a JSON array string.
        assertEquals(683, saved.getJSONObject(1).getInt("minor"));
        assertTrue(beaconManager().isBound(sdk));
        assertEquals(2, beaconManager().getRangedRegions().size());
        assertEquals(2, beaconManager().getMonitoredRegions().size());
        // The SDK registers itself to receive ranging results.
        assertTrue(beaconManager().getRangingNotifiers().contains(sdk));
    }

    @Test
    public void setOfflineBeaconListKeepsItsBeaconsFromBeingNotified() throws Exception {
        startScanning();
        // Beacon 1-5 is added to the offline list after loading, so a round with it alone sends no
        // beacons-found call.
        sdk.setOfflineBeaconList(Arrays.asList(new SimpleBeacon(UUID, 1, 5)));

        round(beacon(1, 5, 1.0));
        assertEquals(0, beaconsFoundCalls().size());
    }

    @Test
    public void rangingSendsTheFoundBeaconsAndShowsTheAlertWhoseOkOpensTheAd() throws Exception {
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("user_id", "42");
        // Extra params set before the scan are added to every beacons-found call, as the user_id
        // below shows.
        sdk.setExtraParams(extra);
        startScanning();
        sdk.appInForeground();

        // The beacons come in far-first order; the sorted list must put 1-1 at 1.5 m first.
        round(beacon(2, 9, 3.0), beacon(1, 1, 1.5));

        Map<String, String> call = beaconsFoundCalls().get(0);
        JSONArray sorted = new JSONArray(call.get("sorted_new_beacons"));
        assertEquals(1, sorted.getJSONObject(0).getInt("minor"));
        // The distance is sent in whole centimetres: 1.5 m gives 150.
        assertEquals(150, sorted.getJSONObject(0).getInt("distance_in_cm"));
        assertEquals(9, sorted.getJSONObject(1).getInt("minor"));
        assertEquals("app-token", call.get("token"));
        // The device code the test expects from the device that SdkTestCase prepares.
        assertEquals("a1b2c3d4e5f60718", call.get("device_code"));
        assertEquals("42", call.get("user_id"));

        Dialog alert = ShadowDialog.getLatestDialog();
        assertSame(activity, windowOf(alert));
        assertEquals("Welcome to the demo outlet: 20% off today.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click posts its work to the main looper, so the started activity only appears
        // after idling.
        idleMain();
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRWebViewAdContent.class.getName(), ad.getComponent().getClassName());
        // The full ad URL: beacon as "major-minor", then the device id and the device's language.
        assertEquals(api.baseUrl() + "ad/display?beacon=1-1&device_id=a1b2c3d4e5f60718&language=en_US", ad.getStringExtra("url"));
    }

    @Test
    public void getNearestBeaconGivesTheNearestBeacon() throws Exception {
        startScanning();
        round(beacon(1, 1, 1.5));

        Map<String, String> nearest = sdk.getNearestBeacon();
        // The uuid is given without dashes and in lower case, unlike UUID.
        assertEquals(UUID.replace("-", "").toLowerCase(), nearest.get("uuid"));
        assertEquals("1", nearest.get("major"));
        assertEquals("1", nearest.get("minor"));
        // The timestamp is in seconds, allowed to be up to 5 s from now.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(nearest.get("timestamp")), 5);
    }

    @Test
    public void appInForegroundAndBackgroundSetTheScanPeriodsAndTheStoredFlag() {
        startScanning();
        // The default true is used on purpose: reading false proves startScanning stored false
        // rather than leaving the key unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("foreground", true));

        sdk.appInBackground();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("foreground", true));
        assertEquals(8000, beaconManager().getBackgroundBetweenScanPeriod());
        sdk.appInForeground();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("foreground", false));
        // In the foreground the scan lasts 1500 ms and the between-scan background period drops
        // from 8000 to 2000 ms.
        assertEquals(1500, beaconManager().getForegroundScanPeriod());
        assertEquals(2000, beaconManager().getBackgroundBetweenScanPeriod());
    }

    @Test
    public void didEnterRegionRestartsRangingInEveryRegion() throws Exception {
        startScanning();
        // Copied first, because stopping ranging changes the library's region collection during
        // the loop.
        for (Region region : new ArrayList<Region>(beaconManager().getRangedRegions())) {
            beaconManager().stopRangingBeaconsInRegion(region);
        }

        // Any region entered restarts ranging in both regions, whatever its id.
        sdk.didEnterRegion(new Region("myRangingUniqueId1", null, null, null));
        assertEquals(2, beaconManager().getRangedRegions().size());
    }

    @Test
    public void resetDeviceSendsTheDeviceCodeAndGivesTheAnswer() throws Exception {
        startScanning();

        String answer = sdk.resetDevice();
        assertEquals("a1b2c3d4e5f60718", new JSONObject(answer).getJSONObject("body").getString("device_code"));
        assertEquals("app-token", api.requests("ws/beacon/reset-device").get(0).get("token"));
    }

    @Test
    public void deviceResetPeriodicityCallsResetEveryPeriodUntilRemoved() {
        startScanning();
        sdk.setDeviceResetPeriodicityInMinutes(2);

        passMinutes(1);
        assertEquals(0, api.requests("ws/beacon/reset-device").size());
        passMinutes(1);
        int afterFirstPeriod = api.requests("ws/beacon/reset-device").size();
        assertTrue(afterFirstPeriod > 0);
        passMinutes(2);
        assertEquals(afterFirstPeriod + 1, api.requests("ws/beacon/reset-device").size());

        // After removal, 10 minutes pass without any new call; setting the period again restarts
        // the calls.
        sdk.removeDeviceResetPeriodicityInMinutes();
        passMinutes(10);
        assertEquals(afterFirstPeriod + 1, api.requests("ws/beacon/reset-device").size());

        sdk.setDeviceResetPeriodicityInMinutes(1);
        passMinutes(1);
        assertTrue(api.requests("ws/beacon/reset-device").size() > afterFirstPeriod + 1);
    }

    @Test
    public void cleanupUnbindsAndStopsThePeriodicReset() {
        startScanning();
        sdk.setDeviceResetPeriodicityInMinutes(1);
        passMinutes(1);
        int calls = api.requests("ws/beacon/reset-device").size();

        // After cleanup the SDK is unbound and 5 more minutes bring no reset-device call.
        sdk.cleanup();
        assertFalse(beaconManager().isBound(sdk));
        passMinutes(5);
        assertEquals(calls, api.requests("ws/beacon/reset-device").size());
    }

    @Test
    public void adContentShowsThePageAtItsUrlExtra() {
        Intent intent = new Intent(app, SRWebViewAdContent.class).putExtra("url", api.baseUrl() + "ad/display?beacon=1-1");
        SRWebViewAdContent page = Robolectric.buildActivity(SRWebViewAdContent.class, intent).setup().get();

        // SRWebViewAdContent's content view holds just the WebView, so child 0 is the page.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(api.baseUrl() + "ad/display?beacon=1-1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sharedDataManagerKeepsEachTypeUntilCleared() {
        SharedDataManager.putSharedStringData(app, "s", "text");
        SharedDataManager.putSharedIntData(app, "i", 7);
        SharedDataManager.putSharedFloatData(app, "f", 1.5f);
        SharedDataManager.putSharedBooleanData(app, "b", true);
        assertEquals("text", SharedDataManager.getSharedStringData(app, "s"));
        assertEquals(7, SharedDataManager.getSharedIntData(app, "i"));
        assertEquals(1.5f, SharedDataManager.getSharedFloatData(app, "f"), 0);
        assertTrue(SharedDataManager.getSharedBooleanData(app, "b"));

        SharedDataManager.clearSharedAllData(app);
        // Cleared keys read back as the getters' defaults: "not_avail", 0 and false.
        assertEquals("not_avail", SharedDataManager.getSharedStringData(app, "s"));
        assertEquals(0, SharedDataManager.getSharedIntData(app, "i"));
        assertFalse(SharedDataManager.getSharedBooleanData(app, "b"));
    }

    @Test
    public void simpleBeaconIdentityEqualityOrderingAndWsCallAge() {
        SimpleBeacon near = new SimpleBeacon("48de4980-968d-11e4-b4a9-0800200c9a66", 1, 2, 0.5);
        SimpleBeacon far = new SimpleBeacon(UUID, "1", "2", 4.0);

        // The identity is the UUID in upper case without dashes, then "-major-minor".
        assertEquals("48DE4980968D11E4B4A90800200C9A66-1-2", near.getUniqueBeaconIdentity());
        // The separator keeps majors and minors apart: 1/23 and 12/3 give different identities.
        assertNotEquals(new SimpleBeacon(UUID, 1, 23).getUniqueBeaconIdentity(), new SimpleBeacon(UUID, 12, 3).getUniqueBeaconIdentity());
        // Equality and hashCode ignore distance and whether the UUID and ids came as strings,
        // numbers or in another case.
        assertEquals(near, far);
        assertEquals(near.hashCode(), far.hashCode());
        assertNotEquals(near, new SimpleBeacon(UUID, 1, 3));
        // Ordering is by distance: 0.5 m comes before 4.0 m.
        assertTrue(near.compareTo(far) < 0);
        assertTrue(far.compareTo(near) > 0);

        // A beacon never called is outdated; after updateTimeCallWS it is fresh until its call
        // time is more than 10000 ms old.
        assertTrue(near.isWsCallOutdated());
        near.updateTimeCallWS();
        assertFalse(near.isWsCallOutdated());
        near.timeWsCall -= 10001;
        assertTrue(near.isWsCallOutdated());
    }
}
