package com.prirelio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SRBeaconManager is a main class in SDK, This class manages all about SDK.
 */
public class SRBeaconManager implements BootstrapNotifier, BeaconConsumer, RangeNotifier {

	/**
	 * Singleton instance of SRBeaconManager
     */
	private static SRBeaconManager _INSTANCE = null;

	/**
	 * TAG is used in showing logs in logcat.
     */
	private String TAG = "SRBeaconManager";

	/**
	 * mContext is used frequently in all sdk, It is the applicatioin's context,
	 * set it by calling setContext() method.
     */
	public Context mContext;


	/**
	 * application instance
     */
	private Application mApplication;

	/**
	 * beaconManager is instance of BeaconManager provided by altbeacon.
	 * It is used to call all beacon releated methods.
     */
	private BeaconManager beaconManager = null;

	/**
	 * It tell us about is service bounded or not
     */
	private boolean isServiceBound = false;

	/**
	 * It tell us about is app in foreground or background
     */
	private boolean isAppInForeground = false;

	/**
	 * It tell us whether the ad is opened directly instead of showing an alert
     */
	private boolean isAddShowDirectly = false;

	/**
	 * Integer value of notification icon which shown as notification in device Bar
     */
	private int notificationIcon = R.drawable.notification_icon;

	/**
	 * Extra params set by setExtraParams().
     */
	private HashMap<String, String> mapExtraParams = null;

	/**
	 * All the values in mParams, is passing in api to process.
     */
	private ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>();

	/**
	 * All the offline beacon's from api or
	 * from shared prefference are stored in allOfflineBeacons list.
     */
	private List<SimpleBeacon> allOfflineBeacons = new ArrayList<SimpleBeacon>();

	/**
	 * isRemoveFluctuation set by using removeFluctuation()
	 * to remove fluctuation in nearest beacon notified.
	 * using this fluctuation can be remove while notify beacon.
     */
	private boolean isRemoveFluctuation = false;

	/**
	 * Number of regions that reported ranging results in the current round.
     */
	private int allRegionScannedCountTracker = 0;

	/**
	 * It tell us about which beacon is currently either closer or nearest from device.
     */
	private SimpleBeacon closestBeacon = null;

	/**
	 * It tell us about current nearest beacon which is shown by notification.
     */
	private SimpleBeacon nearestBeacon = null;

	/**
	 * All found beacons with this arraylist, this list update when all the region are scanned.
     */
	private ArrayList<SimpleBeacon> allFoundedBeacons = new ArrayList<SimpleBeacon>();

	/**
	 * All found beacons with this arraylist, this list update when all the region are scanned.
     */
	private ArrayList<SimpleBeacon> allFoundedBeaconsTemp = new ArrayList<SimpleBeacon>();

	/**
	 * This is region bootstrap, this is used to listen all the region which are specified by region list.
     */
	private RegionBootstrap regionBootstrap;

	/**
	 * NO_BEACON_FOUND_COUNT counts consecutive scans in which no beacon was found.
     */
	private int NO_BEACON_FOUND_COUNT = 0;

	/**
	 * NEW_SINGLE_BEACON_FOUND_COUNT counts consecutive scans in which a new single beacon was found.
     */
	private int NEW_SINGLE_BEACON_FOUND_COUNT = 0;

	/**
	 * NEW_MULTI_BEACON_FOUND_COUNT counts consecutive scans in which a new nearest beacon among several was found.
     */
	private int NEW_MULTI_BEACON_FOUND_COUNT = 0;

	/**
	 * lastNotifyBeaconTime track the time which is set while nearest beacon found.
     */
	private long lastNotifyBeaconTime = 0;

	/**
	 * customRegionsMajor is custom region majors provided from outside of sdk,
	 * this happen due to custom regions are set by setCustomRegions()
     */
	private int[] customRegionsMajor;

	/**
	 * fragmentActivity is fragmentActivity of application calling sdk
     */
	public Activity fragmentActivity;

	/**
	 * handlerMinuteCallResetDevice is handler for looper run.
     */
	private Handler handlerMinuteCallResetDevice = null;

	/**
	 * runCallerMinuteCallResetDevice is runnable looper callback.
     */
	private Runnable runCallerMinuteCallResetDevice = null;

	/**
	 * looperCallDuration is looper duration after which looper call callback function.
     */
	private int looperCallDuration = -1;

	/**
	 * Gets the singleton instance of the SRBeaconManager
	 */
	public static SRBeaconManager getInstance() {
		if(_INSTANCE == null){
			_INSTANCE = new SRBeaconManager();
		}
		return _INSTANCE;
	}

	/**
	 * Method setContext is used to set context of application which used SDK,
	 * and clears the offline beacon list.
	 * @param context
     */
	public void setContext(Context context) {
		mContext = context;
		// The offline list is emptied so it is loaded again for the new context.
		allOfflineBeacons.clear();
	}
	@Deprecated
	public void SetContext(Context context) {
		setContext(context);
	}

