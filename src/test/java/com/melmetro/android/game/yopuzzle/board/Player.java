package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.PuzzleSettings;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUiAutomation;

/** Plays YoPuzzle from its start as a user does: the steps the game tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class Player {
	ActivityController<YoPuzzle> controller;
	YoPuzzle activity;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The settings are one per process; each test is a new install. */
	@Before
	public void forgetSettings() throws Exception {
		// Clears the private static field named instance by reflection; renaming that field makes
		// every test fail here.
		Field instance = PuzzleSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	void start() {
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
	}

	void settle() {
		// One second of device clock, then the main looper runs all that came due; work posted
		// further ahead needs more settles.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		settle();
	}

	ViewGroup game() {
		// The first child of the content frame is the screen the game put there; the board is that
		// screen's first child.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	PuzzleView board() {
		return (PuzzleView) game().getChildAt(0);
	}

	/** Waits for the level's picture and the pieces sliding in. */
	PuzzleView waitForBoard(int level) throws InterruptedException {
		// Up to 100 tries of a settle and 100 ms: about 10 s of real time and 100 s of device
		// clock.
		for (int i = 0; i < 100; i++) {
			settle();
			if (game().getChildAt(0) instanceof PuzzleView && board().board.pieces != null
					&& board().gameContext.currentLevel == level)
				break;
			Thread.sleep(100);
		}
		// the pieces slide in for up to 1.5 s: wait until none moves any more
		String before = null, now = "";
		// The first pass always runs, as the empty string never equals null; it waits at most 1.5
		// s plus 19 × 0.3 s, 7.2 s, for two readings to match.
		for (int i = 0; i < 20 && !now.equals(before); i++) {
			Thread.sleep(i == 0 ? 1500 : 300);
			before = now;
			now = "";
			for (PuzzlePiece piece : board().board.pieces)
				now += piece.centerX + "," + piece.centerY + " ";
		}
		settle();
		return board();
	}

	/** Main menu, new game, the first type in a mode, Start: the album choice. */
	void chooseAlbums(int modeButton) {
		start();
		click(R.id.BtnNewGame);
		click(modeButton);
		click(R.id.BtnStartPlay);
	}

	/** One of the local albums: built-in pictures, favorites, device gallery, image search. */
	void pickAlbum(int position) {
		AdapterView<?> albums = activity.findViewById(R.id.gridview_default_albums);
		albums.performItemClick(albums.getChildAt(position), position, position);
		settle();
	}

	/** A jigsaw on the built-in pictures. */
	PuzzleView play(int galleryPosition, int modeButton) throws InterruptedException {
		chooseAlbums(modeButton);
		pickAlbum(0);
		return waitForBoard(1);
	}

	void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			settle();
		}
		assertTrue(done.getAsBoolean());
	}

	void touch(int action, float x, float y) {
		game().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags a group by a point where it lies on top; false when other pieces cover all of it. */
	private boolean drag(PuzzleView view, PuzzlePiece group, float dx, float dy) {
		// Probes the frame every 8 px from 4 px inside, and drags from the first point where this
		// group is the piece found on top.
		for (float x = group.frame.left + 4; x < group.frame.right; x += 8) {
			for (float y = group.frame.top + 4; y < group.frame.bottom; y += 8) {
				// the menu button (48 px at 5, 5) takes the touches in the top left corner
				if (x < 56 && y < 56)
					continue;
				if (view.board.findPieceAt(x, y, 1f, true, 0) == group) {
					touch(MotionEvent.ACTION_DOWN, x, y);
					// Two moves, half way and then all the way, before letting go.
					touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
					touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
					touch(MotionEvent.ACTION_UP, x + dx, y + dy);
					return true;
				}
			}
		}
		return false;
	}

	/** Joins every group of a jigsaw to the one of the top-left piece, moving whichever lies on top. */
	void solveJigsaw(PuzzleView view) {
		PuzzlePiece first = view.board.grid[0][0];
		for (int round = 0; round < 6 && view.board.pieces.size() > 1; round++) {
			// Iterates a copy, as joining groups changes the list during the loop.
			for (PuzzlePiece piece : view.board.pieces.toArray(new PuzzlePiece[0])) {
				// Looked up again each time, since the first piece gains a parent once it joins a
				// group.
				PuzzlePiece group = first.parent != null ? first.parent : first;
				if (piece == group || view.board.pieces.size() == 1)
					continue;
				// Moving by this difference gives the piece the same centre less offset as the
				// first piece.
				float dx = (first.centerX - first.offsetX) - (piece.centerX - piece.offsetX);
				float dy = (first.centerY - first.offsetY) - (piece.centerY - piece.offsetY);
				if (!drag(view, piece, dx, dy))
					drag(view, group, -dx, -dy);
			}
		}
		// Six passes at most; any group still apart by then fails the test.
		assertEquals("groups left", 1, view.board.pieces.size());
		settle();
	}

	/** A kid-mode jigsaw on the built-in pictures, solved, and the touch that shows level done. */
	void levelDone() throws InterruptedException {
		solveJigsaw(play(0, R.id.RbKidMode));
		touch(MotionEvent.ACTION_UP, 10, 10);
		settle();
	}

	/** A key pressed on the phone: the window that has the focus gets it, a dialog's when one shows. */
	void press(int keyCode) {
		ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	/** A tap on the phone's screen, which the window there gets (or a modal one above it). */
	void tapScreen(float x, float y) {
		ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Whether this process still holds the file open: the kernel lists each open file under /proc. */
	static boolean held(File file) throws IOException {
		String path = file.getCanonicalPath();
		// Works only where /proc/self/fd exists, as on Linux; elsewhere opening it throws.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				// An entry can close between the listing and the read, the stream's own among
				// them; such entries are skipped.
				try {
					// Compared with the canonical path, since the links name the file with all
					// links resolved.
					if (Files.readSymbolicLink(fd).toString().equals(path))
						return true;
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return false;
	}

	void back() {
		// Goes to the activity directly, not to the focused window as press does, so an open
		// dialog does not get it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	void answer(int button) {
		// The latest dialog, whether or not it still shows.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		settle();
	}

	boolean shown(int id) {
		View view = activity.findViewById(id);
		// isShown is false when the view or any parent is hidden.
		return view != null && view.isShown();
	}

	String doneMessage() {
		return ((TextView) activity.findViewById(R.id.TextDoneMsg)).getText().toString();
	}
}
