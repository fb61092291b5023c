/*
 * Plays whole games from YoPuzzle's start as a user would. It covers level done and its buttons,
 * the pause menu, restart, the last level's rating prompt, album load errors, the game clock and
 * saving on pause. Files are looked for under YoPuzzle2 on external storage, and held is expected
 * to be false for each file the game writes.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.PuzzleSettings;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A game played from YoPuzzle's start, as a user plays it. */
public class GameTest extends Player {
	@Test
	public void aSolvedLevelShowsLevelDoneThenTheNextPicture() throws Exception {
		PuzzleView view = play(0, R.id.RbKidMode);
		assertEquals(4, view.board.pieces.size());
		solveJigsaw(view);
		// The four pieces end as one group after at least three moves.
		assertEquals(1, view.board.pieces.size());
		assertTrue(view.get_moves() >= 3);

		// A tap on the solved board moves on to the level-done page, whose message starts with the
		// score.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		settle();
		assertTrue(doneMessage(), doneMessage().startsWith("Score: "));

		click(R.id.BtnNextLevel);
		view = waitForBoard(2);
		assertEquals(2, view.gameContext.currentLevel);
		assertEquals(4, view.board.pieces.size());
	}

	/** A new jigsaw's pieces land evenly about the middle of the board: above and below, or beside in landscape. */
	@Test
	public void aNewJigsawLaysItsPiecesOutEvenlyAboutTheMiddle() throws Exception {
		for (int landscape = 0; landscape < 2; landscape++) {
			// The +land qualifier is added for the second pass only. The first pass runs with the
			// default qualifiers.
			if (landscape == 1)
				RuntimeEnvironment.setQualifiers("+land");
			PuzzleView view = play(0, R.id.RbKidMode);
			// low and high are the extreme piece centres along the spread axis. Pieces laid evenly
			// about the middle give low + high equal to the board's extent, for example 100 + 620
			// = 720 for a height of 720, within 1 px.
			float low = Float.MAX_VALUE, high = 0;
			for (PuzzlePiece piece : view.board.pieces) {
				float at = landscape == 1 ? piece.centerX : piece.centerY;
				low = Math.min(low, at);
				high = Math.max(high, at);
			}
			assertEquals(landscape == 1 ? view.bounds.width() : view.bounds.height(), low + high, 1f);
		}
	}

	@Test
	public void levelDoneSavesSharesAndSetsTheWallpaper() throws Exception {
		levelDone();

		click(R.id.BtnAddToFavorites);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("favorites//Built-in pictures_2.jpg"));
		File favorite = new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/favorites/Built-in pictures_2.jpg");
		assertTrue(favorite.exists());
		assertFalse(held(favorite));