	/**
	 * Method setNoOfRegions is used to set number of regions you want to monitor for beacons.
	 * The regions get the majors 1 to noOfRegions.
	 * By using this method you don't required to use setCustomRegions() method.
	 * @param noOfRegions
     */
	public void setNoOfRegions(int noOfRegions) {
		try {
			Const.NUMBER_OF_REGIONS = noOfRegions;
			// Majors are numbered from 1, for example 3 regions give majors 1, 2 and 3.
			customRegionsMajor = new int[Const.NUMBER_OF_REGIONS];
			for(int i = 0; i < Const.NUMBER_OF_REGIONS; i++) {
				customRegionsMajor[i] = (i + 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method setShowDirectlyAdd is used to show ads directly.
	 * If this method called with value true, then
	 * ads are opened directly instead of an alert while the app is in foreground.
	 * @param showDirectly
     */
	public void setShowDirectlyAdd(boolean showDirectly) {
		try {
			isAddShowDirectly = showDirectly;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method setNotificationIcon sets the icon shown in notifications.
	 * @param nicon the resource identifier of the drawable.
     */
	public void setNotificationIcon(int nicon) {
		try {
			notificationIcon = nicon;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method setCustomRegions is called when user want custom regions.
	 * Either this method or setNoOfRegions() should be called.
	 * @param majorsArr
     */
	public void setCustomRegions(int[] majorsArr) {
		try {
			// NUMBER_OF_REGIONS follows the array length. The region loops and the round count
			// depend on this.
			Const.NUMBER_OF_REGIONS = majorsArr.length;
			// The caller's array itself is kept, so changing it afterwards changes the regions
			// used.
			customRegionsMajor = majorsArr;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method setDebug is used to decide whether logs to be print or not.
	 * @param debug is boolean value.
     */
	public void setDebug(boolean debug) {
		try {
			Const.DEBUG = debug;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method setWsToken set the web service token, it is required by web services.
	 * The token is also used if no token is set yet.
	 * @param wsToken unique token for authentiacte calling webservice.
     */
	public void setWsToken(String wsToken) {
		try {
			Const.WS_TOKEN = wsToken;
			// Each token falls back to the other. Whichever is set first fills both until the
			// other is set.
			if(Const.TOKEN.equals("")) {
				Const.TOKEN = wsToken;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method setToken set the token,
	 * This token use in beacons post data, beaconsfound method (find new beacon method).
	 * The token is also used as web service token if none is set yet.
	 * @param token unique token.
     */
	public void setToken(String token) {
		try {
			Const.TOKEN = token;
			// See setWsToken(): a token set here also becomes the web service token if that is
			// still empty.
			if(Const.WS_TOKEN.equals("")) {
				Const.WS_TOKEN = token;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * It is used to set the uuid of the regions to scan.
	 * @param adduuid
     */
	public void setUUIDScan(String adduuid) {
		try {
			Const.UUID = adduuid;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Deprecated
	public void SetUUIDScan(String adduuid) {
		setUUIDScan(adduuid);
	}

	/**
	 * It does nothing.
     */
	public void setPreferences() {

	}
	@Deprecated
	public void SetPreferences() {
		setPreferences();
	}

	/**
	 * setSettings sets up the beacon manager, its scan periods and the monitored regions.
     * @param app instance of Application.
     */
	public void setSettings(Application app) {
		try {

			mApplication = app;

			// When neither setNoOfRegions() nor setCustomRegions() was called, regions with majors
			// 1 to NUMBER_OF_REGIONS are used.
			if(customRegionsMajor == null || customRegionsMajor.length == 0) {
				setNoOfRegions(Const.NUMBER_OF_REGIONS);
			}

			beaconManager = BeaconManager.getInstanceForApplication(mApplication);
			// Scanning with the newer Android scan API is turned off, so the older scanner is
			// used.
			BeaconManager.setAndroidLScanningDisabled(true);

			// The parser list is cleared first so this single layout is the only one used to read
			// beacons.
			beaconManager.getBeaconParsers().clear();
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout(("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
			);
			// The background cycle scans for 2000 ms, then waits 8000 ms. appInBackground()
			// restores these same values.
			beaconManager.setBackgroundScanPeriod(Const.BACKGROUND_SCAN_PERIOD);
			beaconManager.setBackgroundBetweenScanPeriod(Const.BACKGROUND_BETWEEN_SCAN_PERIOD);
			new BackgroundPowerSaver(mContext);


			// Wake up the app when an beacon is seen
			List<Region> regionsList = new ArrayList<Region>();

			for (int i = 0; i < Const.NUMBER_OF_REGIONS; i++)
			{
				// The region id includes the major, and the same ids are built again in
				// onBeaconServiceConnect() and didEnterRegion(). Starting ranging there therefore
				// refers to these same regions.
				regionsList.add(new Region("myRangingUniqueId" + customRegionsMajor[i], Identifier.parse(Const.UUID), Identifier.fromInt(customRegionsMajor[i]), null));
			}

			regionBootstrap = new RegionBootstrap(this, regionsList);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * verifyBluetooth method verify bluetooth device.
	 * If bluetooth not available then show dialog.
	 * @return true if bluetooth is disabled.
     */
	public boolean verifyBluetooth() {
		boolean isBltDisabled = false;
		try {
			// checkAvailability() reports whether Bluetooth is on. On devices without Bluetooth LE
			// it throws instead, and that path returns false after showing its dialog. The dialogs
			// need an activity's window, which the application context in mContext lacks.
			if (!BeaconManager.getInstanceForApplication(mContext).checkAvailability()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
				builder.setTitle("Bluetooth not enabled");
				builder.setMessage("Please enable bluetooth in settings and restart this application.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
				isBltDisabled = true;
			}
		} catch (RuntimeException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
			builder.setTitle("Bluetooth LE not available");
			builder.setMessage("Sorry, this device does not support Bluetooth LE.");
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();

		}
		return isBltDisabled;
	}

	/**
	 * Loads the offline beacons, then binds the beacon service.
     */
	public void loadBeaconScan() {
		try {
			// Offline beacons are fetched first. Binding the scan service happens after, inside
			// getOfflineBeacons().
			getOfflineBeacons();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method bind service to run beacon scan at background.
     */
	private void bindService() {
		try {
			beaconManager.bind(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method return the nearest beacon found by sdk.
	 * @return nearest beacon, or the extra params if none is found.
     */
	public HashMap<String, String> getNearestBeacon() {
		HashMap<String, String> mapNearestBeacon = null;
		try {
			if(nearestBeacon != null) {
				mapNearestBeacon = new HashMap<String, String>();
				mapNearestBeacon.put("uuid", ""+nearestBeacon.getUuid());
				mapNearestBeacon.put("major", ""+nearestBeacon.getMajor());
				mapNearestBeacon.put("minor", ""+nearestBeacon.getMinor());
				// The timestamp is taken at the moment of this call, not when the beacon was
				// found.
				mapNearestBeacon.put("timestamp", Const.getTimestamp());
			} else {
				// With no nearest beacon, the caller's own extra params map is returned. This is
				// null when none was set.
				mapNearestBeacon = mapExtraParams;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapNearestBeacon;
	}
	@Deprecated
	public HashMap<String, String> GetNearestBeacon() {
		return getNearestBeacon();
	}

	/**
	 * This method set the extra params in sdk.
	 * This method is not recommended only set if need.
	 * @param putExtraParams map of all extra params required by sdk.
     */
	public void setExtraParams(HashMap<String, String> putExtraParams) {
		mapExtraParams = putExtraParams;
	}
	@Deprecated
	public void SetExtraParams(HashMap<String, String> putExtraParams) {
		setExtraParams(putExtraParams);
	}

	/**
	 * This method set offline beacon list.
     * @param offlineBeaconList list of available offline beacons.
     */
	public void setOfflineBeaconList(List<SimpleBeacon> offlineBeaconList) {
		try {
			if (offlineBeaconList != null && offlineBeaconList.size() > 0) {
				for (int i = 0; i < offlineBeaconList.size(); i++) {
					String uuid = offlineBeaconList.get(i).getUuid();
					int major = offlineBeaconList.get(i).getMajor();
					int minor = offlineBeaconList.get(i).getMinor();
					uuid = uuid.replaceAll("-", "");
					allOfflineBeacons.add(new SimpleBeacon(uuid, major, minor));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Deprecated
	public void SetOfflineBeaconList(List<SimpleBeacon> offlineBeaconList) {
		setOfflineBeaconList(offlineBeaconList);
	}

	/**
	 * used to activate the pre-prod.
     * @param activate
     */
	public void activatePreProd(boolean activate) {
		if(activate) {
			Const.API_BASE_URL = Const.API_PRE_PROD_BASE_URL;
		}
	}

	/**
	 * this method call getOfflineBeacons api to get all offline beacons.
     */
	private synchronized void getOfflineBeacons() {
		try {
			boolean isAllDataAvailable = bindRequestDataForGetOfflineBeacons();
			if(isAllDataAvailable)
			{
				boolean isInternetAvailable = Const.haveNetworkConnection(mContext);
				if(isInternetAvailable)
				{
					String response = SharedApiCallManager.callApi(mContext, Const.API_BASE_URL + "ws/beacon/get-offline-beacons", "POST", mParams);
					successGetOfflineBeacons(response);
				}
				else
				{
					// Without a network the service is bound anyway, and stored offline beacons
					// are used.
					bindService();
				}
			}
			else
			{
				bindService();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			bindService();
		}
	}

	/**
	 * Sets the data into mParams which is required for get offline beacon api
     * @return
     */
	private boolean bindRequestDataForGetOfflineBeacons() {
		mParams.clear();
		mParams.add(new BasicNameValuePair("token", Const.WS_TOKEN));
		return true;
	}

	/**
	 * This method call on successful api response
     * @param response string response from api.
     */
	private void successGetOfflineBeacons(String response) {
		try {
			if(!Const.isStringEmptyORNull(response))
			{
				JSONObject responseJsonObj = new JSONObject(response);
				if(responseJsonObj.has("success"))
				{
					if(responseJsonObj.getBoolean("success"))
					{
						if(responseJsonObj.has("body"))
						{
							JSONArray bodyJsonArr = responseJsonObj.getJSONArray("body");
							for(int i = 0; i < bodyJsonArr.length(); i++) {
								JSONObject bodyObject = bodyJsonArr.getJSONObject(i);
								if(bodyObject.has("uuid") && bodyObject.has("major") && bodyObject.has("minor")) {
									String uuid = bodyObject.getString("uuid");
									uuid = uuid.replaceAll("-", "");
									allOfflineBeacons.add(new SimpleBeacon(uuid, bodyObject.getInt("major"), bodyObject.getInt("minor")));
								}
							}

							try {
								JSONArray offlineBeaconsArr = new JSONArray();
								for(int off_b = 0; off_b < allOfflineBeacons.size(); off_b++) {
									JSONObject offlineBeaconsObj = new JSONObject();
									SimpleBeacon simpleBeacon = allOfflineBeacons.get(off_b);
									offlineBeaconsObj.put("uuid", simpleBeacon.getUuid());
									offlineBeaconsObj.put("major", simpleBeacon.getMajor());
									offlineBeaconsObj.put("minor", simpleBeacon.getMinor());
									offlineBeaconsArr.put(offlineBeaconsObj);
								}
								// The whole in-memory list is saved, including beacons added
								// earlier by setOfflineBeaconList(). This is what
								// isOfflineBeacon() reads back later.
								SharedDataManager.putSharedStringData(mContext, "offline_beacons", offlineBeaconsArr.toString());
							} catch (Exception all_beacons_ex) {
								all_beacons_ex.printStackTrace();
							}
							// Every outcome of the offline beacon call, success or not, ends in
							// bindService(). Scanning therefore starts even when the api fails.
							bindService();
						} else {
							bindService();
						}
					} else {
						bindService();
					}
				} else {
					bindService();
				}
			} else {
				bindService();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			bindService();
		}
	}

	/**
	 * This method check for the provided beacon as argument is offline or not.
	 * If no offline beacons are loaded, they are read from shared preferences first.
	 * The beacon is then looked up in the offline beacons.
     * @param simpleBeacon beacon to check is offline or not.
     * @return true when beacon is offline otherwise false.
     */
	private boolean isOfflineBeacon(SimpleBeacon simpleBeacon) {
		boolean isOfflineBeacon = false;

		// Offline beacons are reloaded from shared preferences only while the in-memory list is
		// empty.
		if(allOfflineBeacons.size() == 0) {
			String offline_beacons = SharedDataManager.getSharedStringData(mContext, "offline_beacons");
			// "not_avail" is the value compared against to skip parsing when nothing has been
			// stored under "offline_beacons".
			if(!offline_beacons.equals("not_avail")) {
				try {
					JSONArray offlineBeaconsArr = new JSONArray(offline_beacons);
					allOfflineBeacons.clear();
					for (int off_b = 0; off_b < offlineBeaconsArr.length(); off_b++) {
						JSONObject offlineBeaconsObj = offlineBeaconsArr.getJSONObject(off_b);
						allOfflineBeacons.add(new SimpleBeacon(offlineBeaconsObj.getString("uuid"), offlineBeaconsObj.getInt("major"), offlineBeaconsObj.getInt("minor")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The list holds the beacons however they were loaded (api, setOfflineBeaconList() or
		// preferences); SimpleBeacon's equality ignores the case of the uuid and its dashes.
		isOfflineBeacon = allOfflineBeacons.contains(simpleBeacon);

		return isOfflineBeacon;
	}

	/**
	 * Method appInForeground is used to set the forground mode of app.
     */
	public void appInForeground() {
		try {
			// Scan periods change only after the service is connected. The flag and preference
			// below are stored in any case, so the state applies once connected.
			if(beaconManager != null && isServiceBound) {
				Const.showLogs(TAG, "App In Foreground!");
				beaconManager.setForegroundScanPeriod(Const.FOREGROUND_SCAN_PERIOD);
				beaconManager.setForegroundBetweenScanPeriod(Const.FOREGROUND_BETWEEN_SCAN_PERIOD);
				beaconManager.setBackgroundScanPeriod(Const.FOREGROUND_SCAN_PERIOD);
				beaconManager.setBackgroundBetweenScanPeriod(Const.FOREGROUND_BETWEEN_SCAN_PERIOD);
				beaconManager.updateScanPeriods();
			}
			isAppInForeground = true;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// commit() writes at once, so isAppInForeground() on the evaluation thread reads the
			// new value.
			sharedPreferences.edit().putBoolean("foreground", isAppInForeground).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Deprecated
	public void SetForeGroundModeOnResume() {
		appInForeground();
	}

	/**
	 * Method appInBackground is used to set the background mode of app.
     */
	public void appInBackground() {
		try {
			if(beaconManager != null && isServiceBound) {
				Const.showLogs(TAG, "App In Background!");
				beaconManager.setBackgroundScanPeriod(Const.BACKGROUND_SCAN_PERIOD);
				beaconManager.setBackgroundBetweenScanPeriod(Const.BACKGROUND_BETWEEN_SCAN_PERIOD);
				beaconManager.updateScanPeriods();
			}
			isAppInForeground = false;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			sharedPreferences.edit().putBoolean("foreground", isAppInForeground).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Deprecated
	public void SetForeGroundModePause() {
		appInBackground();
	}

	/**
	 * This method check is app in forground mode or background.
     * @return true if app is in forground otherwise false.
     */
	private boolean isAppInForeground() {
		boolean isAppForeground = false;
		try {
			isAppForeground = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("foreground", false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAppForeground;
	}

	/**
	 * This method should call on app ideal or exist to clean variables in sdk.
     */
	public void cleanup(){
		try {
			Const.showLogs(TAG, "Cleanup!");
			if(beaconManager != null) {
				beaconManager.unbind(this);
			}
			removeDeviceResetPeriodicityInMinutes();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method set the is remove fluctuation
     * @param is_remove_fluctuation true or false
     */
	public void removeFluctuation(boolean is_remove_fluctuation) {
		isRemoveFluctuation = is_remove_fluctuation;
	}

	@Override
	public Context getApplicationContext(){
		return mContext;
	}

	@Override
	public void onBeaconServiceConnect() {
		Const.showLogs(TAG, "Beacon Service Connected!");
		try {
			isServiceBound = true;
			// Called here so the periods of the app's current state apply as soon as the service
			// connects. A service started by region monitoring connects in the background.
			if (isAppInForeground) {
				appInForeground();
			} else {
				appInBackground();
			}
			beaconManager.setBackgroundMode(true);
			for (int i = 0; i < Const.NUMBER_OF_REGIONS; i++)
			{
				try
				{
					Region region = new Region("myRangingUniqueId" + customRegionsMajor[i],
							Identifier.parse(Const.UUID),
							Identifier.fromInt(customRegionsMajor[i]),
							null);
					// Each region is both ranged and monitored. A RemoteException on one region
					// skips only that region.
					beaconManager.startRangingBeaconsInRegion(region);
					beaconManager.startMonitoringBeaconsInRegion(region);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			beaconManager.addMonitorNotifier(this);
			beaconManager.addRangeNotifier(this);
			beaconManager.updateScanPeriods();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		try {
			Const.showLogs(TAG, "Unbind Service!");
			// The flag is cleared before unbinding, so scan period updates stop even if unbinding
			// throws.
			isServiceBound = false;
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
		boolean is_bind_service = false;
		try {
			Const.showLogs(TAG, "Bind Service!");
			// Binding goes through fragmentActivity, so it must be set before
			// setSettings()/loadBeaconScan(). When it is null, the exception is printed and
			// false is returned.
			is_bind_service = fragmentActivity.bindService(intent, serviceConnection, i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return is_bind_service;
	}

	@Override
	public void didEnterRegion(Region region) {
		Const.showLogs(TAG, "Enter Region! " + region.getUniqueId());
		for (int i = 0; i < Const.NUMBER_OF_REGIONS; i++)
		{
			try
			{
				Region region_search = new Region("myRangingUniqueId" + customRegionsMajor[i],
						Identifier.parse(Const.UUID),
						Identifier.fromInt(customRegionsMajor[i]),
						null);
				// Entering any region restarts ranging of all regions.
				beaconManager.startRangingBeaconsInRegion(region_search);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		beaconManager.addRangeNotifier(this);
	}

	@Override
	public void didExitRegion(Region region) {
		Const.showLogs(TAG, "Exit Region! " + region.getUniqueId());
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		Const.showLogs(TAG, "Determine State For Region! " + region.getUniqueId());
	}

	@SuppressLint("NewApi")
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
			Region region) {

		Const.showLogs(TAG, "Beacon size! " + beacons.size() + ", Range Beacons In Region! " + region.getUniqueId() + " | " + region.getId1() + " | " + region.getId2() + " | " + region.getId3());

		/**
		 * Collect the beacons of each region,
		 * allRegionScannedCountTracker used for to track no of region calling.
		 * The list and the count change only under the list's lock, which the evaluation also
		 * holds while it takes the round's beacons and resets the count.
		 */
		synchronized (allFoundedBeacons) {
			if (beacons != null) {
				for (Beacon b : beacons) {
					// Distance is taken as reported for this callback. Beacons seen in several regions
					// in one round appear more than once.
					allFoundedBeacons.add(new SimpleBeacon(b.getId1().toString(), b.getId2().toString(), b.getId3().toString(), b.getDistance()));
				}
			}
			allRegionScannedCountTracker += 1;
			// Each region's ranging callback counts once, so a round ends only when as many callbacks
			// have arrived as there are regions. With 3 regions, the third callback starts the
			// evaluation. Beacons from all three callbacks are pooled into one list first.
			if (allRegionScannedCountTracker == Const.NUMBER_OF_REGIONS) {
				// All regions reported, so look for the nearest beacon off the main thread. The
				// evaluations share the temp list and the counts, so they run one at a time.
				Thread thread = new Thread() {
					public void run() {
						try {
							if (isRemoveFluctuation) {
								allRegionsScannedThreePatch();
							} else {
								allRegionsScannedOnePatchByCount();
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Only logs that all regions are scanned.
	 */
	private void allRegionsScanned() {
		Const.showLogs(TAG, "All region scanned.");
	}

	/**
	 * Finds the nearest beacon, the nearest beacons are dropped after 9 seconds without any beacon found.
	 */
	@SuppressLint("NewApi")
	private synchronized void allRegionsScannedOnePatchByTime() {
		Const.showLogs(TAG, "All region scanned.");

		// The list is sorted by distance, nearest first, so index 0 is the candidate nearest
		// beacon for the rest of this method.
		synchronized (allFoundedBeacons) {
			sortArrayListAllBeaconScanned(allFoundedBeacons);

			// The sorted beacons are copied into the temp list before the shared list is cleared.
			// Callbacks of the next round can then add to allFoundedBeacons while this round is still
			// evaluated from the copy.
			allFoundedBeaconsTemp.clear();
			for(int bb = 0; bb < allFoundedBeacons.size(); bb++)
			{
				allFoundedBeaconsTemp.add(allFoundedBeacons.get(bb));
			}

			/**
			 * Don't forget to make allRegionScannedCountTracker to 0, because future its again goes into counting.
			 */
			allRegionScannedCountTracker = 0;
			allFoundedBeacons.clear();
		}

		if(allFoundedBeaconsTemp.size() == 0) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long currentTime = c.getTimeInMillis();
			// The nearest beacon is dropped only when more than 9000 ms have passed since the last
			// notify. For example, a notify at t and an empty round at t + 10000 clears it; an
			// empty round at t + 5000 keeps it. A zero time means no beacon has been notified yet.
			if(lastNotifyBeaconTime != 0 && currentTime - lastNotifyBeaconTime > Const.LAST_NOTIFY_BEACON_TIME_PERIOD) {
				Const.showLogs(TAG, "No any beacon found.");
				closestBeacon = null;
				nearestBeacon = null;
			}
			else if(lastNotifyBeaconTime == 0) {
				Const.showLogs(TAG, "No any beacon found.");
			}
		} else {
			if(isOfflineBeacon(allFoundedBeaconsTemp.get(0))) {
				Const.showLogs(TAG, "Notified nearest beacon is offline.");
				// In this variant an offline nearest beacon ends the round without touching the
				// notify time or the current beacons.
				return;
			}
			else {
				Const.showLogs(TAG, "Notified nearest beacon is not offline, Now prepare for new beacon found.");
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				lastNotifyBeaconTime = c.getTimeInMillis();
				if(closestBeacon == null) {
					// FIRST TIME START
					nearestBeacon = allFoundedBeaconsTemp.get(0);
					closestBeacon = allFoundedBeaconsTemp.get(0);
					prepareForNewBeaconFound(allFoundedBeaconsTemp);
				} else {
					if(!closestBeacon.getUniqueBeaconIdentity().equalsIgnoreCase(allFoundedBeaconsTemp.get(0).getUniqueBeaconIdentity())) {
						if(allFoundedBeaconsTemp.size() > 1) {
							// A switch to a different nearest beacon happens only when its
							// proximity class differs from the second nearest one. This keeps two
							// beacons in the same class from taking turns being notified.
							if (!Const.getProximity(allFoundedBeaconsTemp.get(0).getDistance()).equals(Const.getProximity(allFoundedBeaconsTemp.get(1).getDistance()))) {
								nearestBeacon = allFoundedBeaconsTemp.get(0);
								closestBeacon = allFoundedBeaconsTemp.get(0);
								prepareForNewBeaconFound(allFoundedBeaconsTemp);
							} else {
								Const.showLogs(TAG, "May be nearest beacon found is at same distance with other beacons.");
							}
						} else {
							nearestBeacon = allFoundedBeaconsTemp.get(0);
							closestBeacon = allFoundedBeaconsTemp.get(0);
							prepareForNewBeaconFound(allFoundedBeaconsTemp);
						}
					}
					else {
						Const.showLogs(TAG, "Nearest beacon same as last notified beacon.");
					}
				}
			}
		}
	}

	/**
	 * This is second approach that help to find nearest beacon
	 * A new nearest beacon is notified as soon as it is found,
	 * the nearest beacons are dropped after three scans without any beacon.
	 */
	private synchronized void allRegionsScannedOnePatchByCount() {

		Const.showLogs(TAG, "All region scanned.");

		synchronized (allFoundedBeacons) {
			sortArrayListAllBeaconScanned(allFoundedBeacons);

			allFoundedBeaconsTemp.clear();
			for(int bb = 0; bb < allFoundedBeacons.size(); bb++)
			{
				allFoundedBeaconsTemp.add(allFoundedBeacons.get(bb));
			}

			/**
			 * Don't forget to make allRegionScannedCountTracker to 0, because future its again goes into counting.
			 */
			allRegionScannedCountTracker = 0;
			allFoundedBeacons.clear();
		}

		if(allFoundedBeaconsTemp.size() == 0) { // No beacon when scanning all regions
			NO_BEACON_FOUND_COUNT++;
			// Three empty rounds in a row clear the current beacon. Any round with beacons resets
			// the count below, so empty, empty, found, empty does not clear it.
			if(NO_BEACON_FOUND_COUNT >= Const.NO_BEACON_FOUND_CHECK_COUNT) { // new beacons not found
				NO_BEACON_FOUND_COUNT = 0;
				closestBeacon = null;
				nearestBeacon = null;
				Const.showLogs(TAG, "No any beacon found.");
			}
		} else { // Beacon(s) found when scanning all regions

			NO_BEACON_FOUND_COUNT = 0;

			if(isOfflineBeacon(allFoundedBeaconsTemp.get(0))) {
				Const.showLogs(TAG, "Notified nearest beacon is offline.");
			}
			else
			{
				Const.showLogs(TAG, "Notified nearest beacon is not offline, Now prepare for new beacon found.");

				// The first non-offline beacon after start, or after a clear, is notified at once,
				// with no proximity or count check.
				if (closestBeacon == null) { // FIRST TIME START
					nearestBeacon = allFoundedBeaconsTemp.get(0);
					closestBeacon = allFoundedBeaconsTemp.get(0);
					prepareForNewBeaconFound(allFoundedBeaconsTemp);
				} else {
					if (!closestBeacon.getUniqueBeaconIdentity().equalsIgnoreCase(allFoundedBeaconsTemp.get(0).getUniqueBeaconIdentity())) {
						if (allFoundedBeaconsTemp.size() > 1) {
							if (!Const.getProximity(allFoundedBeaconsTemp.get(0).getDistance()).equals(Const.getProximity(allFoundedBeaconsTemp.get(1).getDistance()))) {
								nearestBeacon = allFoundedBeaconsTemp.get(0);
								closestBeacon = allFoundedBeaconsTemp.get(0);
								prepareForNewBeaconFound(allFoundedBeaconsTemp);
							} else {
								Const.showLogs(TAG, "May be nearest beacon found is at same distance with other beacons.");
							}
						} else {
							// With only one beacon found there is nothing to compare, so a change
							// of beacon is notified at once.
							closestBeacon = allFoundedBeaconsTemp.get(0);
							nearestBeacon = allFoundedBeaconsTemp.get(0);
							prepareForNewBeaconFound(allFoundedBeaconsTemp);
						}
					} else {
						Const.showLogs(TAG, "Nearest beacon same as last notified beacon.");
					}
				}

			}
		}
	}

	/**
	 * This method removes fluctuation: a new nearest beacon is only notified
	 * after it was found in three scans.
	 */
	private synchronized void allRegionsScannedThreePatch() {

		Const.showLogs(TAG, "All region scanned.");

		synchronized (allFoundedBeacons) {
			sortArrayListAllBeaconScanned(allFoundedBeacons);

			allFoundedBeaconsTemp.clear();
			for(int bb = 0; bb < allFoundedBeacons.size(); bb++)
			{
				allFoundedBeaconsTemp.add(allFoundedBeacons.get(bb));
			}

			/**
			 * Don't forget to make allRegionScannedCountTracker to 0, because future its again goes into counting.
			 */
			allRegionScannedCountTracker = 0;
			allFoundedBeacons.clear();
		}

		if(allFoundedBeaconsTemp.size() == 0) { // No beacon when scanning all regions
			NO_BEACON_FOUND_COUNT++;
			if(NO_BEACON_FOUND_COUNT >= Const.NO_BEACON_FOUND_CHECK_COUNT) { // new beacons not found
				NO_BEACON_FOUND_COUNT = 0;
				closestBeacon = null;
				nearestBeacon = null;
				Const.showLogs(TAG, "No any beacon found.");
			}
		} else { // Beacon(s) found when scanning all regions

			NO_BEACON_FOUND_COUNT = 0;

			if(isOfflineBeacon(allFoundedBeaconsTemp.get(0))) {
				Const.showLogs(TAG, "Notified nearest beacon is offline.");
			}
			else
			{
				Const.showLogs(TAG, "Notified nearest beacon is not offline, Now prepare for new beacon found.");

				if (closestBeacon == null) { // FIRST TIME START
					closestBeacon = allFoundedBeaconsTemp.get(0);
					nearestBeacon = allFoundedBeaconsTemp.get(0);
					prepareForNewBeaconFound(allFoundedBeaconsTemp);
				} else {
					if (!closestBeacon.getUniqueBeaconIdentity().equalsIgnoreCase(allFoundedBeaconsTemp.get(0).getUniqueBeaconIdentity())) {
						if (allFoundedBeaconsTemp.size() > 1) {

							if (!Const.getProximity(allFoundedBeaconsTemp.get(0).getDistance()).equals(Const.getProximity(allFoundedBeaconsTemp.get(1).getDistance()))) {
								// A new nearest beacon must win three rounds before it is
								// notified. For example, rounds B, B, B after A notify B on the
								// third. A round where it ties in proximity resets the count in
								// the else below, and a round where A is nearest again resets it
								// further down.
								NEW_MULTI_BEACON_FOUND_COUNT++;
								if(NEW_MULTI_BEACON_FOUND_COUNT >= Const.NEW_MULTI_BEACON_FOUND_CHECK_COUNT) {
									NEW_MULTI_BEACON_FOUND_COUNT = 0;
									closestBeacon = allFoundedBeaconsTemp.get(0);
									nearestBeacon = allFoundedBeaconsTemp.get(0);
									prepareForNewBeaconFound(allFoundedBeaconsTemp);
								}
							}
							else {
								NEW_MULTI_BEACON_FOUND_COUNT = 0;
								Const.showLogs(TAG, "May be nearest beacon found is at same distance with other beacons.");
							}
						}
						else {
							// The same three-round rule applies when the new beacon is the only
							// one found. This count is kept apart from the multi-beacon count, and
							// neither one resets the other while a change is pending.
							NEW_SINGLE_BEACON_FOUND_COUNT++;
							if(NEW_SINGLE_BEACON_FOUND_COUNT >= Const.MIN_NEW_SINGLE_BEACON_FOUND_COUNT_CHECK) {
								NEW_SINGLE_BEACON_FOUND_COUNT = 0;
								closestBeacon = allFoundedBeaconsTemp.get(0);
								// The whole sorted list is sent, not only the nearest beacon.
								nearestBeacon = allFoundedBeaconsTemp.get(0);
								prepareForNewBeaconFound(allFoundedBeaconsTemp);
							}
						}
					} // Change in nearest beacon
					else {
						// The current beacon is nearest again, so both pending change counts start
						// over.
						NEW_SINGLE_BEACON_FOUND_COUNT = 0;
						NEW_MULTI_BEACON_FOUND_COUNT = 0;

						Const.showLogs(TAG, "Nearest beacon same as last notified beacon.");
					}
				}

			}
		}
	}

	/**
	 * Passes the scanned beacons on to newBeaconFound().
	 * @param allFoundedBeaconsForPrepare hold all scanned beacons.
     */
	private void prepareForNewBeaconFound(ArrayList<SimpleBeacon> allFoundedBeaconsForPrepare) {

		newBeaconFound(allFoundedBeaconsForPrepare);

	}

	/**
	 * Sends the found beacons to the server and shows the returned notification.
	 * @param allFoundedBeaconsForNotify hold list of all beacons.
     */
	private synchronized void newBeaconFound(ArrayList<SimpleBeacon> allFoundedBeaconsForNotify) {
		try {
			boolean isAllDataAvailable = bindRequestDataForNewBeaconFound(allFoundedBeaconsForNotify);
			if(isAllDataAvailable) {
				boolean isInternetAvailable = Const.haveNetworkConnection(mContext);
				if(isInternetAvailable) {
					String response = SharedApiCallManager.callApi(mContext, Const.API_BASE_URL + "ws/beacon/beacons-found", "POST", mParams);
					successNewBeaconFound(response);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Binds the found beacons and device data into mParams for the beacons found api
     * @param allFoundedBeaconsForNotify hold list of all beacons.
     * @return true or false
     */
	private boolean bindRequestDataForNewBeaconFound(ArrayList<SimpleBeacon> allFoundedBeaconsForNotify) {
		// mParams is shared by every api call. Each bind method clears it first, so only this
		// request's values are sent; the calls hold the manager, so one binds and sends at a time.
		mParams.clear();
		JSONArray arrayBeaconToNotified = new JSONArray();
		for (SimpleBeacon sBeacon : allFoundedBeaconsForNotify)
		{
			try
			{
				JSONObject object = new JSONObject();
				object.put("uuid", sBeacon.getUuid());
				object.put("major", sBeacon.getMajor());
				object.put("minor", sBeacon.getMinor());
				// Distance in metres becomes whole centimetres, cut toward zero, for example 1.237
				// m gives 123.
				object.put("distance_in_cm", (int) (sBeacon.getDistance() * 100));
				arrayBeaconToNotified.put(object);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Extra params set by the SDK user
		if(mapExtraParams != null)
		{
			// Extra params go in first. A key equal to one of the fixed names below is sent twice.
			for(String key : mapExtraParams.keySet())
			{
				mParams.add(new BasicNameValuePair(key, mapExtraParams.get(key)));
			}
		}

		mParams.add(new BasicNameValuePair("sorted_new_beacons", arrayBeaconToNotified.toString()));
		mParams.add(new BasicNameValuePair("token", Const.TOKEN));
		mParams.add(new BasicNameValuePair("language", Locale.getDefault().toString()));
		mParams.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
		mParams.add(new BasicNameValuePair("range_event", "ENTER_REGION"));
		mParams.add(new BasicNameValuePair("device_model", Const.getDeviceName()));
		mParams.add(new BasicNameValuePair("device_code", Const.getDeviceUuid(mContext)));
		mParams.add(new BasicNameValuePair("app_code", getApplicationContext().getPackageName()));
		return true;
	}

	/**
	 * Handle response from server, and shows an alert, the ad or a notification depending on it.
     * @param response response from api.
     */
	private void successNewBeaconFound(String response) {
		try {
			// These defaults are used when the body leaves the field out. redirectUrl and imageUrl
			// stay null if absent.
			String outletName = "holosfind";
			String notificationText = "holosfind";
			String redirectUrl = null;
			String preferencesRedirectUrl = null;
			String imageUrl = null;
			boolean isSilentMode = false;
			boolean pushNotification = false;
			if(!Const.isStringEmptyORNull(response)) {
				JSONObject responseJsonObj = new JSONObject(response);
				if(responseJsonObj.has("success"))
				{
					if(responseJsonObj.getBoolean("success"))
					{
						if(responseJsonObj.has("body"))
						{
							JSONObject bodyJsonObj = responseJsonObj.getJSONObject("body");
							if(bodyJsonObj.has("outlet_name")) {
								outletName = bodyJsonObj.getString("outlet_name");
							}
							if(bodyJsonObj.has("notification_text")) {
								notificationText = bodyJsonObj.getString("notification_text");
							}
							if(bodyJsonObj.has("redirect_url")) {
								redirectUrl = bodyJsonObj.getString("redirect_url");
							}
							if(bodyJsonObj.has("preferences_redirect_url")) {
								preferencesRedirectUrl = bodyJsonObj.getString("preferences_redirect_url");
							}
							if(bodyJsonObj.has("is_silent_mode")) {
								isSilentMode = bodyJsonObj.getBoolean("is_silent_mode");
							}
							if(bodyJsonObj.has("push_notification")) {
								pushNotification = bodyJsonObj.getBoolean("push_notification");
							}
							if(bodyJsonObj.has("notification_image_url")) {
								imageUrl = bodyJsonObj.getString("notification_image_url");
							}

							// Nothing is shown unless the response sets push_notification to true.
							// outletName and the other values are parsed either way.
							if(pushNotification) {
								// The foreground state is read from shared preferences, written by
								// appInForeground() and appInBackground(), not from the field.
								if(isAppInForeground()) {
									if(isAddShowDirectly)
									{
										showDirectlyAddForNewBeaconFound(outletName, notificationText, redirectUrl, isSilentMode, imageUrl, preferencesRedirectUrl);
									}
									else
									{
										showAlertForNewBeaconFound(outletName, notificationText, redirectUrl, isSilentMode, imageUrl, preferencesRedirectUrl);
									}
								}
								else {
									showPushImageNotificationForNewBeaconFound(outletName, notificationText, redirectUrl, isSilentMode, imageUrl, preferencesRedirectUrl);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows an alert with the notification text, OK opens the redirect url.
     */
	private void showAlertForNewBeaconFound(final String outletName, final String notificationText, final String redirectUrl, boolean isSilentMode, final String imageUrl, final String preferencesRedirectUrl) {
		if(!isSilentMode) {
			Const.vibrateDevice(mContext, 300);
		}
		// The evaluation runs on a worker thread, so the dialog is posted to the main looper of
		// mContext. It is shown on fragmentActivity, since a dialog needs an activity's window.
		Handler mHandler = new Handler(mContext.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Const.showMessageOKCancel(fragmentActivity, "OK", "", notificationText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent goToWebIntent = new Intent(mContext, SRWebViewAdContent.class);
						goToWebIntent.putExtra("url", redirectUrl);
						// This starts the activity from fragmentActivity, so that field must be
						// set when the user presses OK. The same holds for the direct open in
						// showDirectlyAddForNewBeaconFound().
						fragmentActivity.startActivity(goToWebIntent);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				}, true);
			}
		});
	}

	/**
	 * Opens the redirect url directly.
     */
	private void showDirectlyAddForNewBeaconFound(final String outletName, final String notificationText, final String redirectUrl, boolean isSilentMode, final String imageUrl, final String preferencesRedirectUrl) {
		try {
			Intent goToWebIntent = new Intent(mContext, SRWebViewAdContent.class);
			goToWebIntent.putExtra("url", redirectUrl);
			fragmentActivity.startActivity(goToWebIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * It is used for push notification with the help of shown notification related to the beacons
     * In redirect the redirect URL is open
     */
	@SuppressWarnings("deprecation")
	private void showPushNotificationForNewBeaconFound(String outletName,
			String notificationText, String redirectUrl, boolean isSilentMode, String imageUrl, String preferencesRedirectUrl) {
		Intent goToWebIntent = new Intent(mContext, SRWebViewAdContent.class);
		goToWebIntent.putExtra("url", redirectUrl);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any pending intent made earlier for the
		// same activity. Older notifications then open the newest url.
		PendingIntent pendingGoToWebIntent = PendingIntent.getActivity(mContext, 0,
				goToWebIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		if(!isSilentMode) {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(mContext)
							.setContentTitle(notificationText)
							.setContentText("")
							.setSmallIcon(notificationIcon)
							.setContentIntent(pendingGoToWebIntent)
							.setAutoCancel(true)
							.addAction(notificationIcon, "Call", pendingGoToWebIntent)
							.addAction(notificationIcon, "More", pendingGoToWebIntent)
							.addAction(notificationIcon, "And more", pendingGoToWebIntent)
							.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(0, mBuilder.build());
		} else {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(mContext)
							.setContentTitle(notificationText)
							.setContentText("")
							.setSmallIcon(notificationIcon)
							.setContentIntent(pendingGoToWebIntent)
							.setAutoCancel(true)
							.addAction(notificationIcon, "Call", pendingGoToWebIntent)
							.addAction(notificationIcon, "More", pendingGoToWebIntent)
							.addAction(notificationIcon, "And more", pendingGoToWebIntent)
							.setSound(null)
							.setVibrate(new long[]{0L});

			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(0, mBuilder.build());
		}
	}

	/**
	 * Shows a notification with a custom layout.
     */
	@SuppressWarnings("deprecation")
	private void showPushCustomNotificationForNewBeaconFound(String outletName, String notificationText, String redirectUrl, boolean isSilentMode, String imageUrl, String preferencesRedirectUrl) {
		Intent goToWebIntent = new Intent(mContext, SRWebViewAdContent.class);
		goToWebIntent.putExtra("url", redirectUrl);
		PendingIntent pendingGoToWebIntent = PendingIntent.getActivity(mContext, 0,
				goToWebIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.customnotification);

		if(!isSilentMode) {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(mContext)
							.setContentTitle(notificationText)
							.setContentText("")
							.setSmallIcon(notificationIcon)
							.setContentIntent(pendingGoToWebIntent)
							.setContent(remoteViews)
							.setAutoCancel(true)
							.addAction(notificationIcon, "Call", pendingGoToWebIntent)
							.addAction(notificationIcon, "More", pendingGoToWebIntent)
							.addAction(notificationIcon, "And more", pendingGoToWebIntent)
							.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

			try
			{
				// The custom layout is filled only on the same builder's content view. Failures
				// are caught so the notification is still posted.
				remoteViews.setImageViewResource(R.id.img_custom_notification_icon, notificationIcon);
				remoteViews.setTextViewText(R.id.tv_custom_notification_title, notificationText);
				remoteViews.setTextViewText(R.id.tv_custom_notification_message, "");

				remoteViews.setOnClickPendingIntent(R.id.img_custom_notification_icon, pendingGoToWebIntent);
				remoteViews.setOnClickPendingIntent(R.id.tv_custom_notification_title, pendingGoToWebIntent);

				if(!Const.isStringEmptyORNull(imageUrl)) {
					try
					{
						LoadImageBitmapFromUrl loadImageBitmapFromUrl = new LoadImageBitmapFromUrl(mContext);
						// get() blocks until the image task finishes. This is allowed here because
						// the caller runs on the evaluation thread.
						Bitmap bitmapImg = loadImageBitmapFromUrl.execute(imageUrl).get();
						if (bitmapImg != null) {
							remoteViews.setImageViewBitmap(R.id.img_custom_notification_img, bitmapImg);
							remoteViews.setOnClickPendingIntent(R.id.img_custom_notification_img, pendingGoToWebIntent);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(1, mBuilder.build());
		} else {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(mContext)
							.setContentTitle(notificationText)
							.setContentText("")
							.setSmallIcon(notificationIcon)
							.setContentIntent(pendingGoToWebIntent)
							.setContent(remoteViews)
							.setAutoCancel(true)
							.addAction(notificationIcon, "Call", pendingGoToWebIntent)
							.addAction(notificationIcon, "More", pendingGoToWebIntent)
							.addAction(notificationIcon, "And more", pendingGoToWebIntent)
							.setSound(null)
							.setVibrate(new long[]{0L});

			try
			{
				remoteViews.setImageViewResource(R.id.img_custom_notification_icon, notificationIcon);
				remoteViews.setTextViewText(R.id.tv_custom_notification_title, notificationText);
				remoteViews.setTextViewText(R.id.tv_custom_notification_message, "");

				remoteViews.setOnClickPendingIntent(R.id.img_custom_notification_icon, pendingGoToWebIntent);
				remoteViews.setOnClickPendingIntent(R.id.tv_custom_notification_title, pendingGoToWebIntent);

				if(!Const.isStringEmptyORNull(imageUrl)) {
					try
					{
						LoadImageBitmapFromUrl loadImageBitmapFromUrl = new LoadImageBitmapFromUrl(mContext);
						Bitmap bitmapImg = loadImageBitmapFromUrl.execute(imageUrl).get();
						if (bitmapImg != null) {
							remoteViews.setImageViewBitmap(R.id.img_custom_notification_img, bitmapImg);
							remoteViews.setOnClickPendingIntent(R.id.img_custom_notification_img, pendingGoToWebIntent);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(1, mBuilder.build());
		}
	}

	/**
	 * This method show notification with help of image in it.
     */
	@SuppressWarnings("deprecation")
	private void showPushImageNotificationForNewBeaconFound(String outletName, String notificationText, String redirectUrl, boolean isSilentMode, String imageUrl, String preferencesRedirectUrl) {
		try {
			Intent goToWebIntent = new Intent(mContext, SRWebViewAdContent.class);
			goToWebIntent.putExtra("url", redirectUrl);
			PendingIntent pendingGoToWebIntent = PendingIntent.getActivity(mContext, 0,
					goToWebIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			String title = "";
			try
			{
				title = Const.getAppLable(mContext);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if(!isSilentMode) {
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(mContext)
								.setContentTitle(title)
								.setContentText(notificationText)
								.setSmallIcon(notificationIcon)
								.setContentIntent(pendingGoToWebIntent)
								.setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

				try
				{
					if(!Const.isStringEmptyORNull(preferencesRedirectUrl)) {
						Intent goToWebPreferencesIntent = new Intent(mContext, SRWebViewAdContent.class);
						goToWebPreferencesIntent.putExtra("url", preferencesRedirectUrl);
						// FLAG_ONE_SHOT lets the preferences intent be used only once.
						PendingIntent pendingGoToWebPreferencesIntent = PendingIntent.getActivity(mContext, 0,
								goToWebPreferencesIntent, PendingIntent.FLAG_ONE_SHOT);
						String defaultLang = Locale.getDefault().getLanguage();
						String preferenceStr = "Preferences";
						if (defaultLang.startsWith("fr")) {
							// This label is used when the device language starts with "fr".
							preferenceStr = "Pr?f?rences";
						}
						mBuilder.addAction(R.drawable.transparent, preferenceStr, pendingGoToWebPreferencesIntent);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				try
				{
					if(!Const.isStringEmptyORNull(imageUrl)) {
						LoadImageBitmapFromUrl loadImageBitmapFromUrl = new LoadImageBitmapFromUrl(mContext);
						Bitmap bitmapImg = loadImageBitmapFromUrl.execute(imageUrl).get();
						if (bitmapImg != null) {

							// Above API 23 the expanded title is set empty, since the collapsed
							// content already shows the text. On older versions the notification
							// text is used as the expanded title.
							if(Build.VERSION.SDK_INT > 23)
							{
								mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
										.bigPicture(bitmapImg)
										.setBigContentTitle(""));
							}
							else
							{
								mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapImg).setBigContentTitle(notificationText));
							}
						} else {
							// Without an image, or when it fails to load, the long text style
							// shows the whole notification text.
							mBuilder.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(notificationText));
						}
					} else {
						mBuilder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(notificationText));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					try
					{
						mBuilder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(notificationText));
					}
					catch (Exception bex)
					{
						bex.printStackTrace();
					}
				}

				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Each notification style uses its own fixed id (0, 1 or 2). A new beacon
				// notification of the same style replaces the previous one.
				mNotificationManager.notify(2, mBuilder.build());
			} else {
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(mContext)
								.setContentTitle(title)
								.setContentText(notificationText)
								.setSmallIcon(notificationIcon)
								.setContentIntent(pendingGoToWebIntent)
								.setAutoCancel(true)
								.setSound(null)
								.setVibrate(new long[]{0L});

				try
				{
					if(!Const.isStringEmptyORNull(preferencesRedirectUrl)) {
						Intent goToWebPreferencesIntent = new Intent(mContext, SRWebViewAdContent.class);
						goToWebPreferencesIntent.putExtra("url", preferencesRedirectUrl);
						PendingIntent pendingGoToWebPreferencesIntent = PendingIntent.getActivity(mContext, 0,
								goToWebPreferencesIntent, PendingIntent.FLAG_ONE_SHOT);
						String defaultLang = Locale.getDefault().getLanguage();
						String preferenceStr = "Preferences";
						if (defaultLang.startsWith("fr")) {
							preferenceStr = "Pr?f?rences";
						}
						mBuilder.addAction(R.drawable.transparent, preferenceStr, pendingGoToWebPreferencesIntent);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				try
				{
					if(!Const.isStringEmptyORNull(imageUrl)) {
						LoadImageBitmapFromUrl loadImageBitmapFromUrl = new LoadImageBitmapFromUrl(mContext);
						Bitmap bitmapImg = loadImageBitmapFromUrl.execute(imageUrl).get();
						if (bitmapImg != null) {

							if(Build.VERSION.SDK_INT > 23)
							{
								mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
										.bigPicture(bitmapImg)
										.setBigContentTitle(""));
							}
							else
							{
								mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapImg).setBigContentTitle(notificationText));
							}
						} else {
							mBuilder.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(notificationText));
						}
					} else {
						mBuilder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(notificationText));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					try
					{
						mBuilder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(notificationText));
					}
					catch (Exception bex)
					{
						bex.printStackTrace();
					}
				}

				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(2, mBuilder.build());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sort beacons by their distance, nearest first.
     * @param listAllBeaconScanned list containning all beacons
     * @return list of sorted beacons.
     */
	private ArrayList<SimpleBeacon> sortArrayListAllBeaconScanned(ArrayList<SimpleBeacon> listAllBeaconScanned) {

		// A selection sort, ascending by distance, done in place. The same list object is
		// returned, and an empty or one-item list is left as is.
		for (int i = 0; i < listAllBeaconScanned.size()-1; i++)
		{
			int index = i;
			for (int j = i+1; j < listAllBeaconScanned.size(); j++) {
				if (listAllBeaconScanned.get(j).getDistance() < listAllBeaconScanned.get(index).getDistance()) {
					index = j;
				}
			}
			SimpleBeacon b = listAllBeaconScanned.get(index);
			listAllBeaconScanned.set(index, listAllBeaconScanned.get(i));
			listAllBeaconScanned.set(i, b);
		}
		return listAllBeaconScanned;
	}

	/**
	 * this is for the reset device api.
	 * It sends the device code to the server.
     * @return response from api.
     */
	public synchronized String resetDevice() {
		String responseString = "";
		try {
			boolean isAllDataAvailable = bindRequestDataForResetDevice();
			if(isAllDataAvailable) {
				boolean isInternetAvailable = Const.haveNetworkConnection(mContext);
				if(isInternetAvailable) {
					// The response is an empty string when there is no network or the call fails.
					responseString = SharedApiCallManager.callApi(mContext, Const.API_BASE_URL + "ws/beacon/reset-device", "POST", mParams);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return responseString;
	}

	/**
	 * bind all request to send in api.
     * @return true or false.
     */
	private boolean bindRequestDataForResetDevice(){
		mParams.clear();
		mParams.add(new BasicNameValuePair("token", Const.WS_TOKEN));
		mParams.add(new BasicNameValuePair("device_code", Const.getDeviceUuid(mContext)));
		return true;
	}

	/**
	 * Calls the reset device api periodically, every given number of minutes.
     * @param minute
     */
	public void setDeviceResetPeriodicityInMinutes(int minute) {
		try {
			// Only the first call with a positive value takes effect until
			// removeDeviceResetPeriodicityInMinutes() clears the runnable; calls in between never
			// change the period.
			if(minute > 0 && runCallerMinuteCallResetDevice == null) {
				// Minutes are turned into milliseconds for Handler delays, for example 5 minutes
				// gives 5 * 60 * 1000 = 300000 ms. The product is an int, so it stays in range
				// only up to about 35791 minutes.
				looperCallDuration = minute * 60 * 1000;
				try {

					// A Handler made with no arguments binds to the calling thread's Looper. This
					// method must therefore be called from a thread that has one, such as the main
					// thread.
					handlerMinuteCallResetDevice = new Handler();
					runCallerMinuteCallResetDevice = new Runnable() {
						@Override
						public void run() {
							// The runnable reposts itself before calling the api. The next run is
							// therefore scheduled one full period after this one starts, whatever
							// the call costs in time.
							handlerMinuteCallResetDevice.postDelayed(runCallerMinuteCallResetDevice, looperCallDuration);
							Const.showLogs(TAG, "Call setDeviceResetPeriodicityInMinutes: " + looperCallDuration);
							resetDevice();
						}
					};
					handlerMinuteCallResetDevice.postDelayed(runCallerMinuteCallResetDevice, looperCallDuration);

					// This one-off runnable also calls resetDevice() after the first period. It is
					// posted on a separate Handler and is not removed by
					// removeDeviceResetPeriodicityInMinutes().
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							resetDevice();
						}
					}, looperCallDuration);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * remove the periodicity of device reset.
     */
	public void removeDeviceResetPeriodicityInMinutes() {
		try {
			if(runCallerMinuteCallResetDevice != null) {
				// This removes only the repeating runnable, and clears it so that a later
				// setDeviceResetPeriodicityInMinutes() call starts a new period.
				handlerMinuteCallResetDevice.removeCallbacks(runCallerMinuteCallResetDevice);
				runCallerMinuteCallResetDevice = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
