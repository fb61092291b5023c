package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;

import java.util.Random;

/**
 * Tile swap mode.
 * 
 * Any two tiles may be swapped by tapping the first tile and then tapping
 * the second tile.
 */
public class SimpleBoardView extends PuzzleView
{
	private Paint   gridPaint;

	/**
	 * Creates a new {@link SimpleBoardView}.
	 * 
	 * {@link #createPieces(int, int)} must be called before the puzzle may be
	 * rendered.
	 * 
	 * @param context
	 *            Application context.
	 */
	public SimpleBoardView(Context context, Handler messageHandler)
	{
		super(context, messageHandler);

		gameMode = 3;
		
		isDragging = false;

		gridPaint = new Paint();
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
			// Shuffling swaps about 3.31 times the piece count: 30 pieces give (int) 99.3 = 99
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
	 * Renders the puzzle to the supplied canvas.
	 */
	@Override
	public void drawContent(Canvas canvas)
	{
		if (board.pieces == null)
			return;

		drawPieces(canvas, null);

		if (selectedPiece != null)
		{
			gridPaint.setColor(0xC0FFCC00);
			gridPaint.setStrokeWidth(5F);
			gridPaint.setStyle(Paint.Style.STROKE);
			// The outline covers the selected tile, using spareCount as width and spareIndex as
			// height.
			canvas.drawRect(selectedPiece.left, selectedPiece.top, selectedPiece.left + selectedPiece.spareCount,
					selectedPiece.top + selectedPiece.spareIndex, gridPaint);
		}

		if (useShapeDistortion)
			drawPieces(canvas, gridPaint, board.pieces);
	}
	
	/**
	 * Swaps two pieces if the player selects two pieces in succession and plays
	 * a sound effect for the swap.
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
						// Any second visible tile is swapped, with no adjacency rule; releasing
						// over the same tile keeps it selected.
						if (p != selectedPiece)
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

							// The solved check runs after every swap, and the menu opens as soon
							// as the grid is in order.
							if (board.isSolved())
								showMenu();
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
