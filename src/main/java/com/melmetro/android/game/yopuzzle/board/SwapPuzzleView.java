/*
 * Builds a grid of rectangles of jittered sizes cut from the puzzle bitmap, shuffles them by
 * random pairwise swaps, and lets the player exchange two pieces with two taps or with one press
 * and release across them. createPieces places each piece right of its left neighbour and below
 * its upper neighbour, sizing it from them, then either restores a saved layout or shuffles until
 * unsolved. In this view spareCount and spareIndex hold a piece's width and height in pixels.
 * handleTouch keeps one selected piece between gestures and swaps it with the piece under a later
 * release.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.license.BitmapUtils;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Random;

public class SwapPuzzleView extends PuzzleView {
	
	private Paint outlinePaint;
	private Paint selectionPaint;
	
	public SwapPuzzleView(Context context, Handler h) {
		super(context, h);
		gameMode = 7;
		isDragging = false;
		outlinePaint = new Paint();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(DeviceInfo.dpToPx(1));
		selectionPaint = new Paint();
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(DeviceInfo.dpToPx(3));
		selectionPaint.setColor(0x80FF0000);
	}
	
	@Override
	public void createPieces(int vWidth, int vHeight) {
		selectedPiece = null;
		board.recycle();//Initialize arrays
		final int width = puzzleBitmap.getWidth();
		final int height = puzzleBitmap.getHeight();
		// Centers the bitmap in the view.
		puzzleOffsetX = (vWidth - width) / 2;
		puzzleOffsetY = (vHeight - height) / 2;
		final int pieceWidth = width / gameContext.cols;
		final int pieceHeight = height / gameContext.rows;
		int x = 0, y = 0, i = 0;
		int offset = 0;
		int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		Random random = new Random();
		PuzzlePiece piece = null;
		final Canvas canvas = new Canvas();
		final Rect rect = new Rect();
		final int rows = gameContext.rows;
		final int cols = gameContext.cols;
		// Jitter step; for a 400-pixel-wide bitmap with 4 columns, pieceWidth is 100 and xStep 25.
		final int xStep = pieceWidth / cols;
		final int yStep = pieceHeight / rows;
		board.rows = rows;
		final int[] size = new int[2];
		size[0] = rows;
		board.columns = cols;
		size[1] = cols;
		board.grid = (PuzzlePiece[][])Array.newInstance(PuzzlePiece.class, size);
		board.pieces = new java.util.ArrayList<PuzzlePiece>();
		Bitmap bitmap = null;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				piece = new PuzzlePiece(r, c);
				// Each piece changes only x or only y by one step; the other keeps the value from
				// earlier pieces, as x and y are not reset per piece.
				offset = random.nextInt(4);
				switch (offset) {
				case 0: x = xStep; break;
				case 1: y = yStep; break;
				case 2: x = -xStep; break;
				case 3: y = -yStep; break;
				}
				piece.spareCount = pieceWidth + x;
				piece.spareIndex = pieceHeight + y;
				// A piece starts at its left neighbour's right edge and its width shrinks by the
				// neighbour's excess over pieceWidth. Example: pieceWidth 100 and a neighbour 125
				// wide give tx 25, so the piece starts 125 pixels further right with width 100 + x
				// - 25.
				if (c > 0) {
					PuzzlePiece p = board.grid[r][c - 1];
					final int tx = p.spareCount - pieceWidth;
					piece.left = p.left + p.spareCount;
					piece.spareCount-= tx;
				}
				if (r > 0) {
					PuzzlePiece p = board.grid[r - 1][c];
					final int ty = p.spareIndex - pieceHeight;
					piece.top = p.top + p.spareIndex;
					piece.spareIndex-= ty;
					// Outside the last column the width is adjusted so the right edge meets the
					// upper piece's right edge when that piece reaches lower than the above-right
					// one, or else the above-right piece's left edge when that piece reaches below
					// this piece's top.
					if (c < cols - 1) {
						PuzzlePiece p2 = board.grid[r - 1][c + 1];
						if (p.top + p.spareIndex > p2.top + p2.spareIndex) piece.spareCount = (int) (p.left + p.spareCount - piece.left);
						else if (p2.top + p2.spareIndex > piece.top) piece.spareCount = (int)(p2.left - piece.left);
					}
				}
				// The last column and row stretch to the bitmap's edge, absorbing integer division
				// and jitter.
				if (c == cols - 1) piece.spareCount = (int) (width - piece.left);
				if (r == rows - 1) piece.spareIndex = (int) (height - piece.top);
				// localRect spans the mask's own pixels, while the frame is the piece's screen
				// rectangle shifted by the centering offset.
				piece.localRect.set(0, 0, piece.spareCount, piece.spareIndex);
				final float pieceX = piece.left + puzzleOffsetX;
				final float pieceY = piece.top + puzzleOffsetY;
				piece.setBounds(pieceX, pieceY, pieceX + piece.spareCount, pieceY + piece.spareIndex);
				piece.centerX = pieceX + piece.spareCount / 2.0f;
				piece.centerY = pieceY + piece.spareIndex / 2.0f;
				bitmap = BitmapUtils.createCompatibleBitmap(piece.spareCount, piece.spareIndex);
				canvas.setBitmap(bitmap);
				piece.mask = bitmap;
				rect.set((int)piece.left, (int)piece.top, (int)piece.left + piece.spareCount, (int)piece.top + piece.spareIndex);
				canvas.drawBitmap(puzzleBitmap, rect, piece.localRect, null);
				board.grid[r][c] = piece;
				board.pieces.add(piece);
			}//END_FOR
		}//END_FOR
		// A saved layout is applied once and then cleared, so later rebuilds shuffle afresh.
		if (gameContext.pieces != null) {//Restored
			board.loadFromJson(gameContext.pieces, true);
			gameContext.pieces = null;
		} else {
			do {
				final int shuffleCount = rows * cols;
				// The swap count lies between n and 2n - 1 for n cells; a 3 by 4 board gives 12 to
				// 23 swaps.
				offset = random.nextInt(shuffleCount) + shuffleCount;
				for (i = 0; i < offset; i++) {
					x0 = y0 = x1 = y1 = 0;
					// Starting all four at zero forces at least one draw, and drawing repeats
					// until two distinct cells are picked.
					while (x0 == x1 && y0 == y1) {
						x0 = random.nextInt(rows);
						x1 = random.nextInt(rows);
						y0 = random.nextInt(cols);
						y1 = random.nextInt(cols);
					}
					PuzzlePiece first = board.grid[x0][y0];
					PuzzlePiece second = board.grid[x1][y1];
					board.swapPieces(first, second, true);
				}
			} while (board.isSolved());
		}
	}
	
	@Override
	public void drawContent(Canvas canvas) {
		if (board.pieces == null) return;
		final int size = board.pieces.size();
		PuzzlePiece tile;
		// Each mask is scaled from its own size into its current frame, then edged with light
		// top/left and dark right/bottom lines.
		for (int i = size - 1; i >= 0; i--) {
			tile = board.pieces.get(i);
			canvas.drawBitmap(tile.mask, tile.localRect, tile.frame, null);
			RectF r = tile.frame;
			outlinePaint.setColor(0x60ffffff);
			canvas.drawLine(r.left, r.top, r.left, r.bottom, outlinePaint);
			canvas.drawLine(r.left, r.top, r.right, r.top, outlinePaint);
			outlinePaint.setColor(0x60000000);
			canvas.drawLine(r.right - 1.0f, r.top, r.right - 1.0f, r.bottom, outlinePaint);
			canvas.drawLine(r.left, r.bottom - 1.0f, r.right, r.bottom - 1.0f, outlinePaint);
		}
		if (selectedPiece != null) {
			canvas.drawRect(selectedPiece.frame, selectionPaint);
		}
	}
	
	/**
	 * Returns the first piece in list order whose frame contains the point, or null.
	 */
	private PuzzlePiece findTileAt(ArrayList<PuzzlePiece> al, float x, float y) {
		final int size = al.size();
		PuzzlePiece piece = null;
		for (int i = 0; i < size; i++) {
			piece = al.get(i);
			final RectF r = piece.frame;
			if (r.contains(x, y)) break;
			else piece = null;
		}
		return piece;
	}

	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		if (super.handleTouch(event, action, x, y)) return true;
		switch (action) {
		// A press on empty space or on the selected piece clears the selection, a press on a piece
		// with none selected selects it, and a press on another piece while one is selected waits
		// for the release.
		case MotionEvent.ACTION_DOWN:
			PuzzlePiece piece = findTileAt(board.pieces, x, y);
			if (piece == null || piece == selectedPiece) {
				selectedPiece = null;
				break;
			} else if (selectedPiece == null) {
				selectedPiece = piece;
				break;
			}
			break;
		// A release over a different piece while one is selected swaps them, so both a second tap
		// and a single drag from the selected piece perform a swap.
		case MotionEvent.ACTION_UP:
			piece = findTileAt(board.pieces, x, y);
			if (piece == null) selectedPiece = null;
			else if (piece != selectedPiece && selectedPiece != null) {
				incrementMoves();
				board.swapPieces(selectedPiece, piece, true);
				selectedPiece = null;
				SoundManager.playSound(10);
				if (board.isSolved()) showMenu();
			}
			break;
		}
		postInvalidate();
		return true;
	}

}
