/*
 * Starts XnPicturePickerActivity from the game's Activity; that Activity, not this class, asks the
 * gallery and reports to native code.
 */
package org.cocos2dx.xn;

import android.app.Activity;
import android.content.Intent;

/*
 * 负责从系统相册选取图片。结果由XnPicturePickerActivity交给native。
 */

public class XnPicturePicker {

	/**
	 * Set once by the constructor and used both as the Intent's context and to start the Activity.
	 */
	private Activity mContext = null;

	public XnPicturePicker(Activity context) {
		mContext = context;
	}

	/**
	 * The picker Activity is this package's own, so the picture comes back to this package's code.
	 */
	public void startPickerActivity() {
		Intent intent = new Intent(mContext, XnPicturePickerActivity.class);
		mContext.startActivity(intent);
	}
}