		click(R.id.BtnSavePuzzlePic);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("YoPuzzle2/collections/"));
		for (File saved : new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/collections").listFiles())
			assertFalse(held(saved));

		click(R.id.BtnSetWallpaper);
		// The first wallpaper dialog is declined. Only the second one, accepted, brings the
		// success toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		click(R.id.BtnSetWallpaper);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		settle();
		assertEquals(activity.getString(R.string.wallpaper_success), ShadowToast.getTextOfLatestToast());

		click(R.id.BtnSharePuzzlePic);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The picture is shared as a content URI under the app's own provider authority.
		assertEquals("com.melmetro.android.game.yopuzzlePenguins.provider",
				((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
	}

	@Test
	public void pauseMenuRestartsPreviewsAndLeavesAfterSaving() throws Exception {
		PuzzleView view = play(0, R.id.RbChallengeMode);
		back();
		assertTrue(shown(R.id.BtnRestart));
		click(R.id.BtnRestart);
		// Declining the restart also closes the pause menu, since BtnRestart is no longer shown.
		answer(R.id.negativeButton);
		assertFalse(shown(R.id.BtnRestart));

		back();
		click(R.id.BtnBackground);
		assertEquals(1, view.gameContext.background);
		click(R.id.BtnPreview);
		assertEquals(View.VISIBLE, game().getChildAt(2).getVisibility());
		game().getChildAt(2).performClick();
		settle();

		back();
		click(R.id.BtnJigsawSettings);
		ShadowDialog.getLatestDialog().findViewById(R.id.cb_pieces_tray).performClick();
		answer(R.id.positiveButton);
		assertTrue(PuzzleSettings.getInstance().enablePiecesTray);
		// Turning the tray on in the jigsaw settings puts the first piece on layer 1.
		assertEquals(1, view.board.pieces.get(0).layer);

		back();
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);
		assertTrue(shown(R.id.BtnNewGame));
		// Leaving by Main Menu writes both the save file and its preview.
		File save = new File(view.gameContext.filePath);
		assertTrue(save.exists());
		assertTrue(new File(view.gameContext.getPreviewPattern()).exists());
	}

	@Test
	public void restartAsksFirstAndStartsTheLevelAgain() throws Exception {
		PuzzleView view = play(0, R.id.RbKidMode);
		PuzzlePiece piece = view.board.pieces.get(0);
		touch(MotionEvent.ACTION_DOWN, piece.centerX, piece.centerY);
		touch(MotionEvent.ACTION_UP, piece.centerX + 30, piece.centerY);
		// A 30 px drag counts as one move. Confirming Restart sets the count back to 0 on the same
		// level.
		assertEquals(1, view.get_moves());
		back();
		click(R.id.BtnRestart);
		answer(R.id.positiveButton);
		assertEquals(0, view.get_moves());
		assertEquals(1, view.gameContext.currentLevel);
	}

	@Test
	public void theLastLevelShowsAllDoneThenAsksForARating() throws Exception {
		File favorites = new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/favorites");
		favorites.mkdirs();
		Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		// A single picture in favorites makes album 1 a one-level album, so solving it reaches the
		// last-level page with its rating button.
		try (FileOutputStream out = new FileOutputStream(new File(favorites, "one.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		chooseAlbums(R.id.RbKidMode);
		pickAlbum(1);
		solveJigsaw(waitForBoard(1));
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		settle();
		assertTrue(shown(R.id.BtnRateGame));
		click(R.id.BtnClose);
		assertFalse(shown(R.id.BtnNextLevel));
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);
		assertTrue(shown(R.id.BtnNewGame));
		// Declining the rating prompt that follows at the main menu still sets ratedGame.
		answer(R.id.negativeButton);
		assertTrue(PuzzleSettings.getInstance().ratedGame);
	}

	@Test
	public void anAlbumWithNoPictureOrABadOneShowsTheErrorPage() throws Exception {
		chooseAlbums(R.id.RbChallengeMode);
		pickAlbum(1);
		// With no favorites, the album shows the no-picture error and offers no Reload.
		assertTrue(shown(R.id.LoadErrorTips));
		assertEquals(activity.getString(R.string.text_no_picture),
				((TextView) activity.findViewById(R.id.LoadErrorTips)).getText().toString());
		assertFalse(shown(R.id.BtnReload));
		click(R.id.BtnMainMenu);

		File favorites = new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/favorites");
		favorites.mkdirs();
		// Three bytes that are not an image cannot be decoded, and this error does offer Reload.
		Files.write(new File(favorites, "broken.jpg").toPath(), new byte[] { 1, 2, 3 });
		click(R.id.BtnNewGame);
		click(R.id.BtnStartPlay);
		pickAlbum(1);
		// Polls up to 20 times, 100 ms apart, until the error page appears.
		for (int i = 0; i < 20 && !shown(R.id.LoadErrorTips); i++) {
			Thread.sleep(100);
			settle();
		}
		assertTrue(shown(R.id.LoadErrorTips));
		assertTrue(shown(R.id.BtnReload));
		click(R.id.BtnMainMenu);
		assertTrue(shown(R.id.BtnNewGame));
	}

	@Test
	public void theClockCountsFromZeroInAHalfHourTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Kolkata is half an hour off whole hours. Zero elapsed time formatted in local time would
		// read 05:30, so the expected "00:" shows that the clock does not use the zone. The
		// finally block restores the default zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			PuzzleView view = play(0, R.id.RbKidMode);
			Field time = PuzzleView.class.getDeclaredField("gameTime");
			time.setAccessible(true);
			assertTrue((String) time.get(view), ((String) time.get(view)).startsWith("00:"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pausingTheAppSavesTheGameAndMoreGamesOpensTheStore() throws Exception {
		PuzzleView view = play(0, R.id.RbChallengeMode);
		// Pausing the activity writes the save file, and held is expected to be false for it.
		controller.pause();
		assertTrue(new File(view.gameContext.filePath).exists());
		assertFalse(held(new File(view.gameContext.filePath)));
		back();
		// More Games opens the store page for the app's own package.
		click(R.id.BtnMoreGame);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.melmetro.android.game.yopuzzlePenguins", store.getDataString());
	}
}
