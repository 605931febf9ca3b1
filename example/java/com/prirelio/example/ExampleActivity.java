package com.prirelio.example;

import android.app.Activity;
import android.os.Bundle;

import com.prirelio.sdk.SRBeaconManager;

/**
 * An app's activity that uses the SDK: it starts the beacon scan when created, tells the SDK
 * whether the app is in the foreground, and cleans up when destroyed.
 */
public class ExampleActivity extends Activity {

    /**
     * onCreate starts the scan, so a token set later would never reach the first API call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SRBeaconManager beacons = SRBeaconManager.getInstance();
        beacons.setContext(getApplicationContext());
        beacons.fragmentActivity = this;
        beacons.setToken("example-app-token");
        // The region count has to be set before setSettings, which monitors one region for each
        // major from 1 up to this count.
        beacons.setNoOfRegions(3);
        beacons.setSettings(getApplication());
        beacons.verifyBluetooth();
        beacons.loadBeaconScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SRBeaconManager.getInstance().appInForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SRBeaconManager.getInstance().appInBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the SDK from the beacon service and stops any periodic device reset.
        SRBeaconManager.getInstance().cleanup();
    }
}
