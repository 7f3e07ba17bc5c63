/*
 * Static bridge that the game calls for device facts and services, backed by the Activity stored
 * by init. init must run first: it sets up XnUtils, caches the telephony and location managers,
 * the picture picker and the hidden directory name, and starts network location updates whose
 * listener fills the shared mLocation and mHasLocationJurisdiction fields that getLocation
 * reports. Identifiers come either from a fallback chain (getUDID) or from a UUID kept both in
 * Cocos2dx key storage and in a hidden file on external storage (getUUID). launchApplication
 * passes this app's package name and a parameter string as Intent extras, which XnNative.init
 * reads on the receiving side.
 */
package org.cocos2dx.xn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.alipay.XnAliPay;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.weixin.XnWeiXinPay;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 负责游戏中Device的直接操作的调用。例如设备的唯一ID（UUID和UDID）。
 */

public class XnDevice {
	
	/**
	 * Intent extra keys shared by launchApplication, which sets them, and XnNative.init, which
	 * reads them; both sides must use the same strings.
	 */
	public static final String SOURCE_APPLICATION_KEY = "__SourceApplication__";
	public static final String PARAMETERS_KEY = "__Parameters__";
	
	
	private static final String mUUIDKey = "__uuid__";
	private static final String mUUIDFileName = ".uuid";
	private static final String TAG = "XnDevice";

	/**
	 * All state is static and set by init; most methods use these fields without null checks, so
	 * init has to run before them.
	 */
	private static Activity mContext = null;
	private static TelephonyManager mTelephonyManager = null;
	private static LocationManager mLocationManager = null;
	/**
	 * Latest fix, written by the listener and by getLocationIsOk and read by getLocation; null
	 * until one arrives.
	 */
	private static Location mLocation = null;
	private static boolean mHasLocationJurisdiction = false;
	private static XnPicturePicker mPicturePicker = null;
	private static LocationListener mLocationListener = null;
	private static String mCustomDirectory = null;
	
