package com.melmetro.android.game.yopuzzle.license;

import android.os.Environment;

/**
 * Files on the device's external storage.
 */
public class FileUtils {
	/**
	 * The external storage directory + "/" + sub + name; sub ends with its own "/".
	 */
	public static String externalPath(String sub, String name) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sub + name;
	}
}
