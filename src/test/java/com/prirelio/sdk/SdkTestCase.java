/*
 * Base of the SDK tests: before each test it clears the singletons kept in statics, resets Const's
 * shared settings, starts a fresh BeaconApiStandIn, prepares the device through DeviceStandIn and
 * builds an activity for dialogs. Tests then usually call startScanning, feed rounds of beacons
 * through round, and read the API's recorded requests. After each test cleanup runs before the API
 * stops.
 */
package com.prirelio.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standin.BeaconApiStandIn;
import standin.DeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/** A device with the API stand-in; each test starts from a fresh SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Upper-case with dashes; tests compare against the lower-case or dashless forms the SDK
     * produces where needed.
     */
    protected static final String UUID = "48DE4980-968D-11E4-B4A9-0800200C9A66";

    protected Application app;
    protected Activity activity;
    protected BeaconApiStandIn api;
    protected SRBeaconManager sdk;

    @Before
    public void setUpDeviceAndApi() throws Exception {
        // The SDK, altbeacon's BeaconManager and its monitored regions, and Const's settings live
        // in statics, which outlive a test in Robolectric's sandbox.
        clearStatic(SRBeaconManager.class, "_INSTANCE");
        // Clearing the singleton makes getInstanceForApplication build a new BeaconManager with no
        // parsers, regions or bindings left from an earlier test.
        clearStatic(BeaconManager.class, "sInstance");
        clearStatic(MonitoringStatus.class, "sInstance");
        // The token is reset to "" so a test that never sets one sends an empty token, as
        // AnswerTest checks.
        Const.TOKEN = "";
        Const.WS_TOKEN = "";
        Const.UUID = UUID;
        api = BeaconApiStandIn.start();
        // Set before any SDK call, because every request reads this shared base URL.
        Const.API_BASE_URL = api.baseUrl();
        app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        // A plain activity is enough as the window the SDK's dialogs are shown on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken after the clearing above, so it is a new instance.
        sdk = SRBeaconManager.getInstance();
    }

    @After
    public void stopApi() {
        // cleanup runs first so the binding is released and the periodic reset is stopped while
        // the API still answers.
        sdk.cleanup();
        api.stop();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds private fields too; setAccessible lets the static be set to null.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The SDK set up as an app does, with regions of these majors (none given: 1 and 2). */
    protected void startScanning(int... majors) {
        sdk.setContext(app);
        sdk.fragmentActivity = activity;
        sdk.setToken("app-token");
        // Custom majors replace the default count, so startScanning(1) scans region 1 only.
        if (majors.length > 0) sdk.setCustomRegions(majors);
        else sdk.setNoOfRegions(2);
        sdk.setSettings(app);
        sdk.loadBeaconScan();
        // Runs what loading posted to the main looper, so each test starts with ranging in place.
        idleMain();
    }

    protected static Beacon beacon(int major, int minor, double distance) {
        // Every test beacon shares UUID, so only major, minor and distance in metres differ.
        return DeviceStandIn.beacon(UUID, major, minor, distance);
    }

    protected void round(Beacon... beacons) throws InterruptedException {
        // Each call is one scan round; calling it with no beacons gives an empty round.
        DeviceStandIn.scanRound(app, beacons);
    }

    protected BeaconManager beaconManager() {
        return BeaconManager.getInstanceForApplication(app);
    }

    /**
     * Each recorded call is a map of its form parameters, in the order received.
     */
    protected List<Map<String, String>> beaconsFoundCalls() {
        return api.requests("ws/beacon/beacons-found");
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The activity whose window shows the dialog, or null when it is shown on none. */
    protected static Activity windowOf(Dialog dialog) {
        Context context = dialog.getContext();
        // Dialog contexts are often wrappers such as a themed context, so base contexts are
        // unwrapped until an Activity or a context that is not a wrapper is reached.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    protected static void idleMain() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
