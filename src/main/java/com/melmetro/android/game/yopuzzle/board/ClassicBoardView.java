package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;

import java.util.Random;

/**
 * Tile swap mode restricted to neighbouring tiles.
 * Two adjacent tiles may be swapped by tapping the first tile and then tapping
 * the second tile.
 */
public class ClassicBoardView extends PuzzleView
{
	private Paint   hintPaint;
	private Paint   selectPaint;

	/**
	 * Creates a new {@link ClassicBoardView}.
	 * 
	 * @param context
	 *            Application context.
	 */
	public ClassicBoardView(Context context, Handler messageHandler)
	{
		super(context, messageHandler);

		gameMode = 4;
		
		isDragging = false;

		hintPaint = new Paint();
		hintPaint.setStyle(Paint.Style.STROKE);
		hintPaint.setStrokeWidth(DeviceInfo.dpToPx(3));
		hintPaint.setColor(0xFFCCFFCC);

		selectPaint = new Paint();
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setStrokeWidth(DeviceInfo.dpToPx(3));
		selectPaint.setColor(0xFFFFCC00);
	}

	/**
	 * Lays out the pieces and, for a new game, shuffles them by random swaps.
	 */
	@Override
	public void createPieces(int width, int height)
	{
		super.createPieces(width, height);

		int i;
		
		// Pieces are moved by the puzzle offset after the base layout, so every position used
		// below is in view coordinates.
		int count = board.pieces.size();
		for (i = 0; i < count; i++)
		{
			PuzzlePiece p = board.pieces.get(i);
			p.translate(puzzleOffsetX, puzzleOffsetY);
		}

		if (!restored)
		{
			Random random = new Random();
			// Shuffling swaps about 3.31 times the piece count: 20 pieces give (int) 66.2 = 66
			// swaps.
			int swaps = (int) (3.31f * count);
			for (i = 0; i < swaps; i++)
			{
				int row1 = 0, row2 = 0, col1 = 0, col2 = 0;
				
				// Draws again until the two cells differ; on a 1x1 board this loop never ends.
				while ((row1 == row2) && (col1 == col2))
				{
					col1 = random.nextInt(board.columns);
					col2 = random.nextInt(board.columns);
					row1 = random.nextInt(board.rows);
					row2 = random.nextInt(board.rows);
				}
				
				PuzzlePiece p1 = board.grid[row1][col1];
				PuzzlePiece p2 = board.grid[row2][col2];
				
				board.swapPieces(p1, p2, false);
			}
		}

		// After the swaps the draw order and the piece shapes are rebuilt so they match the new
		// grid positions.
		if (settings.enabled)
		{
			board.updateNeighbourFlags();
			shapeBuilder.renderPieces(board.pieces, gameContext.style);
		}

		set_draw_grid(null);
	}

	/**
	 * Helper function that draws every piece bitmap at its current position.
	 */
	private void drawPieces(Canvas canvas, Paint paint)
	{
		int count = board.pieces.size();

		for (int i = 0; i < count; i++)
		{
			PuzzlePiece p = board.pieces.get(i);
			canvas.drawBitmap(p.mask, p.left, p.top, null);
		}
	}

	/**
	 * Helper function that draws a wireframe for the specified {@link PuzzlePiece}
	 * and its neighbours.
	 */
	private void drawPieceFrame(PuzzlePiece p, Canvas canvas)
	{
		// A neighbour outline is drawn only towards sides that have a cell, so a piece on the edge
		// gets no arm past the board.
		boolean left = (p.currentColumn > 0);
		boolean right = (p.currentColumn < gameContext.cols - 1);
		boolean up = (p.currentRow > 0);
		boolean down = (p.currentRow < gameContext.rows - 1);

		// The horizontal bar spans the piece plus one tile width on each side that has a
		// neighbour.
		float x1 = left ? (p.left - p.spareCount) : p.left;
		float x2 = (right ? (p.left + p.spareCount * 2) : (p.left + p.spareCount));

		canvas.drawRect(x1, p.top, x2, p.top + p.spareIndex, hintPaint);

		float y1 = (up ? (p.top - p.spareIndex) : p.top);
		float y2 = (down ? (p.top + p.spareIndex * 2) : (p.top + p.spareIndex));

		canvas.drawRect(p.left, y1, p.left + p.spareCount, y2, hintPaint);

		// The selection outline is drawn last so it stays on top of the neighbour hint bars.
		canvas.drawRect(p.left, p.top, p.left + p.spareCount, p.top + p.spareIndex, selectPaint);
	}

	/**
	 * Renders the puzzle to the supplied canvas.
	 */
	@Override
	public void drawContent(Canvas canvas)
	{
		if (board.pieces == null)
			return;

		drawPieces(canvas, null);

		if (selectedPiece != null)
			drawPieceFrame(selectedPiece, canvas);

		if (useShapeDistortion)
			drawPieces(canvas, hintPaint, board.pieces);
	}

	/**
	 * Determines whether the supplied pieces are contiguous.
	 */
	private boolean areAdjacent(PuzzlePiece p1, PuzzlePiece p2)
	{
		// Manhattan distance of 1 means sharing an edge; diagonal cells give 2 and are not
		// adjacent.
		int sum = Math.abs(p1.currentRow - p2.currentRow) + Math.abs(p1.currentColumn - p2.currentColumn);
		return (sum == 1);
	}

	/**
	 * Swaps two pieces if the player selects the second of two adjacent tiles; a
	 * faulty sound is played if the two selected tiles are not adjacent.
	 * 
	 * @param action
	 *            A {@link MotionEvent} constant.
	 * @param x
	 *            Horizontal coordinate of the event.
	 * @param y
	 *            Vertical coordinate of the event.
	 */
	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y)
	{
		if (super.handleTouch(event, action, x, y))
			return true;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				PuzzlePiece p = board.pickPiece(x, y);
				// Tapping the selected tile again, an empty spot or a hidden piece clears the
				// selection.
				if ((p != null) && p.visible && (p != selectedPiece))
				{
					if (selectedPiece == null)
						selectedPiece = p;
				}
				else
				{
					selectedPiece = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				p = board.pickPiece(x, y);
				if ((p != null) && p.visible)
				{
					if (selectedPiece != null)
					{
						// Releasing over the tile that was just selected keeps it selected and
						// waits for a second tile.
						if (p != selectedPiece)
						{
							if (areAdjacent(selectedPiece, p))
							{
								incrementMoves();
								board.swapPieces(selectedPiece, p, false);
								selectedPiece = null;

								if (settings.enabled)
								{
									board.updateNeighbourFlags();
									shapeBuilder.renderPieces(board.pieces, gameContext.style);
								}

								SoundManager.playSound(10);

								if (board.isSolved())
									showMenu();
							}
							else
							{
								// A non-adjacent second tile cancels the selection instead of
								// switching to it.
								selectedPiece = null;
								SoundManager.playSound(9);
							}
						}
					}
				}
				else
				{
					selectedPiece = null;
				}
		}

		postInvalidate();

		return true;
	}
}
