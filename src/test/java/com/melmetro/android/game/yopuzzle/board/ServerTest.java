/*
 * Drives the game through the album page and the image search against a local PuzzleServer, whose
 * address each test stores in the "server_address" preference before the activity starts. Since no
 * page script runs, tests call the page's JsBridge methods directly, then wait for the board and
 * check what the server saw: request counts in hits and posted forms in scores. JUnit runs
 * Player's @Before methods first, so storage is mounted and settings are reset before the server
 * is started.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.JsBridge;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PuzzleServer;

/** Games from the album page and the image search, against the stand-in server. */
public class ServerTest extends Player {
	private PuzzleServer server;

	@Before
	public void startServer() throws Exception {
		server = new PuzzleServer();
		// commit() writes the preference synchronously, so the activity that page() builds later
		// already reads this address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_address", server.address()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Main menu, new game in kid mode, Start: the album page, whose script calls the bridge. */
	private JsBridge page() {
		chooseAlbums(R.id.RbKidMode);
		// The bridge is the object the activity registered under "yopuzzle", fetched from the
		// WebView's shadow so tests can call it as the page would.
		return (JsBridge) shadowOf((WebView) activity.findViewById(R.id.web_albums)).getJavascriptInterface("yopuzzle");
	}

	private int hits(String path) {
		// A path that was never requested has no entry in hits, so this returns 0 instead of
		// failing on null.
		return server.hits.containsKey(path) ? server.hits.get(path).get() : 0;
	}

	@Test
	public void webAlbumPicturesAreFetchedOnceThenComeFromTheCache() throws Exception {
		JsBridge page = page();
		assertEquals(server.address() + "/m1/albums/hot", shadowOf((WebView) activity.findViewById(R.id.web_albums)).getLastLoadedUrl());
		page.selected_album("1001", "Seaside", 3);
		assertEquals(3, waitForBoard(1).gameContext.levelTotal);
		waitUntil(() -> hits("/m1/albums/1001/3.webp") == 1);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/albums/cache/1001/2.webp").exists());

		// Back, main menu and confirming leave the game, so page() below starts the same album
		// afresh.
		back();
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);
		page = page();
		page.selected_album("1001", "Seaside", 3);
		waitForBoard(1);
		// A second download would make this count 2; staying at 1 shows the replay read the
		// picture from the cache written above.
		assertEquals(1, hits("/m1/albums/1001/1.webp"));
	}

	@Test
	public void aSolvedBottleShowsTheServersMessageAndLeavingUnsolvedAsksFirst() throws Exception {
		page().selected_bottle("b1", "A bottle", 2, 2, 1, 0, 0, 2, 0);
		PuzzleView view = waitForBoard(1);
		assertTrue(view instanceof HolePuzzleView);
		back();
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);
		assertEquals(activity.getString(R.string.dlg_dbottle_cancel_msg),
				((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dlg_message)).getText().toString());
		// Declining keeps the game open, so the loop below still plays the same board.
		answer(R.id.negativeButton);

