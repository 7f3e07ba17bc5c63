/*
 * Stand-in for the cocos2d-x engine's Java helper: the engine is the host and is not here. It holds
 * only what this library calls, the game's Activity, the engine's key store and its sound wrappers.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxHelper {

	private static final String mPreferencesName = "Cocos2dxKeys";

	private static Activity mActivity = null;
	private static Map<Integer, Cocos2dxSound> mSoundWrappers = new HashMap<Integer, Cocos2dxSound>();

	/**
	 * The engine's Activity calls this first.
	 */
	public static void init(Activity activity) {
		mActivity = activity;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	/**
	 * Values are kept in the app's SharedPreferences, so they last from one start to the next.
	 */
	public static String getStringForKey(String key, String defaultValue) {
		return mActivity.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		mActivity.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * One sound wrapper per tag, made on first use.
	 */
	public static Cocos2dxSound GetSoundWrapper(int tag) {
		Cocos2dxSound ret = mSoundWrappers.get(tag);
		if(ret == null) {
			ret = new Cocos2dxSound(tag);
			mSoundWrappers.put(tag, ret);
		}
		return ret;
	}
}
