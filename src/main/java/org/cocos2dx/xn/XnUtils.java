/*
 * Static file, storage and image helpers used by XnDevice. init caches the Activity and the screen
 * size in pixels; getCustomDirectory needs the Activity, and compressPictureSize refuses to work
 * until the size is positive. Writes go through createFile, which first creates the directory, so
 * writing to a fresh path needs no setup. Storage state is reported as bit flags, and the storage
 * directory is handed out whenever the state is not zero.
 */
package org.cocos2dx.xn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class XnUtils {

	/**
	 * Bit flags: mounted storage gives READ|WRITE = 3, read-only gives READ = 1, anything else
	 * gives 0.
	 */
	public static final int STORAGE_STATE_NULL = 0;
	public static final int STORAGE_STATE_READ = 1;
	public static final int STORAGE_STATE_WRITE = 2;
	
	private static final String TAG = "XnUtils";
	
	private static Activity mContext = null;
	private static int mFrameWidth = 0;
	private static int mFrameHeight = 0;
	public static void init(Activity context) {
		mContext = context; 
		DisplayMetrics metric = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
		mFrameWidth = metric.widthPixels;
		mFrameHeight = metric.heightPixels;
	}
	
	/**
	 * Only absolute paths are accepted; true when the directory already exists or mkdirs made it.
	 */
	public static boolean createDirectory(String path) {
		boolean ret = false;
		if(path != null) {
			File file = new File(path);
			if(file.isAbsolute()) {
				do {
					if(file.isDirectory()) {
						ret = true;
						break;
					}
					ret = file.mkdirs();
				}while(false);
			}
		}
		return ret;		
	}
	
	/**
	 * True when the file exists or createNewFile did not throw; a false return from createNewFile
	 * still counts as success.
	 */
	public static boolean createFile(String path, String name) {
		boolean ret = false;
		do {
			if(!createDirectory(path)) {//create directory
				break;
			}
			String filePath = path + File.separator + name;
			File file = new File(filePath);
			if(file.isFile()) {
				ret = true;
				break;
			}
			ret = true;
			try {
				file.createNewFile();
			} catch (IOException e) {
				ret = false;
				Log.e(TAG, "Failed to create file, name = " + name);
			}
		}while(false);
		return ret;
	}
	
	/**
	 * The buffer is sized from available() and filled by one read; null when the file is missing
	 * or reading throws.
	 */
	public static byte[] readFile(String path) {
		byte[] ret = null;
		File file = new File(path);
		do {
			if(!file.exists()) {
				break;
			}
			try {
				FileInputStream stream = new FileInputStream(path);
				try {
					int length = stream.available();
					ret = new byte[length]; 
					stream.read(ret);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				ret = null;
				Log.e(TAG, "Failed to read file, path = " + path);
			}
		}while(false);
		return ret;
	}
	
	/**
	 * Overwrites name inside path, creating both first if needed; false when creation or writing
	 * fails.
	 */
	public static boolean writeFile(String path, String name, byte[] data) {
		boolean ret = false;
		do {
			if(!createFile(path,name)) {
				break;
			}
			ret = true;
			try {
				String filePath = path + File.separator + name;
				FileOutputStream stream = new FileOutputStream(filePath);
				try {
					stream.write(data);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				ret = false;
				Log.e(TAG, "Failed to write file, name = " + name);
			}
		}while(false);
		return ret;
	}
	
	public static int getExternalStorageState(){
		int ret = STORAGE_STATE_NULL;
		String state = Environment.getExternalStorageState();
		do {
			if(state.equals(Environment.MEDIA_MOUNTED)) {
				ret = STORAGE_STATE_READ;
				ret = ret | STORAGE_STATE_WRITE;
				break;
			}
			if(state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				ret = STORAGE_STATE_READ;
				break;
			}
		}while(false);
		return ret;
	}
	
	/**
	 * Read-only storage also yields a path, so a later write there can still fail.
	 */
	public static String getExternalStorageDirectory() {
		String ret = null;
		if(getExternalStorageState() != STORAGE_STATE_NULL) {
			ret = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return ret;
	}
	/**
	 * Hidden folder name: the package name with a leading dot.
	 */
	public static String getCustomDirectory() {
		String ret = mContext.getPackageName();
		if(ret != null) {
			ret = "." + ret;
		}
		return ret;
	}
	
	/**
	 * Decodes bounds only, picks a sample size from the screen size, then decodes and re-encodes
	 * as JPEG at quality 60; null for an empty path, an unknown screen size, or a failed decode or
	 * encode.
	 */
	public static byte[] compressPictureSize(String path) {
		byte[] ret = null;
		do {
			if(path == null || path.equals("") || mFrameWidth <= 0 || mFrameHeight <= 0) {
				break;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			
			caculateInSampleSize(options, mFrameWidth, mFrameHeight);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if(bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				if(result) {
					ret = stream.toByteArray();
				}
			}
		}while(false);
		return ret;
	}
	
	/**
	 * Matches short side to short side and long to long, so orientation does not matter. Example:
	 * a 4000x3000 image on a 1080x1920 screen gives ratios 1080/3000 = 0.36 and 1920/4000 = 0.48.
	 * 1/0.36 rounds up to 3, the bit steps turn 3 into 4, and the decode comes out at 1000x750.
	 */
	private static void caculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) { 
	    int min = 0;
	    int max = 0; 
	    if(options.outWidth < options.outHeight) {
	    	min = options.outWidth;
	    	max = options.outHeight;
	    }else {
	    	min = options.outHeight;
	    	max = options.outWidth;
	    }
	    int frameMin = 0;
	    int frameMax = 0;
	    if(maxWidth < maxHeight) {
	    	frameMin = maxWidth;
	    	frameMax = maxHeight;
	    }else {
	    	frameMin = maxHeight;
	    	frameMax = maxWidth;
	    }
        if (frameMin >= min && frameMax >= max) {//picture size less than setting
            options.inSampleSize = 1;
        } else {
            final float ratioX = (float)frameMin / min;
            final float ratioY = (float)frameMax / max;
            float finalRatio = Math.min(ratioX, ratioY);
            int sampleSize = (int) Math.ceil(1.0f/finalRatio);
            // Subtracting one, then ORing in shifted copies, sets every bit below the highest one,
            // so adding one back rounds up to a power of two; an exact power such as 4 stays 4.
            sampleSize--;
            sampleSize |= sampleSize >>> 16;
            sampleSize |= sampleSize >>> 8;
            sampleSize |= sampleSize >>> 4;
            sampleSize |= sampleSize >>> 2;
            sampleSize |= sampleSize >>> 1;
            options.inSampleSize = sampleSize + 1;
        }  
	}
}
