/*
 * Runs ExampleActivity under Robolectric as an app would, against BeaconApiStandIn and
 * DeviceStandIn, and prints each stage instead of asserting. It walks through start-up, a
 * foreground scan round whose alert is confirmed to open the ad page, a background round that
 * posts notifications, and a device reset. The activity's lifecycle, driven by the controller, is
 * what moves the SDK between foreground and background.
 */
package com.prirelio.sdk;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prirelio.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.BeaconApiStandIn;
import standin.DeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the example: runs ExampleActivity under Robolectric (the SDK's Android host
 * here), with the API stand-in in place of the web API and the device stand-in in place of the
 * Bluetooth radio, and prints what came back. Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Every result goes to standard output with one prefix, so the run can be read as a
     * transcript.
     */
    private static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }

    @Test
    public void runTheExampleApp() throws Exception {
        // The API has to be running before the activity is built, because onCreate's
        // loadBeaconScan calls it at once.
        BeaconApiStandIn api = BeaconApiStandIn.start();
        // Const.API_BASE_URL is a static the SDK reads for each call, so pointing it here sends
        // every request of this run to the local API.
        Const.API_BASE_URL = api.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        // With Bluetooth on, verifyBluetooth has nothing to warn about, so the dialog line below
        // should print "none".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // setup() runs create, start and resume, so onResume has already called appInForeground
        // and the first round is handled as foreground.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // The latest dialog is read before any round, so it can only come from verifyBluetooth.
        print("Bluetooth dialog", ShadowDialog.getLatestDialog() == null ? "none, Bluetooth is on" : "shown");
        print("Offline beacons loaded", SharedDataManager.getSharedStringData(app, "offline_beacons"));

        // Beacon 1-2 at 1.2 m is nearer than 2-1 at 4.0 m, so it should be reported as the nearest
        // beacon.
        DeviceStandIn.scanRound(app, DeviceStandIn.beacon(Const.UUID, 1, 2, 1.2), DeviceStandIn.beacon(Const.UUID, 2, 1, 4.0));
        print("Nearest beacon", SRBeaconManager.getInstance().getNearestBeacon());
        Dialog alert = ShadowDialog.getLatestDialog();
        print("Alert", ((TextView) alert.findViewById(android.R.id.message)).getText());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click's work is run on the main looper before the started activity is read;
        // without this the intent can still be missing.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The ad activity is built from the intent the alert started, so its WebView loads that
        // intent's "url" extra.
        SRWebViewAdContent page = Robolectric.buildActivity(SRWebViewAdContent.class, opened).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        print("Page opened after OK", shadowOf(webView).getLastLoadedUrl());

        // Pausing runs onPause, which calls appInBackground, so the next round's answer is posted
        // as a notification instead of a dialog.
        controller.pause();
        DeviceStandIn.scanRound(app, DeviceStandIn.beacon(Const.UUID, 1, 1, 0.8));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // actions can be null when the answer has no picture (see AnswerTest), which the check
            // below handles; the "url" extra of the content intent is the page the notification
            // opens.
            print("Notification in the background", notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + " | picture: " + (notification.extras.get(Notification.EXTRA_PICTURE) != null)
                    + " | action: " + (notification.actions == null ? "none" : notification.actions[0].title)
                    + " | opens: " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
        }

        // Prints the raw answer of reset-device; it is "" when the call fails.
        print("Reset device answer", SRBeaconManager.getInstance().resetDevice());
        // Destroy runs cleanup before the API stops, so no periodic call targets a stopped server.
        controller.destroy();
        api.stop();
    }
}
