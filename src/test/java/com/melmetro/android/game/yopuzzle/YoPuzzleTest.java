/*
 * Drives the YoPuzzle activity through its main menu, game-select screen, start-up licence check
 * and album web page. settle, click and title are package-level statics that other tests reuse.
 * settle moves the Robolectric clock one second on and then runs every due main-looper task, so
 * delayed posts finish before the next assertion.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzlePenguins.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YoPuzzleTest {
	static void settle() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(YoPuzzle activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * Reads the TextSwitcher's current view, which is the label shown once any switch has
	 * happened.
	 */
	static String title(YoPuzzle activity, int id) {
		return ((TextView) ((TextSwitcher) activity.findViewById(id)).getCurrentView()).getText().toString();
	}

	@Test
	public void startShowsMenuThenGameSelectWithTypesAndModes() {
		YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		settle();
		assertNotNull(activity.findViewById(R.id.BtnNewGame));

		click(activity, R.id.BtnNewGame);
		assertEquals("Jigsaw", title(activity, R.id.game_title));
		assertEquals("Challenge", title(activity, R.id.mode_title));
		// Prev is disabled on the first game type, so there is no going back past it.
		assertFalse(activity.findViewById(R.id.BtnGamePrev).isEnabled());

		click(activity, R.id.BtnGameNext);
		assertEquals("Fill", title(activity, R.id.game_title));
		assertTrue(activity.findViewById(R.id.BtnGamePrev).isEnabled());

		// Custom mode hides Start and shows the Custom button in its place. Kid mode brings Start
		// back.
		click(activity, R.id.RbCustomMode);
		assertEquals("Custom", title(activity, R.id.mode_title));
		assertEquals(View.GONE, activity.findViewById(R.id.BtnStartPlay).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnCustomGame).getVisibility());

		click(activity, R.id.RbKidMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnStartPlay).getVisibility());

		click(activity, R.id.BtnGameBack);
		assertNotNull(activity.findViewById(R.id.BtnNewGame));
	}

	@Test
	public void fourthRefusedStartClosesWithTheLicenceNotice() {
		// Each pass builds a new activity, yet only the fourth finishes with the license_refused
		// toast. The refusal therefore depends on the count of earlier starts, not on any one
		// activity.
		for (int start = 1; start <= 3; start++) {
			YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
			settle();
			assertFalse(activity.isFinishing());
		}
		YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		settle();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.license_refused), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void albumPageSharesTheAppOpensTheStoreAndClosesBackToGameSelect() {
		YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		click(activity, R.id.BtnNewGame);
		click(activity, R.id.BtnStartPlay);
		// Takes the object that the album WebView exposes to page script as "yopuzzle" and calls
		// its methods as the page would.
		JsBridge page = (JsBridge) shadowOf((WebView) activity.findViewById(R.id.web_albums)).getJavascriptInterface("yopuzzle");
		page.share_game();
		settle();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("YoPuzzle"));
		page.review_game();
		settle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		// a link off the album server opens outside, away from the bridge; a store link with no store app is dropped
		WebView web = activity.findViewById(R.id.web_albums);
		// false leaves the URL to the WebView. true means the app handled it, here by starting an
		// activity with the URL as its data.
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "https://www.puzzle-albums.example/m1/zone/home"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
		assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		// checkActivities(true) makes startActivity throw when nothing resolves the intent. The
		// store link still returning true shows that this failure does not escape the client.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=other"));

		click(activity, R.id.btn_close);
		assertNotNull(activity.findViewById(R.id.game_gallery));
	}
}
