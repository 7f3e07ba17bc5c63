/*
 * Checks XnDevice, XnUtils, the picker and both payments under Robolectric. What reached native
 * code is read back from the "XnNative" log lines, and sound from the "Cocos2dxSound" lines. Each
 * test begins with setUp's mounted storage and a fresh Activity given to the three init calls;
 * tests that change the phone call start again. Picker tests drive the full Activity round trip
 * through pick, and Alipay tests poll the log because the result is written from another thread.
 */
package org.cocos2dx.xn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XnDeviceTest {

	/**
	 * Replaced by each start call, so a test that restarts gets its system services from the new
	 * Activity.
	 */
	private Activity mActivity = null;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An empty Intent carries neither extra, so init makes no native calls for them.
		start(new Intent());
	}

	/**
	 * What the game's Activity does at its start.
	 */
	private void start(Intent intent) {
		mActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		Cocos2dxHelper.init(mActivity);
		XnDevice.init(mActivity);
		XnNative.init(mActivity);
	}

	/**
	 * Gives only the "XnNative" messages in call order, e.g. "nativeSetPicture(0, /path)";
	 * Stream.toList needs Java 16 or later.
	 */
	static List<String> nativeCalls() {
		return ShadowLog.getLogsForTag("XnNative").stream().map(item -> item.msg).toList();
	}

	/**
	 * A blank bitmap at quality 90; the tests use only its width and height.
	 */
	private static void writeJpeg(OutputStream stream, int width, int height) {
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
	}

	@Test
	public void locationComesFromTheNetworkProvider() {
		assertEquals("{\"jurisdiction\":false}", XnDevice.getLocation());
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Restarted after the provider is enabled, because the test expects the change to show
		// only once init runs again.
		start(new Intent());
		assertEquals("{\"jurisdiction\":true}", XnDevice.getLocation());
		// The provider is enabled but no location has come yet: getLocationIsOk is false while
		// getLocation already reports jurisdiction true.
		assertFalse(XnDevice.getLocationIsOk(LocationManager.NETWORK_PROVIDER));
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(31.5);
		location.setLongitude(121.25);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		// 31.5 and 121.25 are exact in binary, so they appear unrounded in the JSON.
		assertEquals("{\"latitude\":31.5,\"longitude\":121.25}", XnDevice.getLocation());
		assertTrue(XnDevice.getLocationIsOk(LocationManager.NETWORK_PROVIDER));
	}

	@Test
	public void udidFallsBackFromDeviceIdToMacToAndroidId() {
		TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		assertEquals("356938035643809", XnDevice.getUDID());
		shadowOf(telephony).setDeviceId("");
		WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		// Compared with whatever MAC Robolectric's wifi info gives by default, not with a fixed
		// value.
		assertEquals(wifi.getConnectionInfo().getMacAddress(), XnDevice.getUDID());
		shadowOf(wifi.getConnectionInfo()).setMacAddress("");
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", XnDevice.getUDID());
	}

	@Test
	public void uuidIsKeptInTheKeyStoreAndTheFile() throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), ".org.cocos2dx.xn/.uuid");
		String uuid = XnDevice.getUUID();
		// 36 is the dashed UUID form, 32 hex digits and 4 dashes, unlike Alipay's 32-character
		// trade number.
		assertEquals(36, uuid.length());
		assertEquals(uuid, Cocos2dxHelper.getStringForKey("__uuid__", ""));
		assertEquals(uuid, new String(XnUtils.readFile(file.getPath())));
		assertEquals(uuid, XnDevice.getUUID());
		// An empty key is restored from the file.
		Cocos2dxHelper.setStringForKey("__uuid__", "");
		assertEquals(uuid, XnDevice.getUUID());
		assertEquals(uuid, Cocos2dxHelper.getStringForKey("__uuid__", ""));
		// The key wins over a file that differs.
		XnUtils.writeFile(file.getParent(), ".uuid", "other".getBytes());
		assertEquals(uuid, XnDevice.getUUID());
		// The file is rewritten from the key as well, so the two agree again.
		assertEquals(uuid, new String(XnUtils.readFile(file.getPath())));
	}

	@Test
	public void versions() {
		assertEquals("1.0", XnDevice.getAppVersion());
		assertEquals(Build.MODEL, XnDevice.getModel());
		// Tied to the SDK level Robolectric runs this test at; another level changes the expected
		// string.
		assertEquals("35", XnDevice.getSDKVersion());
		assertEquals(Build.VERSION.RELEASE, XnDevice.getOSVersion());
	}

	@Test
	public void vibrates() {
		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(XnDevice.startVibrate(300));
		assertTrue(shadowOf(vibrator).isVibrating());
		// The 300 ms reaches the Vibrator unchanged.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		XnDevice.cancelVibrate();
		assertFalse(shadowOf(vibrator).isVibrating());
		shadowOf(vibrator).setHasVibrator(false);
		// Without a vibrator, startVibrate reports false instead of vibrating.
		assertFalse(XnDevice.startVibrate(300));
	}

	@Test
	public void launchesAnInstalledApplication() {
		ComponentName launcher = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter lets the package manager resolve a launch Intent for the
		// package; the component check below depends on it.
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		assertTrue(XnDevice.isApplicationInstalled("com.example.other"));
		assertFalse(XnDevice.isApplicationInstalled("com.example.missing"));
		assertTrue(XnDevice.launchApplication("com.example.other", "level=3"));
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(launcher, started.getComponent());
		// The source extra holds this app's package name, and the parameters pass through as
		// given.
		assertEquals("org.cocos2dx.xn", started.getStringExtra(XnDevice.SOURCE_APPLICATION_KEY));
		assertEquals("level=3", started.getStringExtra(XnDevice.PARAMETERS_KEY));
		// A package with no launchable activity gives false rather than throwing.
		assertFalse(XnDevice.launchApplication("com.example.missing", "level=3"));
	}

	@Test
	public void nativeInitForwardsThePresentExtras() {
		start(new Intent().putExtra(XnDevice.SOURCE_APPLICATION_KEY, "com.example.caller").putExtra(XnDevice.PARAMETERS_KEY, "level=3"));
		// Source comes first, then parameters; the second start shows that a missing extra makes
		// no call at all.
		assertEquals(List.of("nativeSetSourceApplication(com.example.caller)", "nativeSetParameters(level=3)"), nativeCalls());
		// Drops the first start's lines, so only the second start's calls are compared.
		ShadowLog.clear();
		start(new Intent().putExtra(XnDevice.PARAMETERS_KEY, "level=4"));
		assertEquals(List.of("nativeSetParameters(level=4)"), nativeCalls());
	}

	@Test
	public void playEffectGoesToTheEnginesSoundWrapper() {
		XnDevice.XnPlayEffect("sounds/hit.mp3", 2);
		// Tag 2 gets its own wrapper, and the line shows that both the path and the tag reached
		// the engine.
		assertEquals("tag 2 plays sounds/hit.mp3", ShadowLog.getLogsForTag("Cocos2dxSound").get(0).msg);
	}

	/**
	 * Starts the picker as the game does and answers the gallery's request with the picked Uri.
	 */
	private void pick(int resultCode, Uri picked) {
		XnDevice.executePickerStart();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(XnPicturePickerActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs onCreate, which records the gallery request instead of showing anything.
		XnPicturePickerActivity picker = Robolectric.buildActivity(XnPicturePickerActivity.class, intent).setup().get();
		Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// receiveResult calls the picker's onActivityResult with this code and data.
		shadowOf(picker).receiveResult(gallery, resultCode, new Intent().setData(picked));
		// Every answer, success or failure, must finish the picker.
		assertTrue(picker.isFinishing());
	}

	@Test
	public void picksAPictureFromTheGallery() throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "big.jpg");
		Uri uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try(OutputStream stream = mActivity.getContentResolver().openOutputStream(uri)) {
			writeJpeg(stream, 4000, 3000);
		}
		pick(Activity.RESULT_OK, uri);
		File saved = new File(Environment.getExternalStorageDirectory(), ".org.cocos2dx.xn/picture.jpg");
		// Exactly one call, with 0 and <external storage>/.org.cocos2dx.xn/picture.jpg.
		assertEquals(List.of("nativeSetPicture(0, " + saved.getPath() + ")"), nativeCalls());
		// 320x470 screen: ceil(1 / min(320 / 3000, 470 / 4000)) = 10, rounded up to a power of two, 16.
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		// 4000 / 16 = 250 wide and 3000 / 16 = 187.5, decoded as 187 high.
		assertEquals(250, picture.getWidth());
		assertEquals(187, picture.getHeight());
	}

	@Test
	public void compressKeepsASmallPicture() throws IOException {
		File small = new File(Environment.getExternalStorageDirectory(), "small.jpg");
		try(OutputStream stream = new FileOutputStream(small)) {
			writeJpeg(stream, 200, 300);
		}
		byte[] data = XnUtils.compressPictureSize(small.getPath());
		// 200x300 already fits the 320x470 screen, so the height stays 300; an empty path gives
		// null.
		assertEquals(300, BitmapFactory.decodeByteArray(data, 0, data.length).getHeight());
		assertNull(XnUtils.compressPictureSize(""));
	}

	@Test
	public void fileHelpers() {
		String dir = Environment.getExternalStorageDirectory() + "/a/b";
		assertTrue(XnUtils.writeFile(dir, "data.bin", new byte[] {1, 2, 3}));
		// The second write replaces the three bytes with one instead of appending.
		assertTrue(XnUtils.writeFile(dir, "data.bin", new byte[] {9}));
		assertArrayEquals(new byte[] {9}, XnUtils.readFile(dir + "/data.bin"));
		assertNull(XnUtils.readFile(dir + "/missing.bin"));
		// A relative path is refused.
		assertFalse(XnUtils.createDirectory("relative/dir"));
	}

	@Test
	public void externalStorageStateIsBitFlags() {
		// Bit flags: mounted gives 3 and read-only gives 1, so 1 is readable and 2 writable.
		assertEquals(3, XnUtils.getExternalStorageState());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(1, XnUtils.getExternalStorageState());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, XnUtils.getExternalStorageState());
		// With storage removed there is no directory, which the picker reports as -1.
		assertNull(XnUtils.getExternalStorageDirectory());
	}

	@Test
	public void pickerReportsCancelAndFailure() throws IOException {
		pick(Activity.RESULT_CANCELED, null);
		File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		XnUtils.writeFile(text.getParent(), text.getName(), "no picture".getBytes());
		// A file: Uri to a text file can't be decoded as a picture, so this pick gives -1.
		pick(Activity.RESULT_OK, Uri.fromFile(text));
		assertEquals(List.of("nativeSetPicture(-2, )", "nativeSetPicture(-1, )"), nativeCalls());
	}

	/**
	 * Alipay answers on its own thread.
	 */
	private static String awaitPayResult(int count) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, until count lines exist; if they never come,
		// get throws IndexOutOfBoundsException.
		for(int i = 0; i < 100 && nativeCalls().size() < count; i++) {
			Thread.sleep(50);
		}
		return nativeCalls().get(count - 1);
	}

	@Test
	public void aliPayLeftUnpaidIsCancelled() throws InterruptedException {
		XnDevice.startAliPay("Gems", "100 gems", "6.00", "http://localhost/notify");
		// Without a shadow, PayTask answers "6001", so the code is -2 and the trade number is 32
		// lowercase hex digits.
		assertTrue(awaitPayResult(1).matches("nativeSetPayResult\\(-2, [0-9a-f]{32}\\)"));
	}

	/**
	 * Test-only: Alipay answering paid, and the order it was given.
	 */
	@Implements(PayTask.class)
	public static class ShadowPaidPayTask {

		/**
		 * Static so the test can read the order that the pay thread passed in.
		 */
		static String mOrder = null;

		@Implementation
		protected Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
			mOrder = orderInfo;
			return Collections.singletonMap("resultStatus", "9000");
		}
	}

	@Test
	@Config(shadows = ShadowPaidPayTask.class)
	public void aliPayPaidGivesTheOrderNumber() throws InterruptedException {
		XnDevice.startAliPay("Gems", "100 gems", "6.00", "http://localhost/notify");
		String result = awaitPayResult(1);
		assertTrue(result.startsWith("nativeSetPayResult(0, "));
		// 22 is the length of "nativeSetPayResult(0, " and 54 = 22 + 32, so this cuts out the
		// trade number.
		String tradeNo = result.substring(22, 54);
		assertTrue(ShadowPaidPayTask.mOrder.contains("&out_trade_no=\"" + tradeNo + "\"&subject=\"Gems\"&body=\"100 gems\"&total_fee=\"6.00\"&"));
		XnDevice.startAliPay("Gems", "100 gems", "6.00", "http://localhost/notify");
		// A second payment gets a new trade number, so its line differs from the first.
		assertNotEquals(result, awaitPayResult(2));
	}

	@Test
	public void weiXinPayWithoutWeChatFails() {
		XnDevice.startWeiXinPay("wx1", "1900000109", "prepay1", "nonce", "1490840662", "sign");
		// sendReq is expected to fail here, so -1 with the prepayId is logged at once, with no
		// waiting.
		assertEquals(List.of("nativeSetPayResult(-1, prepay1)"), nativeCalls());
	}
}
