/*
 * Runs one gallery pick as request and answer: onCreate sends the request, onActivityResult turns
 * the answer into exactly one nativeSetPicture call and finishes, and getPath turns the returned
 * Uri into a path for XnUtils.
 */
package org.cocos2dx.xn;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/*
 * Shows nothing of its own: asks the gallery for one picture, saves a smaller copy beside the
 * .uuid file and hands its path to native code.
 */

public class XnPicturePickerActivity extends Activity {

	private static final int mPickRequest = 1;
	/**
	 * A fixed name, so each pick overwrites the last saved picture in the same folder.
	 */
	private static final String mPictureFileName = "picture.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A re-created Activity still waits for the first request's result.
		if(savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, mPickRequest);
		}
	}

	/**
	 * Gives native code 0 and the saved file's path, -2 when the user cancels, -1 when the picture
	 * can't be read, shrunk or written.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int result = -1;
		String filePath = "";
		// do/while(false) lets each failed step break to the single report below, with result
		// still -1 and an empty path.
		do {
			// Checked first, so a cancel gives -2 even when data carries a Uri.
			if(resultCode != RESULT_OK) {
				result = -2;
				break;
			}
			if(data == null || data.getData() == null) {
				break;
			}
			// getPath may give null; a file that isn't an image, such as the text file in
			// pickerReportsCancelAndFailure, also ends here with -1.
			byte[] picture = XnUtils.compressPictureSize(getPath(data.getData()));
			// Null when external storage is not mounted, as externalStorageStateIsBitFlags
			// expects.
			String dir = XnUtils.getExternalStorageDirectory();
			if(picture == null || dir == null) {
				break;
			}
			// XnDeviceTest expects this to be <external storage>/.org.cocos2dx.xn, the same folder
			// that holds .uuid.
			dir = dir + File.separator + XnUtils.getCustomDirectory();
			if(!XnUtils.writeFile(dir, mPictureFileName, picture)) {
				break;
			}
			result = 0;
			filePath = dir + File.separator + mPictureFileName;
		}while(false);
		// Reached on every path, so native code always gets exactly one answer per pick before
		// this Activity, which shows nothing, closes.
		XnNative.nativeSetPicture(result, filePath);
		finish();
	}

	/**
	 * A file: Uri gives its path, a content: Uri MediaStore's DATA column. Returns null when neither
	 * is found.
	 */
	private String getPath(Uri uri) {
		String ret = null;
		// Uri.fromFile gives a file: Uri, which takes this branch without asking the content
		// resolver.
		if("file".equals(uri.getScheme())) {
			ret = uri.getPath();
		}else {
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					// getColumnIndexOrThrow throws IllegalArgumentException when the result has no
					// DATA column.
					ret = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
		}
		return ret;
	}
}
