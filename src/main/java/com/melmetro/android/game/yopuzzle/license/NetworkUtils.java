/*
 * Network helpers: opening the system settings screen, a connectivity check, and downloading a URL
 * to a file. Each failure is reported as false or null rather than thrown.
 */
package com.melmetro.android.game.yopuzzle.license;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	static public boolean openSettings(Context ctx) {
		try {
			Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
			ctx.startActivity(myIntent);

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	static public boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// True whenever the system reports an active network, without checking whether it is
		// connected.
		boolean isConnected = activeNetwork != null;

		return isConnected;
	}

	public static File downloadToTempFile(String uri, String filename, String extension)  {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile(filename, extension);
			// A failed download deletes the temp file and returns null. Null also comes back when
			// the temp file cannot be created.
			if (download(uri, tmpFile) == false) {
				tmpFile.delete();
				tmpFile = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return tmpFile;
	}

	public static boolean download(String url, File dstFile) {

		HttpURLConnection conn = null;
		try {

			URL connectURL = new URL(url);

			conn = (HttpURLConnection) connectURL.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			conn.setInstanceFollowRedirects(true);

			// HttpURLConnection throws from getInputStream on an error status, so such responses
			// return false before the output file is opened. Both streams close automatically.
			try (InputStream is = conn.getInputStream();
					FileOutputStream fo = new FileOutputStream(dstFile)) {
				byte[] buffer = new byte[1024];
				int length;

				while ((length = is.read(buffer)) > 0) {
					fo.write(buffer, 0, length);
				}

				fo.flush();
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return false;
	}

}