	public static void init(Activity context) {
		XnUtils.init(context);
		mContext = context;
		// A second init first drops the listener of the first, so they don't pile up.
		if(mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mPicturePicker = new XnPicturePicker(context);
		mCustomDirectory = XnUtils.getCustomDirectory();
		mLocationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				//如果状态改变
			}
			
			// Provider toggles keep the flag current, so getLocation can report it when there is
			// no fix.
			@Override
			public void onProviderEnabled(String provider) {
				mHasLocationJurisdiction = true;
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				mHasLocationJurisdiction = false;
			}
			
			@Override
			public void onLocationChanged(Location location) {
				mLocation = location;
			}
		};
		// Only the network provider is used. The flag starts as whether it is enabled, and updates
		// are requested only then, at most every 60000 ms and after a move of 10 m.
		List<String> list = mLocationManager.getProviders(true);
		mHasLocationJurisdiction = list.contains(LocationManager.NETWORK_PROVIDER);
		if(mHasLocationJurisdiction) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, mLocationListener);
		}
	}
	
	public static boolean getLocationIsOk(String provider) {
		boolean islocation = false;
		// Takes the last known network fix and caches it in mLocation, so a later getLocation
		// returns coordinates; false when the system has none.
		Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location != null){
			mLocation = location;
			islocation = true;
		}
		return islocation;
	}
	
	/**
	 * Tries the telephony device ID, then the Wi-Fi MAC address, then ANDROID_ID, moving on
	 * whenever a value is null or empty; returns "" rather than null when all fail.
	 */
	public static String getUDID() {
		String ret = null;
		if(mTelephonyManager != null) {
			ret = mTelephonyManager.getDeviceId();
		}
		if(ret == null || ret.equals("")) {
			
			WifiManager wifiManager =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null)
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();	
				if(wifiInfo != null) {
					ret = wifiInfo.getMacAddress();
				}
			}

			if(ret == null || ret.equals("")) {
				ret = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		if(ret == null) {
			ret = "";
		}
		return ret;
	}
	
	/**
	 * Keeps the ID in two stores so it can outlive either one. Key storage wins when set, and the
	 * file is rewritten if it is missing or differs. With key storage empty, the file's content is
	 * adopted; if the file is empty too, a random UUID is made and written. Example: key empty and
	 * file holding X gives X, which is then copied into key storage.
	 */
	public static String getUUID() {
		String ret = Cocos2dxHelper.getStringForKey(mUUIDKey, "");
		String str = readFile(mUUIDFileName);
		if(ret.equals("")) {
			if(str == null || str.equals("")) {
				ret = UUID.randomUUID().toString();
				writeFile(mUUIDFileName, ret.getBytes());
			}else {
				ret = str;
			}
			Cocos2dxHelper.setStringForKey(mUUIDKey, ret);
		}else {
			if(str == null || !str.equals(ret)) {
				writeFile(mUUIDFileName, ret.getBytes());
			}
		}
		return ret;
	}
	
	/**
	 * Reads <external storage>/<mCustomDirectory>/<name>; null when the directory name, the
	 * storage or the file is missing.
	 */
	private static String readFile(String name) {
		String ret = null;
		if(mCustomDirectory != null) {
			String dir = XnUtils.getExternalStorageDirectory();
			if(dir != null) {
				dir = dir + File.separator + mCustomDirectory;
				String path = dir + File.separator + name;
				byte[] data = XnUtils.readFile(path);
				if(data != null) {
					ret = new String(data);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same path as readFile; false when data or the directory name is null, storage is
	 * unavailable, or XnUtils.writeFile fails.
	 */
	private static boolean writeFile(String name, byte[] data) {
		boolean ret = false;
		if(data != null && mCustomDirectory != null) {
			String dir = XnUtils.getExternalStorageDirectory();
			if(dir != null) {
				dir = dir + File.separator + mCustomDirectory;
				ret = XnUtils.writeFile(dir, name, data);
			}
		}
		return ret;
	}
	
	/**
	 * versionName of this package, or "" when it is absent or the lookup throws.
	 */
	public static String getAppVersion(){
		String ret = null;
		try {
			PackageInfo info  = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
			if(info != null) {
				ret = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		if(ret == null) {
			ret = "";
		}
		return ret;
	}
	
	public static String getModel() {
		return Build.MODEL;
	}
	
	public static String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	//produce immediate vibration
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean startVibrate(long milliseconds) {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // hasVibrator exists only from API 11, so on older devices this always vibrates and
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !vibrator.hasVibrator()) {  // only available in API level 11+
        	return false;
        } else {
        	vibrator.vibrate(milliseconds);
        	return true;
        }
	}
	
	public static void cancelVibrate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}
	
	public static void executePickerStart() {
		mPicturePicker.startPickerActivity();
	}
	
	public static void startAliPay(String subject, String body, String price, String notifyURL) {
		new XnAliPay().pay(subject, body, price, notifyURL);
	}
	
	public static void startWeiXinPay(String appId, String partnerId, String prepayId, String nonceStr,
			String timeStamp, String sign) {
		new XnWeiXinPay().pay(appId, partnerId, prepayId, nonceStr, timeStamp, sign);
	}
	
	/**
	 * NameNotFoundException means the package is not installed, so the result stays false.
	 */
	public static boolean isApplicationInstalled(String packageName) {
		boolean ret = false;
		PackageManager packageManager = mContext.getPackageManager();
		try{
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			if(info != null) {
				ret = true;
			}
		}catch(PackageManager.NameNotFoundException e) {
			
		}
		return ret;
	}
	
	public static boolean launchApplication(String packageName, String parameters) {
		boolean ret = false;
	    Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    PackageManager pm = mContext.getPackageManager();
	    // Lists every launcher activity and keeps the last one in the target package; no match, or
	    // a failed start, returns false.
	    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
	    
	    String fullClass = null;
	    for (ResolveInfo info : activities) {           
	        if(info.activityInfo.applicationInfo.packageName.equals(packageName)) {
	        	fullClass = info.activityInfo.name;
	        }
	    }
	    if(fullClass != null) {
	    	ComponentName name = new ComponentName(packageName, fullClass);
	    	Intent launchIntent = new Intent();
	    	launchIntent.setComponent(name);
	    	// These extras tell the launched app which package started it and with what
	    	// parameters.
	    	launchIntent.putExtra(SOURCE_APPLICATION_KEY, mContext.getPackageName());
	    	launchIntent.putExtra(PARAMETERS_KEY, parameters);
	    	try{
	    		mContext.startActivity(launchIntent);
	    		ret = true;
	    	}catch(ActivityNotFoundException e){
	    		
	    	}
	    }
	    
	    return ret;
	}
	
	public static void XnPlayEffect(String fullPath,int soundwrapperTag)
	{
		Cocos2dxHelper.GetSoundWrapper(soundwrapperTag).playEffect(fullPath,false, 1.0f, 0.0f, 1.0f);
	}
	/**
	 * JSON with latitude and longitude when a fix is cached, otherwise only the flag, e.g.
	 * {"jurisdiction":false}; "" if building the JSON throws.
	 */
	public static String getLocation() {
		String jsonresult = "";
		JSONObject json = new JSONObject();
		try {
			if(mLocation != null) {
				json.put("latitude", mLocation.getLatitude());
				json.put("longitude", mLocation.getLongitude());
			} else {
				json.put("jurisdiction", mHasLocationJurisdiction);
			}
			jsonresult = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonresult;
	}
}
