/*
 * Stand-in for the cocos2d-x engine's sound wrapper: the engine is the host and is not here. It
 * plays nothing and logs each effect's path under its tag.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxSound {

	private static final String TAG = "Cocos2dxSound";

	private int mTag = 0;

	public Cocos2dxSound(int tag) {
		mTag = tag;
	}

	public void playEffect(String path, boolean loop, float pitch, float pan, float gain) {
		Log.i(TAG, "tag " + mTag + " plays " + path);
	}
}
