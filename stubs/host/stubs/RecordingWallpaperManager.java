/*
 * Host fix for Robolectric on SDK 35: its WallpaperManager shadow names a class of a later SDK
 * and cannot be loaded. This stand-in takes its place: the phone's wallpaper service keeps the
 * last picture it was given.
 */
package stubs;

import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class RecordingWallpaperManager {
	public static Bitmap wallpaper;

	@Implementation
	protected void __constructor__(IWallpaperManager service, Context context, Handler handler) {
	}

	/**
	 * Only keeps the bitmap; nothing reaches a wallpaper service.
	 */
	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
	}
}
