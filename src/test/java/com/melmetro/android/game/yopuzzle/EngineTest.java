/*
 * Checks the puzzle engine beneath the screens: PuzzleRenderer cutting a picture into pieces,
 * PuzzleBoard merging neighbours and restoring from JSON, and the custom-game panel of YoPuzzle.
 * cut builds every board from one solid red 200 x 160 bitmap, so piece counts and covered area can
 * be checked against fixed numbers. The panel test clicks through YoPuzzleTest.click, which runs
 * the queued main-looper work after each click before the next assertion.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzlePenguins.R;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/**
	 * setSize comes first because the cut is handed board.grid, and the tests read pieces back
	 * through grid[row][col].
	 */
	private PuzzleBoard cut(int rows, int cols) {
		Bitmap picture = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		PuzzleBoard board = new PuzzleBoard();
		board.setSize(rows, cols);
		board.pieces = new PuzzleRenderer().createPiecesFromBitmap(picture, rows, cols, board.grid, 5, 2, 1);
		return board;
	}

	private static String shown(YoPuzzle activity, int flipperId) {
		return ((TextView) ((ViewFlipper) activity.findViewById(flipperId)).getCurrentView()).getText().toString();
	}

	@Test
	public void customPanelChangesSizeShapeAndRotationAndHandsThemOn() {
		YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		YoPuzzleTest.click(activity, R.id.BtnNewGame);
		YoPuzzleTest.click(activity, R.id.RbCustomMode);
		YoPuzzleTest.click(activity, R.id.BtnCustomGame);
		assertEquals("3 x 3 (9)", shown(activity, R.id.vf_pieces));
		assertEquals("Random", shown(activity, R.id.vf_shapes));

		// Prev on the first size wraps to the last. Two Next steps then give 4 x 4, so the list
		// also wraps forward: 30 x 30, then 3 x 3, then 4 x 4.
		YoPuzzleTest.click(activity, R.id.BtnPiecesPrev);
		assertEquals("30 x 30 (900)", shown(activity, R.id.vf_pieces));
		YoPuzzleTest.click(activity, R.id.BtnPiecesNext);
		YoPuzzleTest.click(activity, R.id.BtnPiecesNext);
		assertEquals("4 x 4 (16)", shown(activity, R.id.vf_pieces));
		YoPuzzleTest.click(activity, R.id.BtnShapeNext);
		YoPuzzleTest.click(activity, R.id.BtnShapeNext);
		assertEquals("1", shown(activity, R.id.vf_shapes));
		YoPuzzleTest.click(activity, R.id.BtnRotationNext);
		assertEquals("On", shown(activity, R.id.VfRotation));
		YoPuzzleTest.click(activity, R.id.BtnRotationPrev);
		assertEquals("Off", shown(activity, R.id.VfRotation));
		// Rotation is left On across Back, so the values read at Play show that the choices
		// survive reopening the panel.
		YoPuzzleTest.click(activity, R.id.BtnRotationNext);
		YoPuzzleTest.click(activity, R.id.BtnCustomBack);
		assertNotNull(activity.findViewById(R.id.game_gallery));
		YoPuzzleTest.click(activity, R.id.BtnCustomGame);

		YoPuzzleTest.click(activity, R.id.BtnPlayCustom);
		CustomSettings game = activity.pendingGame;
		assertEquals(6, game.gameType);
		assertEquals(2, game.mode);
		assertEquals(4, game.rows);
		assertEquals(4, game.cols);
		assertEquals(1, game.shape);
		assertEquals(1, game.rotation);
		assertEquals(1, game.distortion);
		assertNotNull(activity.findViewById(R.id.gridview_default_albums));
	}

	@Test
	public void aCutGivesOnePiecePerCellWhoseMasksCoverThePicture() {
		PuzzleBoard board = cut(4, 4);
		assertEquals(16, board.pieces.size());
		// Counts the preview pixels with alpha above 127. If the masks tile the picture, the sum
		// over all 16 pieces is near 200 x 160 = 32000, and the 2% tolerance allows 640 pixels
		// either way.
		long covered = 0;
		for (PuzzlePiece piece : board.pieces) {
			assertNotNull(piece.mask);
			Bitmap preview = piece.preview;
			for (int x = 0; x < preview.getWidth(); x++)
				for (int y = 0; y < preview.getHeight(); y++)
					if (Color.alpha(preview.getPixel(x, y)) > 127)
						covered++;
		}
		assertEquals(200 * 160, covered, 200 * 160 * 0.02);
		// Pieces are listed row by row, so index 5 in a 4-wide grid is row 1, column 1 (5 = 1 x 4
		// + 1).
		assertSame(board.pieces.get(5), board.grid[1][1]);
	}

	@Test
	public void neighboursWithinSnapDistanceMergeOthersDoNot() {
		PuzzleBoard board = cut(3, 3);
		PuzzlePiece corner = board.grid[0][0];
		PuzzlePiece right = board.grid[0][1];
		PuzzlePiece far = board.grid[2][2];
		corner.moveCenterTo(100, 100);
		far.moveCenterTo(100, 100);
		right.moveCenterTo(130, 100);
		// At (130, 100) right is outside the snap distance of 24 and nothing merges. At (110, 95)
		// it joins corner.
		assertNull(board.snapAndMerge(right, 24));

		right.moveCenterTo(110, 95);
		// The mover becomes the group. The 9 pieces drop to 8, corner becomes right's child and
		// leaves the list, and the group moves to the last index, 7.
		assertSame(right, board.snapAndMerge(right, 24));
		assertEquals(8, board.pieces.size());
		assertEquals(1, right.getChildCount());
		assertSame(right, board.pieces.get(7));
		assertFalse(board.pieces.contains(corner));

		PuzzlePiece middle = board.grid[1][1];
		middle.moveCenterTo(100, 100);
		assertSame(middle, board.snapAndMerge(middle, 24));
		assertEquals(2, middle.getChildCount());
	}

	@Test
	public void boardSavedAsJsonRestoresItsPieces() throws Exception {
		PuzzleBoard board = cut(3, 4);
		board.swapPieces(board.grid[0][0], board.grid[2][3], false);
		board.grid[1][1].visible = false;
		assertFalse(board.isSolved());
		JSONArray saved = new JSONArray();
		for (int r = 0; r < 3; r++) {
			JSONArray row = new JSONArray();
			for (int c = 0; c < 4; c++)
				row.put(board.grid[r][c].toJson());
			saved.put(row);
		}

		PuzzleBoard restored = cut(3, 4);
		restored.loadFromJson(saved, false);
		// row and column keep the piece's home cell, (2, 3), while its grid index gives where it
		// now lies.
		assertEquals(2, restored.grid[0][0].row);
		assertEquals(3, restored.grid[0][0].column);
		assertEquals(0, restored.grid[2][3].row);
		assertFalse(restored.grid[1][1].visible);
		restored.swapPieces(restored.grid[0][0], restored.grid[2][3], false);
		// The board counts as solved although (1,1) stays hidden, so visibility does not enter
		// isSolved here.
		assertTrue(restored.isSolved());
	}
}
