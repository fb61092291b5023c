/*
 * Holds a static snapshot of screen size, density, orientation, package version and installation
 * id, filled by init from an Activity, plus checks against the running SDK level. Until init runs,
 * the fields keep Java defaults, so dpToPx returns 0 and both isPortrait and isLandscape return
 * false.
 */
package com.melmetro.android.game.yopuzzle.license;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DeviceInfo {
	static public int screenWidth;
	static public int screenHeight;
	static public float density;
	static public String versionName;
	static public int versionCode;
	static public String packageName;

	static public boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	static public boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	static public boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	static public boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	static public boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	static private int orientation;
	static public boolean hasFlag;

	static public String installationIdValue;

	static public void init(Activity a) {
		Display display = a.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;

		// From Jelly Bean MR1 on, the real display size replaces the metrics size, so it includes
		// the area taken by system bars.
		if (isJellyBeanMr1OrLater()) {
			Point point = new Point();
			display.getRealSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
		}

		orientation = a.getResources().getConfiguration().orientation;

		packageName = a.getPackageName();

		// These defaults remain when the package lookup throws: versionName empty and versionCode
		// -1.
		versionName = "";
		versionCode = -1;
		PackageManager manager = a.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(DeviceInfo.packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (Exception e) {
		}

		installationIdValue = InstallationId.get(a);
	}

	static public int dpToPx(int dp) {
		// Rounds to the nearest pixel. With density 1.5, 15 dp is 22.5 and becomes 23.
		return Math.round((float) dp * density);
	}

	static public boolean isPortrait() {
		// Orientation is captured once in init and does not follow later rotations unless init
		// runs again.
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	static public boolean isLandscape() {
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

}
