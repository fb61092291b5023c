/*
 * The start command's host: a stand-in for the phone. With the stand-in server up, Robolectric
 * runs YoPuzzle as a device would (external storage mounted, pictures in its gallery), takes the
 * steps named in -Dsteps, lets each step settle (a second of the device's clock) and saves what the
 * screen shows (each window, an open dialog too) as target/screen.png. Steps: a view id clicks it
 * (in the window, or else in the open dialog); id:N clicks item N of a list or grid; back and menu
 * press those keys (the focused window gets them); tap:X,Y touches the screen there; wait:S waits
 * S seconds for background work; type:ID/TEXT types into a text field; page:METHOD/ARG/... calls
 * the album page's bridge as the page's script would (no script runs under Robolectric).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.melmetro.android.game.yopuzzle.YoPuzzle;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUiAutomation;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceGallery.install();
		PuzzleServer server = new PuzzleServer();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_address", server.address()).commit();
		Activity activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		settle();
		for (String step : System.getProperty("steps", "").split(",(?!\\d)")) {
			if (step.isEmpty())
				continue;
			String[] part = step.split(":");
			if (step.equals("back") || step.equals("menu")) {
				// the window that has the focus gets the key, as on a phone: an open dialog's first
				int key = step.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
				ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			} else if (part[0].equals("wait")) {
				Thread.sleep(Long.parseLong(part[1]) * 1000);
			} else if (part[0].equals("type")) {
				String[] field = part[1].split("/", 2);
				((EditText) activity.findViewById(activity.getResources().getIdentifier(field[0], "id",
						activity.getPackageName()))).setText(field[1]);
			} else if (part[0].equals("page")) {
				String[] call = part[1].split("/");
				WebView page = activity.findViewById(activity.getResources().getIdentifier("web_albums", "id",
						activity.getPackageName()));
				Object bridge = shadowOf(page).getJavascriptInterface("yopuzzle");
				for (Method method : bridge.getClass().getMethods()) {
					if (!method.getName().equals(call[0]) || method.getParameterCount() != call.length - 1)
						continue;
					Object[] args = new Object[call.length - 1];
					for (int i = 0; i < args.length; i++)
						args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(call[i + 1]) : call[i + 1];
					method.invoke(bridge, args);
				}
			} else if (part[0].equals("tap")) {
				View content = activity.findViewById(android.R.id.content);
				String[] xy = part[1].split(",");
				float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
				content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
			} else {
				int id = activity.getResources().getIdentifier(part[0], "id", activity.getPackageName());
				View view = activity.findViewById(id);
				if (view == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
					view = ShadowDialog.getLatestDialog().findViewById(id);
				System.out.println("step " + step + (view == null ? ": no such view on this screen" : ""));
				if (view instanceof AdapterView && part.length > 1) {
					AdapterView<?> list = (AdapterView<?>) view;
					int position = Integer.parseInt(part[1]);
					list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
				} else if (view != null) {
					view.performClick();
				}
			}
			settle();
		}
		View root = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		root.draw(canvas);
		// an open dialog's window over the activity's, where it stands on the screen
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing())
				continue;
			View window = dialog.getWindow().getDecorView();
			int[] at = new int[2];
			window.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
			canvas.restore();
		}
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file);
		server.stop();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
