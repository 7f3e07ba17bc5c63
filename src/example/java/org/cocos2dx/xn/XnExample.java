/*
 * Runs the library once from start to end under Robolectric and prints each XnDevice answer to
 * standard output. It first sets up a phone: mounted external storage, phone-state and
 * coarse-location permissions, an enabled network location provider, a device id, and a second app
 * with a launcher activity. Then it starts a bare Activity with the source-application and
 * parameters extras and makes the three init calls in the same order as XnDeviceTest.start. Last,
 * it calls each device job, runs one gallery pick through XnPicturePickerActivity, and starts both
 * payments.
 */
package org.cocos2dx.xn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/*
 * The game's part, run by Robolectric: its Activity starts the library, then each job is called once.
 * The stand-ins' lines (XnNative, Cocos2dxSound) show what reached the native side and the engine.
 */

@RunWith(RobolectricTestRunner.class)
public class XnExample {

	@Test
	public void run() throws Exception {
		// Robolectric's log goes to standard output, so the lines logged for native and sound
		// calls appear between the printed answers.
		ShadowLog.stream = System.out;
		// What a phone would hold.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both permissions are granted before any XnDevice call, so the device id and location
		// reads below run with them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
		Context context = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is turned on; XnDeviceTest expects getLocation to give
		// {"jurisdiction":true} while it is on but no location has arrived yet.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The package gets an activity with a MAIN/LAUNCHER filter, as in
		// launchesAnInstalledApplication, so isApplicationInstalled and launchApplication below
		// find it.
		ComponentName other = new ComponentName("com.example.other", "com.example.other.MainActivity");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(other, filter);

		// The game's Activity, started by another app with launchApplication's extras.
		Intent intent = new Intent().putExtra(XnDevice.SOURCE_APPLICATION_KEY, "com.example.other").putExtra(XnDevice.PARAMETERS_KEY, "level=3");
		// setup() takes the Activity through create, start and resume, so it is the running
		// Activity that the init calls receive.
		Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		Cocos2dxHelper.init(activity);
		XnDevice.init(activity);
		XnNative.init(activity);

		// Printed once before the location arrives and again after it, so the two outputs can be
		// compared.
		System.out.println("getLocation: " + XnDevice.getLocation());
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(31.23);
		location.setLongitude(121.47);
		shadowOf(locationManager).simulateLocation(location);
		// idle() runs what simulateLocation queued on the main looper, so the location reaches its
		// listeners before the next reads.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("getLocationIsOk: " + XnDevice.getLocationIsOk(LocationManager.NETWORK_PROVIDER));
		System.out.println("getLocation: " + XnDevice.getLocation());
		System.out.println("getUDID: " + XnDevice.getUDID());
		System.out.println("getUUID: " + XnDevice.getUUID());
		System.out.println("getAppVersion: " + XnDevice.getAppVersion());
		System.out.println("getModel: " + XnDevice.getModel());
		System.out.println("getSDKVersion: " + XnDevice.getSDKVersion());
		System.out.println("getOSVersion: " + XnDevice.getOSVersion());
		// Prints false on a phone without a vibrator, as XnDeviceTest's vibrates shows.
		System.out.println("startVibrate(500): " + XnDevice.startVibrate(500));
		XnDevice.cancelVibrate();
		System.out.println("isApplicationInstalled(com.example.other): " + XnDevice.isApplicationInstalled("com.example.other"));
		// Robolectric only records the started Intent, with "from=xn" as the parameters extra;
		// nothing is launched.
		System.out.println("launchApplication(com.example.other): " + XnDevice.launchApplication("com.example.other", "from=xn"));
		// Tag 1's sound wrapper is made on this first use and logs the path.
		XnDevice.XnPlayEffect("sounds/coin.mp3", 1);

		// One pick: a photo in the gallery, chosen by the user.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		Uri photo = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try(OutputStream stream = context.getContentResolver().openOutputStream(photo)) {
			// A real 2000x1500 JPEG is written into the gallery row, so the picker has bytes to
			// decode and shrink.
			Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
		}
		// Only records the Intent for XnPicturePickerActivity; the next line builds that Activity
		// from it, and its onCreate sends the gallery request.
		XnDevice.executePickerStart();
		XnPicturePickerActivity picker = Robolectric.buildActivity(XnPicturePickerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Answers the gallery request with RESULT_OK and the photo's Uri, which runs
		// onActivityResult: it saves the copy and calls nativeSetPicture.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));

		// The result is logged later, from the pay thread, which is why the method sleeps at its
		// end.
		XnDevice.startAliPay("Gems", "100 gems", "6.00", "http://localhost/notify");
		// XnDeviceTest expects nativeSetPayResult(-1, prepay1) here, since the request can't be
		// sent.
		XnDevice.startWeiXinPay("wx1", "1900000109", "prepay1", "nonce", "1490840662", "sign");
		// Alipay answers on its own thread.
		Thread.sleep(1000);
	}
}
