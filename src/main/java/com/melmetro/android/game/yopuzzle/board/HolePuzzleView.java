package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;

import java.util.Random;

/** Implementation of hole puzzle game mode */
public class HolePuzzleView extends PuzzleView {

	/** Piece used as a hole */
	private PuzzlePiece hiddenTile = null;
	/** Random number generator */
	private Random random = new Random();
	/** Grayscale paint */
	private Paint grayPaint = new Paint();
	
	/**
	 * Creates the hole puzzle view
	 * @param context Client's context
	 */
	public HolePuzzleView(Context context, Handler h) {
		super(context, h);
		gameMode = 2;
		isDragging = false;
		// A saturation of 0 gives a grayscale filter.
		ColorMatrix m2 = new ColorMatrix();
		m2.setSaturation(0);
		grayPaint.setColorFilter(new ColorMatrixColorFilter(m2));
	}

	/**
	 * Creates pieces<br/>
	 * Overrides PuzzleView {@link #createPieces(int, int)}
	 */
	@Override
	public void createPieces(int width, int height) {
		super.createPieces(width, height);//Create standard (rectangular) pieces
		//Translate pseudotiles to match the puzzle bitmap's size and position on the screen
		int size = board.pieces.size(), i;
		PuzzlePiece tile;
		for (i = 0; i < size; i++) {
			tile = board.pieces.get(i);
			tile.translate(puzzleOffsetX, puzzleOffsetY);
			//Find hidden piece
			if (!tile.visible) hiddenTile = tile;
		}
		if (!restored) {//Set hidden piece and scramble new puzzle
			// The hole always starts in one of the four corners, picked at random.
			i = new Random().nextInt(4);
			int initialRow = 0, initialColumn = 0;
			switch (i) {
			case 0:
				initialRow = 0;
				initialColumn = 0;
				break;
			case 1:
				initialRow = 0;
				initialColumn = board.columns - 1;
				break;
			case 2:
				initialRow = board.rows - 1;
				initialColumn = board.columns - 1;
				break;
			case 3:
				initialRow = board.rows - 1;
				initialColumn = 0;
				break;
			}
			hiddenTile = board.grid[initialRow][initialColumn];
			hiddenTile.visible = false;
			// The scramble grows with the square of rows+columns, e.g. a 4x4 board gives
			// (int)(19.83*64) = 1269 attempts. Only moves into the hole are made, so the puzzle is
			// always solvable.
			int scrambleSlides = (int) (19.83 * (board.rows + board.columns) * (board.rows + board.columns));
			i = 0;
			do {//while solved
				for (i = 0; i < scrambleSlides; i++) {
					// pickNeighbor returns null at the board edge; such attempts are skipped, not
					// retried.
					PuzzlePiece slidePiece = pickNeighbor(hiddenTile, board.rows, board.columns);
					if (slidePiece != null) {
						moveIntoHole(slidePiece, board.rows, board.columns);
					}
				}
			} while (board.isSolved());
		}
		if (settings.enabled) {
			board.updateNeighbourFlags();
			shapeBuilder.renderPieces(board.pieces, gameContext.style);
		}
		set_draw_grid(null);
	}

	/**
	 * Draws the visible puzzle pieces, leaving the hole empty<br/>
	 * Overrides PuzzleView {@link #drawContent(Canvas)}
	 */
	@Override
	public void drawContent(Canvas canvas) {
		if (board.pieces == null) return;
		//Draw pieces
		int size = board.pieces.size();
		for (int i = 0; i < size; i++) {
			PuzzlePiece piece = board.pieces.get(i);
			if (!piece.visible) continue;
			canvas.drawBitmap(piece.mask, piece.frame.left, piece.frame.top, null);
		}
	}
	
	/**
	 * Handles touch events<br/>
	 * Overrides PuzzleView {@link #handleTouch(MotionEvent, int, float, float)}
	 */
	@Override
	public boolean handleTouch(MotionEvent event, int action, float hitX, float hitY) {
		if (super.handleTouch(event, action, hitX, hitY)) return true;
		if (action == MotionEvent.ACTION_UP) {
			//Get tapped piece
			PuzzlePiece tile = board.pickPiece(hitX, hitY);
			if (tile == null) return true;//Not on board
			// Every tap on the board counts as a move, even when the tile is not next to the hole.
			incrementMoves();
			boolean move = moveIntoHole(tile, gameContext.rows, gameContext.cols);
			if (move) SoundManager.playSound(7);
			else SoundManager.playSound(9);
			if (settings.enabled) {
				board.updateNeighbourFlags();
				shapeBuilder.renderPieces(board.pieces, gameContext.style);
			}
			boolean done = board.isSolved();
			if (done) {
				//Make the hidden piece visible
				if (hiddenTile != null) hiddenTile.visible = true;
				showMenu();
			}
		}
		postInvalidate();
		return true;
	}

	/**
	 * Picks a random neighbor of a puzzle piece
	 * @param tile The piece to find a neighbor for
	 * @param rows Number of rows in the puzzle
	 * @param columns Number of columns in the puzzle
	 * @return A neighbor piece of the given piece inside the bounds of the puzzle, or {@code null}
	 */
	private PuzzlePiece pickNeighbor(PuzzlePiece tile, int rows, int columns) {
		PuzzlePiece neighbor = null;
		int r = tile.currentRow, c = tile.currentColumn, direction;
		direction = random.nextInt(4);
		switch (direction) {
		case 0://Up
			if (r > 0) {
				neighbor = board.grid[r - 1][c];
			}
			break;
		case 1://Down
			if (r < rows - 1) {
				neighbor = board.grid[r + 1][c];
			}
			break;
		case 2://Left
			if (c > 0) {
				neighbor = board.grid[r][c - 1];
			}
			break;
		case 3://Right
			if (c < columns - 1) {
				neighbor = board.grid[r][c + 1];
			}
			break;
		}
		return neighbor;
	}
	
	/**
	 * Moves a given piece into an adjacent hole, if any
	 * @param tile The piece to be moved
	 * @param rows Number of rows in the puzzle
	 * @param columns Number of columns in the puzzle
	 * @return {@code true} if piece was moved, otherwise {@code false}
	 */
	private boolean moveIntoHole(PuzzlePiece tile, int rows, int columns) {
		//Try neighbors
		int row = tile.currentRow, column = tile.currentColumn;
		PuzzlePiece neighbor = null;
		// At most one neighbour can be the hole, so the order of the checks does not matter; only
		// one swap ever happens.
		if (row > 0) {//Up
			neighbor = board.grid[row - 1][column];
			if (!neighbor.visible) {
				board.swapPieces(tile, neighbor, false);
				return true;
			}
		}
		if (row < rows - 1) {//Down
			neighbor = board.grid[row + 1][column];
			if (!neighbor.visible) {
				board.swapPieces(tile, neighbor, false);
				return true;
			}
		}
		if (column > 0) {//Left
			neighbor = board.grid[row][column - 1];
			if (!neighbor.visible) {
				board.swapPieces(tile, neighbor, false);
				return true;
			}
		}
		if (column < columns - 1) {//Right
			neighbor = board.grid[row][column + 1];
			if (!neighbor.visible) {
				board.swapPieces(tile, neighbor, false);
				return true;
			}
		}
		return false;
	}
	
}
