/*
 * Covers the screens around play from YoPuzzle's start: the saved-games list with its info dialog
 * and delete, the game-type tour, the device-gallery album set up by DeviceGallery.install, and
 * playing a favorite saved at level done. leaveToMainMenu is the shared way out of a game: Back,
 * Main Menu, then yes to the confirm dialog. GameTest shows that this path writes the save and its
 * preview.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceGallery;

/** Saved games, the tour, the device gallery and the favorites album, from YoPuzzle's start. */
public class LibraryTest extends Player {
	private void leaveToMainMenu() {
		back();
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);
	}

	@Test
	public void aSavedGameIsListedResumedWhereItWasAndDeleted() throws Exception {
		PuzzleView view = play(0, R.id.RbChallengeMode);
		PuzzlePiece piece = view.board.pieces.get(0);
		touch(MotionEvent.ACTION_DOWN, piece.centerX, piece.centerY);
		touch(MotionEvent.ACTION_UP, piece.centerX + 20, piece.centerY + 10);
		// The Pieces JSON is captured after one drag so that the resumed board can be compared
		// with it.
		String pieces = view.toJson().getJSONArray("Pieces").toString();
		leaveToMainMenu();
		File save = new File(view.gameContext.filePath);

		click(R.id.BtnLoadGame);
		GridView grid = activity.findViewById(R.id.gridview_saved_games);
		// Exactly one saved game is listed, and its title carries the album's name.
		assertEquals(1, grid.getAdapter().getCount());
		View item = grid.getChildAt(0);
		assertTrue(((TextView) item.findViewById(R.id.album_title)).getText().toString().contains("Built-in pictures"));
		// the preview replaces the placeholder once it is read
		waitUntil(() -> ((ImageView) item.findViewById(R.id.album_icon)).getDrawable().getClass() == BitmapDrawable.class);

		grid.performItemClick(item, 0, 0);
		view = waitForBoard(1);
		// Resuming restores the board exactly as it was saved.
		assertEquals(pieces, view.toJson().getJSONArray("Pieces").toString());
		leaveToMainMenu();

		click(R.id.BtnLoadGame);
		View row = grid.getChildAt(0);
		// the row shows the preview saved on leaving, not the one dropped from the cache
		waitUntil(() -> ((ImageView) row.findViewById(R.id.album_icon)).getDrawable().getClass() == BitmapDrawable.class);
		View screen = activity.getWindow().getDecorView();
		// Draws the whole screen into an off-screen bitmap, so each row runs its drawing code with
		// its preview in place.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// Back closes the info dialog over the list, and so does a tap beside it; it opens again each time
		for (int close = 0; close < 3; close++) {
			row.findViewById(R.id.btn_info).performClick();
			settle();
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			// The third pass breaks with the dialog still open, for the delete that follows.
			if (close == 2)
				break;
			if (close == 0)
				press(KeyEvent.KEYCODE_BACK);
			else
				tapScreen(5, screen.getHeight() - 5);
			assertFalse(info.isShowing());
			assertTrue(shown(R.id.gridview_saved_games));
		}
		// The info gives the level out of the album's 100 levels. Two yes answers then delete the
		// game and its file.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dlg_message)).getText().toString()
				.contains("Level 1 / 100"));
		answer(R.id.positiveButton);
		answer(R.id.positiveButton);
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(save.exists());
		assertFalse(new File(save.getPath() + "*.png").exists());
		click(R.id.BtnMainMenu);
		assertTrue(shown(R.id.BtnNewGame));
	}

	@Test
	public void theTourStepsThroughTheFramesOfTheGameTypeThenGoesBack() {
		start();
		click(R.id.BtnNewGame);
		click(R.id.BtnTour);
		ImageSwitcher frames = activity.findViewById(R.id.game_help_imgswitcher);
		assertNotNull(((ImageView) frames.getCurrentView()).getDrawable());
		// This game type's tour has four frames. Three clicks stay within it, and the fourth
		// returns to the game gallery.
		for (int frame = 1; frame < 4; frame++) {
			frames.performClick();
			settle();
			assertTrue(shown(R.id.game_help_imgswitcher));
		}
		frames.performClick();
		settle();
		assertTrue(shown(R.id.game_gallery));
	}

	@Test
	public void aPhotoTappedInTheDeviceGalleryStartsItsAlbumThere() throws Exception {
		DeviceGallery.install();
		// a photo of just the thumbnail's size shows as it is
		File square = new File(Environment.getExternalStorageDirectory(), "DCIM/Square/tile.png");
		square.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(square)) {
			Bitmap.createBitmap(210, 210, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		chooseAlbums(R.id.RbKidMode);
		pickAlbum(2);
		GridView gallery = activity.findViewById(R.id.user_gallery_grid);
		// Once DeviceGallery's albums are read the gallery lists three entries, with Beach and
		// City first.
		waitUntil(() -> gallery.getAdapter().getCount() == 3);
		assertEquals("Beach", ((TextView) gallery.getChildAt(0).findViewById(R.id.album_title)).getText().toString());
		assertEquals("City", ((TextView) gallery.getChildAt(1).findViewById(R.id.album_title)).getText().toString());
		ImageView tile = gallery.getChildAt(2).findViewById(R.id.album_icon);
		// The third entry's tile becomes a BitmapDrawable once its thumbnail has been read.
		waitUntil(() -> tile.getDrawable().getClass() == BitmapDrawable.class);
		View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		waitUntil(() -> gallery.getAdapter().getCount() == 3);
		// Opening Beach and then its third entry starts a board on Beach's album of two files.
		gallery.performItemClick(gallery.getChildAt(2), 2, 2);
		PuzzleView view = waitForBoard(2);
		assertEquals(2, view.gameContext.albumInfo.files);
		assertEquals("Beach", view.gameContext.albumInfo.name);
	}

	@Test
	public void favoritesSavedAtLevelDonePlayAsAnAlbum() throws Exception {
		levelDone();
		click(R.id.BtnAddToFavorites);
		click(R.id.BtnMainMenu);
		answer(R.id.positiveButton);

		click(R.id.BtnNewGame);
		click(R.id.BtnStartPlay);
		pickAlbum(1);
		PuzzleView view = waitForBoard(1);
		// The favorite saved at level done plays as an album of one level, with its picture
		// loaded.
		assertEquals(1, view.gameContext.levelTotal);
		assertNotNull(view.getBitmap());
	}
}
