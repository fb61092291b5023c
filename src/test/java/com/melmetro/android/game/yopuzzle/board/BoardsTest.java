/*
 * Plays each board view on its own, without the activity's screens. start builds a GameState from
 * CustomSettings, lays the view out by hand at 480 x 720, gives it a 240 x 320 blue picture and
 * starts the game. Layouts come from saved, in the same JSON shape the views write with toJson, so
 * a test can begin one move from solved. Touches go straight to handleTouch, and each solving test
 * expects 1 as the first collected message.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.CustomSettings;
import com.melmetro.android.game.yopuzzle.GameState;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.PuzzleSettings;
import com.melmetro.android.game.yopuzzle.YoPuzzle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each board in a window of its own, as PuzzleGameView sets it up, solved by touches. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh activity as its
	 * context and an empty message list.
	 */
	private final Context context = Robolectric.buildActivity(YoPuzzle.class).setup().get();
	private final List<Integer> messages = new ArrayList<>();
	private int rotation;

	/** A saved 2x2 layout: each cell names the piece in it, its visibility and its parent. */
	private static JSONArray saved(String... cells) throws Exception {
		// cells fill the grid row-major as cells[r * 2 + c]. For example, saved(B, A, C, D) puts
		// B's cell at (0, 0) and A's cell at (0, 1).
		JSONArray rows = new JSONArray();
		for (int r = 0; r < 2; r++) {
			JSONArray row = new JSONArray();
			for (int c = 0; c < 2; c++)
				row.put(new JSONObject(cells[r * 2 + c]));
			rows.put(row);
		}
		return rows;
	}

	private <T extends PuzzleView> T start(T view, int type, int rows, int cols, JSONArray pieces) throws Exception {
		CustomSettings custom = new CustomSettings();
		custom.rows = rows;
		custom.cols = cols;
		custom.style = 2;
		custom.rotation = rotation;
		GameState game = new GameState(context);
		game.init(type, 2, 1, new Album("0", "Built-in", 100, 0, null), custom);
		game.levelTotal = 100;
		game.setupLevel();
		// pieces is assigned after setupLevel. When it is null the view deals a fresh, unsolved
		// layout, as the last test shows with 12 pieces.
		game.pieces = pieces;
		view.setGameContext(game);
		view.set_message_handler(messages::add);
		view.layout(0, 0, 480, 720);
		Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		view.setBitmap(picture);
		view.startGame();
		Thread.sleep(2500); // the pieces slide in for up to 1.5 s
		return view;
	}

	private static void touch(PuzzleView view, int action, float x, float y) {
		view.handleTouch(MotionEvent.obtain(0, 0, action, x, y, 0), action, x, y);
	}

	private static void tap(PuzzleView view, PuzzlePiece piece) {
		touch(view, MotionEvent.ACTION_DOWN, piece.frame.centerX(), piece.frame.centerY());
		touch(view, MotionEvent.ACTION_UP, piece.frame.centerX(), piece.frame.centerY());
	}

	private static void drag(PuzzleView view, PuzzlePiece piece, float toX, float toY) {
		float x = piece.frame.centerX();
		float y = piece.frame.centerY();
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/**
	 * Each of these cells names its own place, so saved(B, A, C, D) is the solved 2x2 with its top
	 * row swapped.
	 */
	private static final String A = "{r:0,c:0,v:1}", B = "{r:0,c:1,v:1}", C = "{r:1,c:0,v:1}", D = "{r:1,c:1,v:1}";

	/**
	 * The first tap only selects and reports nothing. The second tap swaps the pair back into
	 * order, and the solved message follows.
	 */
	private void solveBySwappingTheTopRow(PuzzleView view) {
		tap(view, view.board.grid[0][0]);
		assertTrue(messages.isEmpty());
		tap(view, view.board.grid[0][1]);
		assertEquals(1, (int) messages.get(0));
	}

	@Test
	public void freeSwapIsSolvedBySwappingAnyTwoTiles() throws Exception {
		solveBySwappingTheTopRow(start(new SimpleBoardView(context, null), 3, 2, 2, saved(B, A, C, D)));
	}

	@Test
	public void adjacentSwapSwapsNeighboursOnly() throws Exception {
		ClassicBoardView view = start(new ClassicBoardView(context, null), 4, 2, 2, saved(B, A, C, D));
		PuzzlePiece corner = view.board.grid[0][0];
		tap(view, corner);
		// (1,1) is diagonal to the corner, so that swap is refused and the corner stays at
		// grid[0][0].
		tap(view, view.board.grid[1][1]);
		assertTrue(corner == view.board.grid[0][0]);
		solveBySwappingTheTopRow(view);
	}

	@Test
	public void scaleSwapsUnevenFrames() throws Exception {
		solveBySwappingTheTopRow(start(new SwapPuzzleView(context, null), 7, 2, 2, saved(B, A, C, D)));
	}

	@Test
	public void shuffleSlidesATileIntoTheHole() throws Exception {
		HolePuzzleView view = start(new HolePuzzleView(context, null), 2, 2, 2, saved(B, "{r:0,c:0,v:0}", C, D));
		// The v:0 cell lies at (0, 1). Tapping (1, 0), which is diagonal to it, does nothing.
		// Tapping (0, 0), which is beside it, slides B's tile over and leaves every tile at home.
		tap(view, view.board.grid[1][0]);
		assertTrue(messages.isEmpty());
		tap(view, view.board.grid[0][0]);
		assertEquals(1, (int) messages.get(0));
	}

	@Test
	public void turnFlipsATileAndItsNeighbours() throws Exception {
		TurnPuzzleView view = start(new TurnPuzzleView(context, null), 5, 2, 2,
				saved("{r:0,c:0,v:0}", "{r:0,c:1,v:0}", "{r:1,c:0,v:0}", D));
		// Only D starts with v:1. Tapping (0, 0) changes that cell and its neighbours (0, 1) and
		// (1, 0), but not the diagonal D, so all four end alike.
		tap(view, view.board.grid[0][0]);
		assertEquals(1, (int) messages.get(0));
	}

	@Test
	public void rubikDragWrapsTheRowAround() throws Exception {
		SlidePuzzleView view = start(new SlidePuzzleView(context, null), 8, 2, 2, saved(B, A, C, D));
		PuzzlePiece left = view.board.grid[0][0];
		// Dragging the left tile 0.7 of a width to the right shifts the two-tile row by one. That
		// tile wraps to (0, 1) and A's tile comes round to (0, 0).
		drag(view, left, left.frame.centerX() + left.frame.width() * 0.7f, left.frame.centerY());
		assertEquals(1, (int) messages.get(0));
		assertTrue(left == view.board.grid[0][1]);
	}

	@Test
	public void jigsawJoinsTheLastPieceToTheGroup() throws Exception {
		PuzzleSettings.getInstance().setEnablePieceSort(true);
		BoardView view = start(new BoardView(context, null), 6, 2, 2,
				saved(A, "{r:0,c:1,v:1,pr:0,pc:0}", "{r:1,c:0,v:1,pr:0,pc:0}", D));
		// The pr/pc cells join A into one group, so the board starts with two pieces: that group
		// and D.
		assertEquals(2, view.board.pieces.size());
		PuzzlePiece group = view.board.grid[0][0];
		PuzzlePiece last = view.board.grid[1][1];
		// with sorting on, the group dropped where it fits nothing stays on the board
		float x0 = group.frame.left + 6, y0 = group.frame.top + 6;
		assertTrue(group == view.board.findPieceAt(x0, y0, 1f, true, 0));
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, x0 + 50, y0 + 30);
		touch(view, MotionEvent.ACTION_UP, x0 + 100, y0 + 60);
		assertEquals(2, view.board.pieces.size());
		// This is where last's centre sits when placed beside the group: the group's centre, minus
		// the group's offset, plus last's offset. Dropping it 5 px right and 5 px up joins
		// everything into one piece.
		float x = group.centerX - group.offsetX + last.offsetX;
		float y = group.centerY - group.offsetY + last.offsetY;
		drag(view, last, x + 5, y - 5);
		assertEquals(1, view.board.pieces.size());
		assertEquals(1, (int) messages.get(0));
	}

	@Test
	public void fillPlacesTheLastPieceOnItsOutline() throws Exception {
		TrayBoardView view = start(new TrayBoardView(context, null), 1, 2, 2,
				saved("{r:0,c:0,v:0}", "{r:0,c:1,v:0}", "{r:1,c:0,v:0}", D));
		PuzzlePiece last = view.board.grid[1][1];
		// A drop 60 px to the right of its outline point is too far, and nothing is reported. A
		// drop 5 px off places the piece, solves the board and leaves the piece on layer 2.
		drag(view, last, view.puzzleOffsetX + last.offsetX + 60, view.puzzleOffsetY + last.offsetY);
		assertTrue(messages.isEmpty());
		drag(view, last, view.puzzleOffsetX + last.offsetX + 5, view.puzzleOffsetY + last.offsetY + 5);
		assertEquals(1, (int) messages.get(0));
		assertEquals(2, last.layer);
	}

	@Test
	public void nonSquareLevelsStartAndARestoredBoardKeepsItsState() throws Exception {
		SimpleBoardView fresh = start(new SimpleBoardView(context, null), 3, 3, 4, null);
		assertEquals(12, fresh.board.pieces.size());
		assertFalse(fresh.board.isSolved());
		JSONArray state = fresh.toJson().getJSONArray("Pieces");

		// The fresh 3x4 deal is fed back in. The restored board writes the same Pieces JSON, and
		// its solved picture outlives release.
		SimpleBoardView restored = start(new SimpleBoardView(context, null), 3, 3, 4, state);
		assertEquals(state.toString(), restored.toJson().getJSONArray("Pieces").toString());
		Bitmap solved = restored.getPuzzleBitmap();
		restored.release();
		assertFalse(solved.isRecycled());

		TrayBoardView tray = start(new TrayBoardView(context, null), 1, 3, 4, state);
		assertNotNull(tray.getPuzzleBitmap());
		assertEquals(12, start(new ClassicBoardView(context, null), 4, 3, 4, null).board.pieces.size());

		// rotation stays 1 for this start and for the reload, and each piece in row 1 gets back
		// its saved ro.
		rotation = 1;
		BoardView turned = start(new BoardView(context, null), 6, 2, 3, null);
		state = turned.toJson().getJSONArray("Pieces");
		BoardView again = start(new BoardView(context, null), 6, 2, 3, state);
		for (int c = 0; c < 3; c++)
			assertEquals(state.getJSONArray(1).getJSONObject(c).getInt("ro"), again.board.grid[1][c].rotation);
	}
}
