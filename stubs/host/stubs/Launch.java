/*
 * The start command's host: a stand-in for the phone. Robolectric runs YoPuzzle as a device would
 * (external storage mounted), clicks the views named in -Dsteps (view ids, or "back" for the
 * Back key), lets each step settle (a second of the device's clock) and saves what the window shows as target/screen.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.melmetro.android.game.yopuzzle.YoPuzzle;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		settle();
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty())
				continue;
			if (step.equals("back")) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
				View view = activity.findViewById(id);
				System.out.println("step " + step + (view == null ? ": no such view on this screen" : ""));
				if (view != null)
					view.performClick();
			}
			settle();
		}
		View root = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file);
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