		// the hole goes round the 2x2 board clockwise until the pictures are in place
		int[][] ring = { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };
		for (int move = 0; move < 12 && !view.board.isSolved(); move++) {
			int hole = 0;
			// The hole is the first invisible piece in ring order; for example, if it is at {0,1}
			// (index 1), the next line picks ring[2], {1,1}.
			while (view.board.grid[ring[hole][0]][ring[hole][1]].visible)
				hole++;
			// Tapping the piece after the hole in the ring moves it into the hole; 12 moves bound
			// the loop in case the board never reports solved.
			PuzzlePiece next = view.board.grid[ring[(hole + 1) % 4][0]][ring[(hole + 1) % 4][1]];
			touch(MotionEvent.ACTION_DOWN, next.frame.centerX(), next.frame.centerY());
			touch(MotionEvent.ACTION_UP, next.frame.centerX(), next.frame.centerY());
		}
		waitUntil(() -> shown(R.id.TextBottleMsg));
		assertEquals("Hello from the sea! You found the first bottle.",
				((TextView) activity.findViewById(R.id.TextBottleMsg)).getText().toString());
	}

	@Test
	public void aChallengePlaysThePagesSettings() throws Exception {
		page().challenge_master("1001", "Seaside", 3, 3, 1, 3, 1, 0, 0, 2, 0);
		PuzzleView view = waitForBoard(1);
		assertTrue(view instanceof TrayBoardView);
		assertEquals(2, view.gameContext.gameMode);
		assertEquals(9, view.board.pieces.size());
		assertEquals(1, view.gameContext.rotation);
	}

	@Test
	public void allDoneOnAWebAlbumUploadsTheScoreThenUsesTheStoredName() throws Exception {
		page().selected_album("1002", "Mountain", 1);
		solveJigsaw(waitForBoard(1));
		// This touch after solving brings up the level-done screen, which for a web album asks for
		// a name.
		touch(MotionEvent.ACTION_UP, 10, 10);
		settle();
		((EditText) activity.findViewById(R.id.EnterMasterName)).setText("Tester");
		click(R.id.BtnSubmit);
		// Child 2 of the flipper is shown only once the upload has finished, so the score is in
		// server.scores by then.
		waitUntil(() -> ((ViewFlipper) activity.findViewById(R.id.MasterFlipper)).getDisplayedChild() == 2);
		assertEquals("Tester", server.scores.get(0).get("name"));
		assertEquals("1002", server.scores.get(0).get("img"));

		click(R.id.BtnClose);
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);
		answer(R.id.negativeButton);
		page().selected_album("1002", "Mountain", 1);
		solveJigsaw(waitForBoard(1));
		// This time the name is not typed again: the second posted form must carry the stored
		// name.
		touch(MotionEvent.ACTION_UP, 10, 10);
		waitUntil(() -> server.scores.size() == 2);
		assertEquals("Tester", server.scores.get(1).get("name"));
	}

	@Test
	public void signingInOnThePageReloadsIt() throws Exception {
		JsBridge page = page();
		WebView web = activity.findViewById(R.id.web_albums);
		// Loading a blank page first means the assertion only passes if on_signin loaded the album
		// URL again.
		web.loadUrl("about:blank");
		page.on_signin();
		settle();
		assertEquals(server.address() + "/m1/albums/hot", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void imageSearchShowsThumbnailsAndATapPlaysThatPicture() throws Exception {
		page().selected_album("-4", "Image search", 1);
		settle();
		((EditText) activity.findViewById(R.id.ed_keyword)).setText("zzz");
		click(R.id.btn_search_image);
		// No file under stubs/data/search starts with "zzz-", so the server reports a total of 0,
		// which produces this toast.
		waitUntil(() -> activity.getString(R.string.no_more_search_result).equals(ShadowToast.getTextOfLatestToast()));

		((EditText) activity.findViewById(R.id.ed_keyword)).setText("sunset");
		click(R.id.btn_search_image);
		GridView grid = activity.findViewById(R.id.grid_thumb);
		// Item 2 exists only after at least three thumbnails from the "sunset" results have
		// loaded.
		waitUntil(() -> grid.getAdapter().getItem(2) != null);
		grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
		PuzzleView view = waitForBoard(3);
		assertEquals(3, view.gameContext.albumInfo.files);
		assertNotNull(view.getBitmap());
	}

	@Test
	public void aSearchPictureThatCannotLoadIsSkipped() throws Exception {
		page().selected_album("-4", "Image search", 1);
		settle();
		((EditText) activity.findViewById(R.id.ed_keyword)).setText("sunset");
		click(R.id.btn_search_image);
		GridView grid = activity.findViewById(R.id.grid_thumb);
		waitUntil(() -> grid.getAdapter().getItem(2) != null);
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		// The picture at item 1 does not load, so the test waits for the skip button instead of a
		// board; skipping moves on to level 3.
		waitUntil(() -> shown(R.id.BtnSkipLevel));
		click(R.id.BtnSkipLevel);
		assertEquals(3, waitForBoard(3).gameContext.currentLevel);
	}
}
