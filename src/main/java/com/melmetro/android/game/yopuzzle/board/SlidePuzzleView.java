/*
 * Implements a puzzle where dragging a tile moves its whole row or column, tiles pushed past one
 * edge reappear at the opposite edge, and each committed step rotates that line of the grid by one
 * cell. createPieces places pieces at their resting screen positions and, for a new game,
 * scrambles by random line rotations until the grid is unsolved. handleTouch picks a tile on
 * press, fixes an axis once the finger has moved far enough, shifts every tile of that line as the
 * finger moves, and on release either commits one more step or snaps the line back. Each piece's
 * spareCount and spareIndex hold its current grid row and column, and offsetX/offsetY its resting
 * position, which swapTiles keeps in step with the grid.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;

import java.util.Random;

public class SlidePuzzleView extends PuzzleView {
	
	/**
	 * Direction codes compared by slideLine, dragLine and drawContent; the scramble in
	 * createPieces draws them as random integers, so the values 1 to 4 matter.
	 */
	private final int DIR_NONE = 0;
	private final int DIR_UP = 1;
	private final int DIR_DOWN = 2;
	private final int DIR_LEFT = 3;
	private final int DIR_RIGHT = 4;
	
	
	/**
	 * Direction of the current drag; it stays DIR_NONE until the finger has moved at least 10
	 * pixels, after which only its sign can change within the gesture.
	 */
	private int dragDirection = DIR_NONE;
	/**
	 * touching is set by a press and cleared on release, so a release without a press is ignored;
	 * slid records whether slideLine ran since the last press, which decides whether the release
	 * counts as a move.
	 */
	private boolean touching, slid;
	/**
	 * Press point of the current drag, moved to the finger each time a line is committed mid-drag
	 * so tile offsets restart from the new resting positions; lastTouch holds the latest finger
	 * position.
	 */
	private float downX, lastTouchX, downY, lastTouchY;
	private Paint highlightPaint;
	/**
	 * Screen coordinates of the board's right and bottom edges, used as wrap limits when drawing
	 * and dragging.
	 */
	private int boardWidth, boardHeight, boardRight, boardBottom;
	/**
	 * Reused by every drawTiles call so drawing allocates no rectangles.
	 */
	private Rect srcRect2 = new Rect();
	private RectF dstRect2 = new RectF();
	private Paint selectPaint;
	
	public SlidePuzzleView(Context context, Handler h) {
		super(context, h);
		gameMode = 8;
		isDragging = false;
		highlightPaint = new Paint();
		highlightPaint.setStrokeWidth(DeviceInfo.dpToPx(3));
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setColor(0xc0ffffff);
		selectPaint = new Paint();
		selectPaint.setStrokeWidth(DeviceInfo.dpToPx(3));
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setColor(0xc0ffcc00);
	}
	
	@Override
	public void createPieces(int vWidth, int vHeight) {
		super.createPieces(vWidth, vHeight);
		set_draw_grid(null);
		// Drops any held tile and drag state left from the previous layout.
		selectedPiece = null;
		touching = false;
		dragDirection = DIR_NONE;
		// Moves each piece to the board's screen position and records that as its resting
		// position; spareCount and spareIndex start as the row and column of the cell it sits in.
		for (int i = 0; i < board.rows; i++) {
			for (int j = 0; j < board.columns; j++) {
				PuzzlePiece piece = board.grid[i][j];
				piece.translate(puzzleOffsetX, puzzleOffsetY);
				piece.left = piece.frame.left;
				piece.top = piece.frame.top;
				piece.offsetX = piece.left;
				piece.offsetY = piece.top;
				piece.spareCount = i;
				piece.spareIndex = j;
			}
		}
		boardWidth = puzzleBitmap.getWidth();
		boardHeight = puzzleBitmap.getHeight();
		boardRight = boardWidth + puzzleOffsetX;
		boardBottom = boardHeight + puzzleOffsetY;
		if (!restored) {
			Random r = new Random();
			// For a 4 by 4 board this is (int)(19.83 * 16) = 317 random rotations per pass; the
			// pass repeats whenever it leaves the board solved.
			int scramble = (int)(19.83 * gameContext.rows * gameContext.cols);
			do {
				for (int i = 0; i < scramble; i++) {
					int row = r.nextInt(gameContext.rows);
					int col = r.nextInt(gameContext.cols);
					// nextInt(3) + 1 yields 1, 2 or 3, so the scramble rotates lines up, down or
					// left.
					int slideDirection = r.nextInt(3) + 1;
 					// The row only matters for left/right rotations and the column only for
 					// up/down ones.
 					slideLine(row, col, slideDirection, gameContext.rows, gameContext.cols);
				}
			} while (isSolved(board.grid));
		}
		if (settings.enabled) {
			board.updateNeighbourFlags();
			shapeBuilder.renderPieces(board.pieces, gameContext.style);
		}
	}
	
	/**
	 * Draws every tile at its current left/top; a tile dragged partly past a board edge is split,
	 * its inside part drawn in place and the overflowing slice drawn at the opposite edge. Only
	 * the first matching edge in the order left, right, top, bottom is handled, which fits drags
	 * that move a line along one axis.
	 */
	private void drawTiles(Canvas canvas, Paint p) {
		int tileCount = board.pieces.size();
		for (int i = 0; i < tileCount; i++) {
			PuzzlePiece tile = board.pieces.get(i);
			if (tile.left < puzzleOffsetX) {//Left outlier
				// Example: a tile whose left lies 20 pixels left of the board gives x = 20, so
				// source columns 20 to width are drawn from the board's left edge and source
				// columns 0 to 20 fill the last 20 pixels before boardRight.
				int x = Math.round(puzzleOffsetX - tile.left);
				srcRect2.left = x;
				srcRect2.top = 0;
				srcRect2.right = tile.width;
				srcRect2.bottom = tile.height;
				dstRect2.left = puzzleOffsetX;
				dstRect2.top = tile.top;
				dstRect2.right = puzzleOffsetX + tile.width - x;
				dstRect2.bottom = tile.top + tile.height;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
				//Wrapped part on the right edge
				srcRect2.left = 0;
				srcRect2.top = 0;
				srcRect2.right = x;
				srcRect2.bottom = tile.height;
				dstRect2.left = boardRight - x;
				dstRect2.top = tile.top;
				dstRect2.right = boardRight;
				dstRect2.bottom = tile.top + tile.height;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
			} else if (tile.left + tile.width > boardRight) {//Right outlier
				// Width that sticks out past the right edge; the tile's last x source columns are
				// drawn at the board's left edge.
				int x = Math.round(tile.left + tile.width - boardRight);
				srcRect2.left = 0;
				srcRect2.top = 0;
				srcRect2.right = tile.width - x;
				srcRect2.bottom = tile.height;
				dstRect2.left = tile.left;
				dstRect2.top = tile.top;
				dstRect2.right = tile.left + tile.width - x;
				dstRect2.bottom = tile.top + tile.height;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
				//Wrapped part on the left edge
				srcRect2.left = tile.width - x;
				srcRect2.top = 0;
				srcRect2.right = tile.width;
				srcRect2.bottom = tile.height;
				dstRect2.left = puzzleOffsetX;
				dstRect2.top = tile.top;
				dstRect2.right = puzzleOffsetX + x;
				dstRect2.bottom = tile.top + tile.height;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
			} else if (tile.top < puzzleOffsetY) {//Top outlier
				// Vertical counterpart of the left case: the top y source rows wrap to just above
				// boardBottom.
				int y = Math.round(puzzleOffsetY - tile.top);
				srcRect2.left = 0;
				srcRect2.top = y;
				srcRect2.right = tile.width ;
				srcRect2.bottom = tile.height;
				dstRect2.left = tile.left;
				dstRect2.top = puzzleOffsetY;
				dstRect2.right = tile.left + tile.width;
				dstRect2.bottom = puzzleOffsetY + tile.height - y;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
				//Wrapped part on the bottom edge
				srcRect2.left = 0;
				srcRect2.top = 0;
				srcRect2.right = tile.width;
				srcRect2.bottom = y;
				dstRect2.left = tile.left;
				dstRect2.top = boardBottom - y;
				dstRect2.right = tile.left + tile.width;
				dstRect2.bottom = boardBottom;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
			} else if (tile.top + tile.height > boardBottom) {//Bottom outlier
				int y = Math.round(tile.top + tile.height - boardBottom);
				srcRect2.left = 0;
				srcRect2.top = 0;
				srcRect2.right = tile.width;
				srcRect2.bottom = tile.height - y;
				dstRect2.left = tile.left;
				dstRect2.top = tile.top;
				dstRect2.right = tile.left + tile.width;
				dstRect2.bottom = tile.top + tile.height - y;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
				//Wrapped part on the top edge
				srcRect2.left = 0;
				srcRect2.top = tile.height - y;
				srcRect2.right = tile.width;
				srcRect2.bottom = tile.height;
				dstRect2.left = tile.left;
				dstRect2.top = puzzleOffsetY;
				dstRect2.right = tile.left + tile.width;
				dstRect2.bottom = puzzleOffsetY + y;
				canvas.drawBitmap(tile.mask, srcRect2, dstRect2, null);
			} else {//No overflow
				canvas.drawBitmap(tile.mask, tile.left, tile.top, null);
			}
		}//END_FOR
	}

	/**
	 * Draws the tiles and, while a tile is held, outlines the whole column or row being dragged as
	 * well as the held tile.
	 */
	@Override
	public void drawContent(Canvas canvas) {
		if (board.pieces == null) return;
		drawTiles(canvas, null);
		//Selection rect
		if (selectedPiece != null) {
			if (dragDirection == DIR_UP || dragDirection == DIR_DOWN) {
				canvas.drawRect(selectedPiece.left, (float)puzzleOffsetY, selectedPiece.left + selectedPiece.width, (float)(boardBottom), highlightPaint);
			} else if (dragDirection == DIR_LEFT || dragDirection == DIR_RIGHT) {
				canvas.drawRect((float)puzzleOffsetX, selectedPiece.top, (float)(boardRight), selectedPiece.top + selectedPiece.height, highlightPaint);
			}
			canvas.drawRect(selectedPiece.left, selectedPiece.top, selectedPiece.left + selectedPiece.width, selectedPiece.top + selectedPiece.height, selectPaint);
		}
	}
	
	/**
	 * Exchanges the pieces in two grid cells: each takes the other's resting position as both its
	 * position and new resting position, the other's row and column in spareCount/spareIndex, and
	 * the other's center. Both left/top pairs are assigned from the old offsets before either
	 * offset is overwritten; reversing that order would put both pieces at the same place.
	 */
	void swapTiles(int r0, int c0, int r1, int c1) {
		PuzzlePiece p0 = board.grid[r0][c0];
		PuzzlePiece p1 = board.grid[r1][c1];
		//p0
		p0.left = p1.offsetX;
		p0.top = p1.offsetY;
		//p1
		p1.left = p0.offsetX;
		p1.top = p0.offsetY;
		p0.offsetX = p0.left;
		p0.offsetY = p0.top;
		p1.offsetX = p1.left;
		p1.offsetY = p1.top;
		p0.spareCount = r1;
		p0.spareIndex = c1;
		p1.spareCount = r0;
		p1.spareIndex = c0;
		float t = p0.centerX;
		p0.centerX = p1.centerX;
		p1.centerX = t;
		t = p0.centerY;
		p0.centerY = p1.centerY;
		p1.centerY = t;
		board.grid[r0][c0] = p1;
		board.grid[r1][c1] = p0;
	}
	
	/**
	 * Rotates one line by a single cell through adjacent swaps; r and c are the grid's row and
	 * column counts. Example for right on a row A B C: swapping cells 2 and 1 gives A C B, then 1
	 * and 0 gives C A B, so the last tile wraps to the front; left gives B C A.
	 */
	void slideLine(int row, int col, int dir, int r, int c) {
		int i = 0;
		// Set before the switch, so any call, even with an unknown direction, marks the gesture as
		// having moved a line.
		slid = true;
		switch (dir) {
		case DIR_RIGHT:
			for (i = c - 1; i > 0; i--) swapTiles(row, i, row, i - 1);
			break;
		case DIR_LEFT:
			for (i = 0; i < c - 1; i++) {
				swapTiles(row, i, row, i + 1);
			}
			break;
		case DIR_DOWN:
			for (i = r - 1; i > 0; i--) {
				swapTiles(i, col, i - 1, col);
			}
			break;
		case DIR_UP:
			for (i = 0; i < r - 1; i++) {
				swapTiles(i, col, i + 1, col);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the tile whose current rectangle strictly contains the point, scanning from the last
	 * piece so a later piece wins where two overlap; a point exactly on a tile's edge does not hit
	 * that tile.
	 */
	public PuzzlePiece tileAt(float x, float y) {
		PuzzlePiece result = null;
		int tileCount = board.pieces.size();
		for (int i = tileCount - 1; i >= 0; i--) {
			PuzzlePiece tile = board.pieces.get(i);
			if (tile == null) continue;
			if (x > tile.left && y > tile.top
					&& x < tile.left + tile.width && y < tile.top + tile.height) {
				result = tile;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Classifies the drag from (x0, y0) to (x, y): DIR_NONE while both distances are under 10
	 * pixels, otherwise the axis with the larger distance, ties counting as vertical. Example:
	 * from (100, 100) to (130, 110) gives dx 30 and dy 10, so horizontal, and x0 < x makes it
	 * DIR_RIGHT.
	 */
	private int dragDirection(float x0, float y0, float x, float y) {
		int direction = DIR_NONE;
		float dx = Math.abs(x0 - x);
		float dy = Math.abs(y0 - y);
		if (dx < 10.0f && dy < 10.0f) return direction;
		if (dx > dy) {//Horizontal
			if (x0 > x ) direction = DIR_LEFT; else direction = DIR_RIGHT;
		} else {//Vertical
			if (y0 > y) direction = DIR_UP; else direction = DIR_DOWN;
		}
		return direction;
	}
	
	/**
	 * True only when every cell holds the piece whose home row and column equal that cell's; the
	 * parameter shadows the board field and is walked with gameContext's sizes.
	 */
	public boolean isSolved(PuzzlePiece[][] board) {
		for (int i = 0; i < gameContext.rows; i++) {
			for (int j = 0; j < gameContext.cols; j++) {
				PuzzlePiece piece = board[i][j];
				if (piece.row != i || piece.column != j) return false;
			}
		}
		return true;
	}
	
	/**
	 * Finishes a drag on release: if the drag covered at least half a tile along its axis,
	 * measured from the first tile of that column or row, the line rotates one more step; then
	 * every tile of the line snaps to its resting position. Example: tiles 100 pixels high give a
	 * threshold of 50, so a 60-pixel drag rotates the column and a 40-pixel drag only snaps it
	 * back.
	 */
	private void dragLine(float dx, float dy, PuzzlePiece[][] board, int row, int col, int direction, int r, int c) {
		int i = 0;
		PuzzlePiece tile = null;
		if (direction == DIR_UP || direction == DIR_DOWN) {//Vertical
			int threshold = board[0][col].height / 2;
			if (dy >= threshold) slideLine(row, col, direction, r, c);
			for (i = 0; i < r; i++) {
				tile = board[i][col];
				tile.top = tile.offsetY;
			}
		} else if (direction == DIR_LEFT || direction == DIR_RIGHT) {//Horizontal
			int threshold = board[row][0].width / 2;
			if (dx >= threshold) slideLine(row, col, direction, r, c);
			for (i = 0; i < c; i++) {
				tile = board[row][i];
				tile.left = tile.offsetX;
			}
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		if (super.handleTouch(event, action, x, y)) return true;
		switch (action) {
		// Starts a gesture on the tile under the finger; slid is cleared so only slides in this
		// gesture count as a move.
		case MotionEvent.ACTION_DOWN: {
			touching = true;
			slid = false;
			dragDirection = DIR_NONE;
			downX = x;
			downY = y;
			lastTouchX = x;
			lastTouchY = y;
			selectedPiece = tileAt(x, y);
		} break;
		case MotionEvent.ACTION_MOVE: {
			lastTouchX = x;
			lastTouchY = y;
			// The axis is fixed once per gesture, but the sign below follows the finger relative
			// to the press point.
			if (dragDirection == DIR_NONE) dragDirection = dragDirection(downX, downY, x, y);
			if (selectedPiece == null) break;
			if (dragDirection == DIR_UP || dragDirection == DIR_DOWN) {
				if (downY > lastTouchY) dragDirection = DIR_UP;
				else if (downY < lastTouchY) dragDirection = DIR_DOWN;
				// Every tile in the held tile's column is shifted from its resting position by the
				// vertical drag distance.
				for (int i = 0; i < gameContext.rows; i++) {
					PuzzlePiece slidePiece = board.grid[i][selectedPiece.spareIndex];
					slidePiece.top = slidePiece.offsetY - downY + lastTouchY;
					// Once a tile has moved a full tile height past the top, the column is rotated
					// up for real and the press point rebased to the finger, so later offsets are
					// measured from the new resting positions; the bottom check mirrors this.
					if (slidePiece.top < puzzleOffsetY - slidePiece.height) {
						slideLine(selectedPiece.spareCount, selectedPiece.spareIndex, DIR_UP, gameContext.rows, gameContext.cols);
						downY = y;
						downX = x;
					} else if (slidePiece.top > boardBottom) {
						slideLine(selectedPiece.spareCount, selectedPiece.spareIndex, DIR_DOWN, gameContext.rows, gameContext.cols);
						downY = y;
						downX = x;
					}
				}
			} else if (dragDirection == DIR_LEFT || dragDirection == DIR_RIGHT) {
				if (downX > lastTouchX) dragDirection = DIR_LEFT;
				else if (downX < lastTouchX) dragDirection = DIR_RIGHT;
				// Row counterpart of the column drag above, using horizontal distance and the left
				// and right board edges.
				for (int i = 0; i < gameContext.cols; i++) {
					PuzzlePiece slidePiece = board.grid[selectedPiece.spareCount][i];
					slidePiece.left = slidePiece.offsetX - downX + lastTouchX;
					if (slidePiece.left < puzzleOffsetX - slidePiece.width) {
						slideLine(selectedPiece.spareCount, selectedPiece.spareIndex, DIR_LEFT, gameContext.rows, gameContext.cols);
						downY = y;
						downX = x;
					} else if (slidePiece.left > boardRight) {
						slideLine(selectedPiece.spareCount, selectedPiece.spareIndex, DIR_RIGHT, gameContext.rows, gameContext.cols);
						downY = y;
						downX = x;
					}
				}
			}
		} break;
		case MotionEvent.ACTION_UP: {
			// The selection is dropped before the checks so the highlight goes away on every
			// release.
			PuzzlePiece piece = selectedPiece;
			selectedPiece = null;
			// A release with no matching press, or with no tile under the press, returns early and
			// skips the redraw at the end.
			if (!touching) return true;
			touching = false;
			if (piece == null) return true;
			// Distances are passed as absolute values; the sign of the drag is already carried by
			// dragDirection.
			dragLine(Math.abs(downX - lastTouchX), Math.abs(downY - lastTouchY), board.grid, piece.spareCount, piece.spareIndex, dragDirection, gameContext.rows, gameContext.cols);
			if (settings.enabled) {
				board.updateNeighbourFlags();
				shapeBuilder.renderPieces(board.pieces, gameContext.style);
			}
			// A tap or a drag short of half a tile slides no line and counts no move.
			if (slid) {
				incrementMoves();
				SoundManager.playSound(7);
			}
			if (isSolved(board.grid)) showMenu();
		} break;
		}
		postInvalidate();
		return true;
	}
	
}
