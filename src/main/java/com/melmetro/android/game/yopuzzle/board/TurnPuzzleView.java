/*
 * Runs a lights-out style puzzle in which tapping a piece toggles its visibility and that of its
 * up, down, left and right neighbours, and the puzzle is solved once every piece is visible.
 * createPieces lays the pieces out at the puzzle offset and hands a grayscale copy of the puzzle
 * bitmap to set_draw_grid. Unless the state is restored, it scrambles the board with random flips.
 * Because each flip undoes itself and flips commute, any scramble can be reversed by flipping the
 * same pieces again. Release touches flip the picked piece and check for a win, and drawContent
 * paints only the visible pieces.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.license.BitmapUtils;

import java.util.Random;

public class TurnPuzzleView extends PuzzleView {

    // Bitmap for grid
    private Bitmap gridBitmap2 = null;

    public TurnPuzzleView(Context context, Handler handler) {
        super(context, handler);

        this.isDragging = false;
        gameMode = 5;
    }

    @Override
    public void createPieces(int x, int y) {
        super.createPieces(x, y);

        int nPieces = board.pieces.size();

        // Move pieces to adjust the puzzle position
        for (int i=0; i<nPieces; i++) {
            PuzzlePiece piece = board.pieces.get(i);
            piece.translate(puzzleOffsetX, puzzleOffsetY);
        }

        // Recycle the previous grid bitmap
        if ( gridBitmap2 != null ) {
            // createPieces can run again for a new layout, so the old grayscale bitmap is recycled
            // before its reference is replaced.
            gridBitmap2.recycle();
        }
        gridBitmap2 = BitmapUtils.toGrayscale(puzzleBitmap);

        set_draw_grid(gridBitmap2);

        // A restored game keeps its saved visibility state, so scrambling it again would overwrite
        // that state.
        if ( ! restored ) {
            // Flip initial tiles
            Random ran = new Random();
            // The number of random flips grows with the board size: a 4x4 board gives 19.83 * 16 =
            // 317.28, truncated to 317 flips. Picking the same piece twice cancels out, so the
            // real scramble is usually smaller.
            int c = (int) (19.83f * gameContext.rows * gameContext.cols);
            for (int i=0; i<c; i++) {
                int p = ran.nextInt(nPieces);
                PuzzlePiece piece = board.pieces.get(p);
                flipWithNeighbors(piece, gameContext.rows, gameContext.cols);
            }
        }
    }

    private void drawTiles(Canvas canvas, Paint paint) {
        // Draw visible tiles (In hidden state, 'visible' == false)
        int nPieces = board.pieces.size();
        for (int i=0; i<nPieces; i++) {
            PuzzlePiece piece = board.pieces.get(i);
            if ( piece.visible ) {
                // Draw a visible tile
                canvas.drawBitmap(piece.mask, piece.left, piece.top, null);
            }
        }
    }

    @Override
    public void release() {
        if ( gridBitmap2 != null ) {
            gridBitmap2.recycle();
            gridBitmap2 = null;
        }

        super.release();
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (board.pieces == null) {
            return;
        }

        drawTiles(canvas, null);
    }

    /**
     * Toggles the piece and its up, down, left and right neighbours; edge and corner pieces simply
     * have fewer neighbours. Assumes board.grid is indexed [row][column].
     */
    void flipWithNeighbors(PuzzlePiece piece, int rows, int columns) {
        // Flip current piece
        piece.visible = ! piece.visible;

        // Flip neighbors
        if ( piece.row > 0 ) {
            // The XOR with true toggles the flag, the same as negating it. The bounds checks keep
            // row-1, row+1, column-1 and column+1 inside the grid.
            board.grid[piece.row-1][piece.column].visible ^= true;
        }
        if ( piece.row < rows-1 ) {
            board.grid[piece.row+1][piece.column].visible ^= true;
        }
        if ( piece.column > 0 ) {
            board.grid[piece.row][piece.column-1].visible ^= true;
        }
        if ( piece.column < columns-1 ) {
            board.grid[piece.row][piece.column+1].visible ^= true;
        }
    }

    private boolean isCleared() {
        // Check if all tiles are visible
        boolean cleared = true;
        int nPieces = board.pieces.size();
        for (int i=0; i<nPieces; i++) {
            PuzzlePiece piece = board.pieces.get(i);
            if ( ! piece.visible ) {
                cleared = false;
                break;
            }
        }

        // All tiles are visible, puzzle complete
        return cleared;
    }

    @Override
    public boolean handleTouch(final MotionEvent event, int action, float x, float y) {
        // The parent handler gets the touch first; if it consumes it, no piece is flipped.
        if ( super.handleTouch(event, action, x, y) ) {
            return true;
        }

        if ( action == MotionEvent.ACTION_UP ) {
            PuzzlePiece piece;
            // Only the release picks a piece, so a down or move event never flips anything.
            if ( ( piece = board.pickPiece(x, y)) != null ) {
                incrementMoves();
                flipWithNeighbors(piece, gameContext.rows, gameContext.cols);
                SoundManager.playSound(8);

                // Is the puzzle completed ?
                boolean cleared = isCleared();
                if ( cleared ) {
                    showMenu();
                }
            }
        }
        // Every touch the parent does not consume ends here, so this handler always redraws and
        // reports the event as handled.
        this.postInvalidate();
        return true;
    }
}
