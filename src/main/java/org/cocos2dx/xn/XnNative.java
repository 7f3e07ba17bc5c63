/*
 * Forwards the caller's package name and the parameter string that launchApplication put into the
 * launching Intent on to native code. Each value is passed only when the extra is present, so a
 * plain launch calls neither setter.
 */
package org.cocos2dx.xn;

import android.app.Activity;
import android.content.Intent;

public class XnNative {

	public static void init(Activity context) {
		Intent intent = context.getIntent();
		String id = intent.getStringExtra(XnDevice.SOURCE_APPLICATION_KEY);
		if(id != null) {
			nativeSetSourceApplication(id);
		}
		String parameters = intent.getStringExtra(XnDevice.PARAMETERS_KEY);
		if(parameters != null) {
			nativeSetParameters(parameters);
		}
	}
	
	/**
	 * Implemented in the native library through JNI.
	 * A result is 0 done, -1 failed, -2 cancelled.
	 */
	public static native void nativeSetSourceApplication(String id);
	public static native void nativeSetPayResult(int result, String order);
	public static native void nativeSetPicture(int result, String filePath);
	public static native void nativeSetParameters(String parameters);
}
