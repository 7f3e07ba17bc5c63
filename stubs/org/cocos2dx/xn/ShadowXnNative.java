/*
 * Stand-in for the game's native library: XnNative's native methods are its C++ side, which is not
 * here. A Robolectric shadow, registered in robolectric.properties, that logs each call's name and
 * arguments under the tag "XnNative".
 */
package org.cocos2dx.xn;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XnNative.class)
public class ShadowXnNative {

	private static final String TAG = "XnNative";

	@Implementation
	protected static void nativeSetSourceApplication(String id) {
		Log.i(TAG, "nativeSetSourceApplication(" + id + ")");
	}

	@Implementation
	protected static void nativeSetPayResult(int result, String order) {
		Log.i(TAG, "nativeSetPayResult(" + result + ", " + order + ")");
	}

	@Implementation
	protected static void nativeSetPicture(int result, String filePath) {
		Log.i(TAG, "nativeSetPicture(" + result + ", " + filePath + ")");
	}

	@Implementation
	protected static void nativeSetParameters(String parameters) {
		Log.i(TAG, "nativeSetParameters(" + parameters + ")");
	}
}
