/*
 * Draws a square preview of a puzzle's piece outlines. The size is fixed at construction from the
 * screen width. configure asks PuzzleRenderer for pieces at that size and empties the shared Path.
 * onDraw rebuilds the path from those pieces only while it is empty and reuses it on later draws.
 * configure must run before the first draw, because pieces starts null.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

import com.melmetro.android.game.yopuzzle.GameLimits;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.PuzzleRenderer;

import java.util.ArrayList;

/**
 * Display puzzle preview.
 */
public class PuzzleView extends View {

	private ArrayList<PuzzlePiece> pieces;

	private int viewWidth = -1;
	private int viewHeight = -1;

	private int mode = 0;
	private int rows = GameLimits.minSize;
	private int cols = GameLimits.minSize;
	private int variant = 0;

	private final Path path = new Path();
	private final Paint paint = new Paint();

	protected PuzzleRenderer generator = new PuzzleRenderer();

	public PuzzleView(Context context) {
		super(context);

		if (viewWidth == -1 || viewHeight == -1) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float ratio = 0.5f;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ratio = 0.3f;
			}
			// Width is half the screen width in portrait and 0.3 of it in landscape, and height
			// equals width. A 1080 px portrait screen gives 540x540; a 1920 px landscape screen
			// gives 576x576.
			viewWidth = (int) (dm.widthPixels * ratio);
			viewHeight = viewWidth;
		}

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always reports the fixed size.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawPuzzle(canvas, paint, pieces, mode);
	}

	private void drawPuzzle(Canvas canvas, Paint paint, ArrayList<PuzzlePiece> pieces, int renderMode) {

		//NOTE: This path should not be created for every drawing!!
		//To maintain time efficiency, it's created only for the first time
		// and reused for the next.

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setAntiAlias(true);
		paint.setColor(0xCCFFFFFF);

		if (path.isEmpty()) {

			int count = pieces.size();

			for (int i = 0; i < count; i++) {
				PuzzlePiece p = pieces.get(i);

				// Each piece becomes one closed subpath. It runs from jitterTop's point through
				// jitterBottom, jitterLeft and jitterRight and back, with each edge a renderer
				// curve.
				path.moveTo(p.jitterTop.x, p.jitterTop.y);

				generator.addEdgeCurve(path, renderMode, p.jitterTop.x, p.jitterTop.y, p.jitterBottom.x,
						p.jitterBottom.y, -p.jitterTop.horizontalTab, p.jitterTop.horizontalCurvature, p.spareCount);

				generator.addEdgeCurve(path, renderMode, p.jitterBottom.x, p.jitterBottom.y, p.jitterLeft.x,
						p.jitterLeft.y, -p.jitterBottom.verticalTab, p.jitterBottom.verticalCurvature, p.spareIndex);

				generator.addEdgeCurve(path, renderMode, p.jitterLeft.x, p.jitterLeft.y, p.jitterRight.x, p.jitterRight.y,
						p.jitterRight.horizontalTab, p.jitterRight.horizontalCurvature, p.spareCount);

				generator.addEdgeCurve(path, renderMode, p.jitterRight.x, p.jitterRight.y, p.jitterTop.x, p.jitterTop.y,
						p.jitterTop.verticalTab, p.jitterTop.verticalCurvature, p.spareIndex);

				path.close();
			}

		}
		// else path is reused.

		canvas.drawPath(path, paint);

	}

	/**
	 * Set puzzle configures.
	 * 
	 * @param rows 
	 * 		puzzle rows.
	 * @param cols 
	 * 		puzzle columns.
	 * @param mode 
	 * 		render mode.
	 * @param variant 
	 * 		puzzle variant.
	 */
	public void configure(int rows, int cols, int mode, int variant) {

		this.rows = rows;
		this.cols = cols;
		this.mode = mode;
		this.variant = variant;

		pieces = generator.createPieces(viewWidth, viewHeight, this.rows, this.cols, null, this.mode, this.variant);

		// Emptying the path makes the next onDraw rebuild it from the new pieces; otherwise the
		// old outline would keep being drawn.
		path.reset();

		// postInvalidate also works when configure is called off the UI thread.
		postInvalidate();
	}

}
