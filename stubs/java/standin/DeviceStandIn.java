/*
 * STAND-IN for the device: the Bluetooth radio and the host setup that a phone has. Nothing scans
 * under Robolectric, so scanRound hands altbeacon Beacons to the BeaconManager's range notifiers,
 * one call per ranged region with the beacons that region matches, as the library's scanner does
 * after a scan cycle, then waits until the round's evaluation (a thread the SDK starts) has run and
 * the main looper is idle.
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class DeviceStandIn {
    /** A phone with Bluetooth LE and an ANDROID_ID. */
    public static void setUp(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** A beacon as the radio reports it, at the distance (metres) it measured. */
    public static Beacon beacon(String uuid, int major, int minor, final double distance) {
        Beacon seen = new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setTxPower(-59).setRssi(-65).build();
        return new Beacon(seen) {
            {
                mDistance = distance;
            }
        };
    }

    /** One scan cycle that sees these beacons. */
    public static void scanRound(Context context, Beacon... beacons) throws InterruptedException {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        for (Region region : manager.getRangedRegions()) {
            List<Beacon> inRegion = new ArrayList<Beacon>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) inRegion.add(beacon);
            }
            for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
