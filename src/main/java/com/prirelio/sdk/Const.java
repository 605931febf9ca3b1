/*
 * Static helpers for scan timing and detection thresholds, device identification, network and
 * Bluetooth checks, user feedback (logs, toasts, vibration with sound, one confirmation dialog)
 * and app metadata. The main path is getDeviceUuid. It reads a cached id through SharedDataManager
 * and, when that is missing, tries the ANDROID_ID setting, then the wlan0 MAC address, then a
 * generated id. The chosen id is saved so later calls return it directly. The dialog and its
 * builder are static fields shared by showMessageOKCancel and dismissMessageOKCancel. Nearly every
 * method catches its own exceptions and returns a default value instead of throwing.
 */
package com.prirelio.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Const
{
    /* Scan periods */
    protected static final int FOREGROUND_SCAN_PERIOD = 1500;
    /**
     * Each foreground value is shorter than its background counterpart: 1500 against 2000 for the
     * scan, and 2000 against 8000 between scans.
     */
    protected static final int FOREGROUND_BETWEEN_SCAN_PERIOD = 2000;
    protected static final int BACKGROUND_SCAN_PERIOD = 2000;
    protected static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 8000;

    /**
     * Only the dialog most recently shown by showMessageOKCancel is held here, and
     * dismissMessageOKCancel acts on that one.
     */
    private static AlertDialog alertDialog;
    private static AlertDialog.Builder alertDialogBuilder;

    protected static final int NEW_MULTI_BEACON_FOUND_CHECK_COUNT = 3;
    protected static final int MIN_NEW_SINGLE_BEACON_FOUND_COUNT_CHECK = 3;
    protected static final int LAST_NOTIFY_BEACON_TIME_PERIOD = 9000;
    protected static final int NO_BEACON_FOUND_CHECK_COUNT = 3;

    protected static String API_BASE_URL = "https://beacon-api.example/";
    protected static String API_PRE_PROD_BASE_URL = "https://preprod.beacon-api.example/";
    protected static String TOKEN = "";
    protected static String WS_TOKEN = "";
    protected static String UUID = "48DE4980-968D-11E4-B4A9-0800200C9A66";
    /**
     * Gates showLogs: while true, messages go to the verbose log, and while false nothing is
     * logged.
     */
    protected static boolean DEBUG = true;
    protected static int NUMBER_OF_REGIONS = 5;
    /**
     * IMMEDIATE and NEAR are the upper bounds getProximity tests with strict less-than. They are
     * not final, so changing them at runtime changes how later distances are classified.
     */
    protected static double IMMEDIATE = 0.2;
    protected static double NEAR = 5;

    /**
     * Fixed JSON response text with a success flag, an action_id and a body array of beacon
     * entries, each with id, uuid, major and minor.
     */
    protected static String tempOfflineBeacons = "{\n" +
            "  \"success\": true,\n" +
            "  \"action_id\": \"get-offline-beacons\",\n" +
            "  \"body\": [\n" +
            "    {\n" +
            "      \"id\": 21,\n" +
            "      \"uuid\": \"9099bbee-d0a1-45c5-9ef9-b5db71eb9143\",\n" +
            "      \"major\": 1,\n" +
            "      \"minor\": 74\n" +
            "    },\n" +
            "    {\n" +
            "      \"id\": 22,\n" +
            "      \"uuid\": \"48DE4980-968D-11E4-B4A9-0800200C9A66\",\n" +
            "      \"major\": 3,\n" +
            "      \"minor\": 683\n" +
            "    },\n" +
            "    {\n" +
            "      \"id\": 23,\n" +
            "      \"uuid\": \"48DE4980-968D-11E4-B4A9-0800200C9A66\",\n" +
            "      \"major\": 3,\n" +
            "      \"minor\": 659\n" +
            "    }\n" +
            "  ]\n" +
            "}";

    /**
     * Fixed JSON response text whose body holds an outlet name, notification text, redirect URL,
     * silent-mode flag, image URL and push flag.
     */
    protected static String tempNewBeaconFound = "{\n" +
            "  \"success\": true,\n" +
            "  \"body\": {\n" +
            "    \"outlet_name\": \"demo_outlet\",\n" +
            "    \"notification_text\": \"Beacon Hub is a digital convergence platform that connects restaurants, streets, campuses, and cities to people. Create digital signage campaigns and beacon-powered notifications for your mobile app in minutes with Beacon Hub. Boost the power of future campaigns by collecting data and tracking analytics.\",\n" +
            "    \"redirect_url\": \"https://cloud.beacon-api.example/ad/display?event_id=4730&beacon_id=21&beacon_found_id=5070948&device_id=2&display_preferences=true&language=fr&display_history_notif=true\",\n" +
            "    \"is_silent_mode\": true,\n" +
            "    \"notification_image_url\": \"https://i.ytimg.com/vi/dxF0AVbjByU/maxresdefault.jpg\",\n" +
            "    \"push_notification\": true\n" +
            "  }\n" +
            "}";

    /* Check network connectivity */
    protected static boolean haveNetworkConnection(Context context)
    {
        // Never reassigned, so the method returns false only when looking up the connectivity
        // service or the network info throws.
        boolean haveConnection = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // A network that is still connecting already counts as connected, and no active
            // network gives false.
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return haveConnection;
    }

    /* Get device id/uuid */
    protected static String getDeviceUuid(Context context)
    {
        String device_uuid = "UNKNOWN";

        // Only a value missing from the cache starts the fallback chain. Once an id is saved,
        // every later call returns it unchanged, including a generated one.
        try
        {
            /* Get device id from shared data */
            device_uuid = SharedDataManager.getSharedStringData(context, "device_uuid");

            // The value counts as missing when it is null, empty, the literal "null", "UNKNOWN" or
            // "not_avail"; "not_avail" is what SharedDataManager returns for an absent key, and the
            // settings id or the wifi MAC address may be null.
            if (device_uuid == null || device_uuid.isEmpty() || device_uuid.equals("null") ||
                    device_uuid.equals("UNKNOWN") || device_uuid.equals("not_avail"))
            {
                /* First fall back to the settings device id */
                device_uuid = getDeviceSettingId(context);

                /* Then the mac address */
                if (device_uuid == null || device_uuid.isEmpty() || device_uuid.equals("null") ||
                        device_uuid.equals("UNKNOWN") || device_uuid.equals("not_avail"))
                {
                    // Reached when ANDROID_ID is null, empty or a placeholder value; on API
                    // 23+ this reads the wlan0 interface, earlier it asks WifiManager.
                    device_uuid = getDeviceMacId(context);

                    /* Last load custom */
                    if (device_uuid == null || device_uuid.isEmpty() || device_uuid.equals("null") ||
                            device_uuid.equals("UNKNOWN") || device_uuid.equals("not_avail"))
                    {
                        // Reached only when both the setting id and the MAC address are unusable,
                        // for example when no wlan0 interface is found and getMacAddress returns
                        // an empty string.
                        device_uuid = getDeviceCustomId();
                    }
                }

                /* Save device_uuid in shared data */
                SharedDataManager.putSharedStringData(context, "device_uuid", device_uuid);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // If something throws partway, device_uuid may still hold the cached placeholder or a
            // missing value. A generated id is returned then, but it is not saved, so the next
            // call runs the chain again.
            if (device_uuid == null || device_uuid.isEmpty() || device_uuid.equals("null") ||
                    device_uuid.equals("UNKNOWN") || device_uuid.equals("not_avail"))
            {
                /* Last load custom */
                device_uuid = getDeviceCustomId();
            }
        }

        return device_uuid;
    }

    /* Get setting device id */
    private static String getDeviceSettingId(Context context)
    {
        // Returned only when the lookup throws. A null from Settings is returned as it is, and
        // getDeviceUuid treats it as missing.
        String deviceID = "UNKNOWN";

        try
        {
            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return deviceID;
    }

    /* Get device mac address */
    private static String getDeviceMacId(Context context)
    {
        String macAdress = "UNKNOWN";

        try
        {
            // From API 23 the address is read from the network interfaces rather than from
            // WifiManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                macAdress = getMacAddress();
            else
            {
                WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                macAdress = wifiInf.getMacAddress();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // "UNKNOWN" means the lookup threw, and getDeviceUuid treats that value as missing.
        return macAdress;
    }

    /* Get device mac id for sdk >= 23 */
    private static String getMacAddress()
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            // All interfaces are listed, but only the first one whose name equals wlan0, ignoring
            // case, is used.
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : interfaces)
            {
                if (nif.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = nif.getHardwareAddress();
                    // An interface with no hardware address gives an empty string, which
                    // getDeviceUuid treats as missing.
                    if (macBytes == null)
                        return "";

                    // Bytes are masked to 0–255 and written as lowercase hex. For example, 0x0A
                    // gives "a", is padded to "0a:", and -1 gives 255, which becomes "ff:".
                    for (byte b : macBytes)
                    {
                        /* Two hex digits per byte, separated by ':' */
                        if (Integer.toHexString(b & 0xFF).length() > 1)
                            sb.append(Integer.toHexString(b & 0xFF) + ":");
                        else
                        {
                            sb.append("0");
                            sb.append(Integer.toHexString(b & 0xFF) + ":");
                        }
                    }

                    // Removes the trailing colon, so "0a:ff:" becomes "0a:ff". With no wlan0
                    // interface the builder stays empty and "" is returned.
                    if (sb.length() > 0)
                        sb.deleteCharAt(sb.length() - 1);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return sb.toString();
    }

    /* Last option - Get custom device id */
    private static String getDeviceCustomId()
    {
        String customId = "CUSTOM_DEVICE_UUID_";

        try
        {
            String deviceManufacturer = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;

            // Uppercases the values and turns spaces into underscores. A manufacturer "Acme Corp"
            // with model "X 1" and random 4821 gives "CUSTOM_DEVICE_UUID_+ACME_CORP+X_1+4821".
            deviceManufacturer = deviceManufacturer.toUpperCase().replace(" ", "_");
            deviceModel = deviceModel.toUpperCase().replace(" ", "_");

            customId += "+" + deviceManufacturer + "+" + deviceModel + "+" + randomNoFiveDigit();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // If either Build value is null, toUpperCase throws. The id is then rebuilt from the
            // prefix and a fresh random number only, with no plus signs.
            customId = "CUSTOM_DEVICE_UUID_";
            customId += randomNoFiveDigit();
        }

        return customId;
    }

    private static int randomNoFiveDigit()
    {
        int no = 100000;

        try
        {
            // Math.random is in [0, 1), so the product truncated to int ranges from 0 to 99999 and
            // may have fewer than five digits.
            no = (int) (Math.random() * 100000.0);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return no;
    }

    /* Use to get device name */
    protected static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: manufacturer "acme" with model "acme X1" gives "Acme
        // X1". Otherwise the capitalized manufacturer is put before the model, and the model is
        // left as it is.
        if (model.startsWith(manufacturer))
            return capitalize(model);
        else if (manufacturer.equalsIgnoreCase("HTC"))
            return "HTC " + model;
        else
            return capitalize(manufacturer) + " " + model;
    }

    /* Use to Capitalize string */
    private static String capitalize(String s)
    {
        // TextUtils.isEmpty is true for both null and "", so either one is returned unchanged.
        if (TextUtils.isEmpty(s))
            return s;

        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        // Uppercases the first letter after the start or after whitespace. Leading non-letters
        // keep the flag set, so "9abc def" becomes "9Abc Def".
        for (char c : arr)
        {
            if (capitalizeNext && Character.isLetter(c))
            {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
            }
            else if (Character.isWhitespace(c))
            {
                phrase += c;
                capitalizeNext = true;
            }
            else
                phrase += c;
        }
        return phrase;
    }

    /* Use to show logs */
    protected static void showLogs(String tag, String message)
    {
        try
        {
            if (DEBUG)
                Log.v(tag, message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /* Use to show toast message */
    protected static void showToast(final Object activity, final String message)
    {
        // The Object is cast to Activity; any other type throws ClassCastException, which is
        // caught, and no toast is shown. Running on the UI thread lets background threads call
        // this method.
        try
        {
            ((Activity) activity).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText((Context) activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected static void vibrateDevice(final Context context, final int vibrateTime)
    {
        try
        {
            // Posts to the main looper, so the surrounding try covers only creating and posting.
            // The Runnable itself runs later on the main thread, outside that try.
            Handler mHandler = new Handler(context.getMainLooper());

            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(vibrateTime);

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    // The sound plays after the vibration when a default notification sound is
                    // set; without one getRingtone gives null.
                    if (r != null)
                        r.play();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected static void setBluetoothEnabled()
    {
        try
        {
            // getDefaultAdapter gives null on a device without Bluetooth. The resulting exception
            // is caught, and nothing happens.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bResult = bluetoothAdapter.isEnabled();

            // enable() only starts turning the adapter on, so isBluetoothEnabled can still return
            // false right after this call.
            if (!bResult)
                bluetoothAdapter.enable();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    protected static boolean isBluetoothEnabled()
    {
        // Stays false when the device has no adapter, because the null adapter throws and the
        // exception is caught.
        boolean bResult = false;

        try
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bResult = bluetoothAdapter.isEnabled();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return bResult;
    }

    protected static boolean isStringEmptyORNull(String str)
    {
        // Stays true if anything throws, so a failed check is reported as empty.
        boolean isEmpty = true;

        try
        {
            // The literal text "null" counts as empty as well as a real null.
            if (str == null || str.isEmpty() || str.equals("null"))
                isEmpty = true;
            else
                isEmpty = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return  isEmpty;
    }

    protected static float getDeviceWidth(Context context)
    {
        float dpWidth = 0;

        try
        {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Converts pixels to density-independent units: 1080 px at density 3.0 gives 360. The
            // result is 0 if the lookup fails.
            dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return dpWidth;
    }

    protected static float getDeviceHeight(Context context)
    {
        float dpHeight = 0;

        try
        {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return dpHeight;
    }

    /* Convert dp to pixels */
    protected static int dpToPx(int dp)
    {
        int pixels = 0;

        try
        {
            // Uses the system display metrics instead of a context, and the cast truncates: 10 dp
            // at density 2.625 is 26.25, which becomes 26 px.
            pixels = (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return pixels;
    }

    /* Get current timestamp in seconds */
    protected static String getTimestamp()
    {
        String ts = "";

        try
        {
            // Integer division drops the milliseconds, giving whole seconds since the epoch as
            // text.
            ts = String.valueOf(System.currentTimeMillis() / 1000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return ts;
    }

    /* Get proximity of beacon */
    protected static String getProximity(double distance)
    {
        String proximity ="";

        try
        {
            // With the default bounds, 0.1 gives IMMEDIATE, 3 gives NEAR, and exactly 5 gives FAR,
            // because both tests use strict less-than.
            if (distance < IMMEDIATE)
                proximity = "IMMEDIATE";
            else if (distance < NEAR)
                proximity = "NEAR";
            else
                proximity = "FAR";
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return proximity;
    }

    protected static void showMessageOKCancel(Context context, String posBtnText, String negBtnText, String message, DialogInterface.OnClickListener okCallBack,
                                                 DialogInterface.OnClickListener cancelCallBack, DialogInterface.OnDismissListener cancelableCallBack, boolean cancelable)
    {
        try
        {
            // Each call builds a new dialog with the package's dialog theme and logo, replacing
            // the static builder.
            alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_DialogTheme);
            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setPositiveButton(posBtnText, okCallBack);
            alertDialogBuilder.setNegativeButton(negBtnText, cancelCallBack);
            // A dismiss listener also runs when a button closes the dialog, not only when it is
            // cancelled.
            alertDialogBuilder.setOnDismissListener(cancelableCallBack);

            alertDialogBuilder.setCancelable(cancelable);

            alertDialogBuilder.setIcon(R.drawable.logo);
            // show() creates the dialog and returns it; that instance is the one kept for
            // dismissal.
            alertDialog = alertDialogBuilder.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected static void dismissMessageOKCancel()
    {
        try
        {
            // Does nothing when no dialog was shown or when it has already been closed another
            // way. The reference is cleared only after this method dismisses it.
            if (alertDialog != null && alertDialog.isShowing())
            {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected static Bitmap getAppIconBitmap(Context context)
    {
        Bitmap icon = null;

        try
        {
            String packageName = context.getPackageName();
            Drawable iconDrawable = context.getPackageManager().getApplicationIcon(packageName);
            // When the application icon is not a BitmapDrawable, the cast throws and null is
            // returned.
            icon = ((BitmapDrawable)iconDrawable).getBitmap();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return icon;
    }

    protected static String getAppLable(Context context)
    {
        String lable = "";

        try
        {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            // The label is cast to String. A label of another CharSequence type throws, and "" is
            // returned.
            lable = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return lable;
    }
}
