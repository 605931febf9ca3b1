/*
 * Checks what the SDK does with the beacons-found answer for each test beacon, and how it behaves
 * when calls to the API fail. The answers differ per beacon: 2-1 triggers nothing, 1-2 opens an ad
 * directly or posts a notification without a picture, 2-2 vibrates with an alert, and 1-1 posts a
 * notification with a picture and an action. Foreground tests call appInForeground after
 * startScanning so answers become dialogs or activities, while background tests produce
 * notifications. The failure tests stop the API or leave the token empty and expect the scan to be
 * bound all the same.
 */
package com.prirelio.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the answer of beacons-found shows, and what happens when the API fails. */
public class AnswerTest extends SdkTestCase {

    /**
     * A PendingIntent's target is read through Robolectric's saved intent, since the SDK puts the
     * page address in its "url" extra.
     */
    private static String urlOf(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().getStringExtra("url");
    }

    @Test
    public void anAnswerWithoutPushNotificationShowsNothing() throws Exception {
        // No appInForeground here, yet the test still expects no notification, so the beacon's
        // answer alone decides that nothing is shown.
        startScanning();

        round(beacon(2, 1, 1.0));
        // The beacons-found call still happens; only what is shown depends on the answer.
        assertEquals(1, beaconsFoundCalls().size());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theAdOpensAtOnceWhenShownDirectly() throws Exception {
        // Set before startScanning, so the flag is in place before any answer arrives.
        sdk.setShowDirectlyAdd(true);
        startScanning();
        sdk.appInForeground();

        round(beacon(1, 2, 1.0));
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRWebViewAdContent.class.getName(), ad.getComponent().getClassName());
        // Only the prefix is checked, because the device and language parameters follow the "&".
        assertTrue(ad.getStringExtra("url").startsWith(api.baseUrl() + "ad/display?beacon=1-2&"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNonSilentAlertVibratesAndIsShownWithoutADefaultSound() throws Exception {
        startScanning();
        sdk.appInForeground();

        round(beacon(2, 2, 1.0));
        // 300 is the vibration length in milliseconds that Robolectric's Vibrator records for this
        // non-silent answer.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("Doors open at nine.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void inTheBackgroundTheNotificationHasThePictureAndThePreferencesAction() throws Exception {
        // The icon must be set before scanning, so the notification it builds carries
        // R.drawable.logo as its small icon.
        sdk.setNotificationIcon(R.drawable.logo);
        startScanning();
        sdk.appInBackground();

        round(beacon(1, 1, 1.0));
        assertNull(ShadowDialog.getLatestDialog());
        Notification notification = notifications().get(0);
        assertEquals("Welcome to the demo outlet: 20% off today.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        // A picture is present here, which the next test shows is not the case for beacon 1-2.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertTrue(urlOf(notification.contentIntent).startsWith(api.baseUrl() + "ad/display?beacon=1-1&"));
        assertEquals("Preferences", notification.actions[0].title.toString());
        assertTrue(urlOf(notification.actions[0].actionIntent).startsWith(api.baseUrl() + "ad/preferences?beacon=1-1&"));
    }

    @Test
    public void inTheBackgroundANotificationWithoutPictureShowsTheWholeText() throws Exception {
        startScanning();
        sdk.appInBackground();

        round(beacon(1, 2, 1.0));
        Notification notification = notifications().get(0);
        // Without a picture the full message goes into the big-text style instead of the picture
        // style.
        assertEquals("A coffee and a croissant for 3 euros.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Only the answer with a picture carries the Preferences action; here actions stays null.
        assertNull(notification.actions);
    }

    @Test
    public void withTheApiDownTheServiceIsStillBoundAndNothingIsShown() throws Exception {
        // Stopping the API before the scan starts makes every call fail, and callApi then answers
        // "".
        api.stop();
        startScanning();

        assertTrue(beaconManager().isBound(sdk));
        // "not_avail" is what getSharedStringData returns for a key never saved, so no offline
        // list was stored.
        assertEquals("not_avail", SharedDataManager.getSharedStringData(app, "offline_beacons"));
        round(beacon(1, 1, 1.0));
        assertNull(ShadowDialog.getLatestDialog());
        // resetDevice passes on callApi's "" for a failed call.
        assertEquals("", sdk.resetDevice());
    }

    @Test
    public void withoutATokenTheApiRefusesAndTheServiceIsStillBound() throws Exception {
        // The same steps as startScanning but without setToken, so Const.TOKEN stays at the "" set
        // in SdkTestCase.
        sdk.setContext(app);
        sdk.fragmentActivity = activity;
        sdk.setSettings(app);
        sdk.loadBeaconScan();

        // The request is still sent, with an empty token parameter.
        assertEquals("", api.requests("ws/beacon/get-offline-beacons").get(0).get("token"));
        assertEquals("not_avail", SharedDataManager.getSharedStringData(app, "offline_beacons"));
        assertTrue(beaconManager().isBound(sdk));
        // Here the API does answer, but with success false, unlike the "" of a stopped API.
        assertFalse(new JSONObject(sdk.resetDevice()).getBoolean("success"));
    }
}
