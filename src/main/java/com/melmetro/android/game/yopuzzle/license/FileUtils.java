package com.melmetro.android.game.yopuzzle.license;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the device's external storage.
 */
public class FileUtils {
	public static boolean isExternalWritable() {
		// Only MEDIA_MOUNTED counts; a read-only mount is not writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		// Stops at -1; neither stream is closed here, so the caller owns both.
		while ((length = input.read(buffer)) > 0)
			output.write(buffer, 0, length);
	}

	/**
	 * Creates dir/.nomedia, which keeps the folder's pictures out of the media gallery.
	 */
	public static void ensureNoMedia(String dir) {
		try {
			// A false result when the file already exists is ignored, and an I/O failure is
			// dropped too.
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
		}
	}

	/**
	 * The external storage directory + "/" + sub + name; sub ends with its own "/".
	 */
	public static String externalPath(String sub, String name) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sub + name;
	}
}
