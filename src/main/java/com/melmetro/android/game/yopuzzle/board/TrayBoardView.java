/*
 * Runs the free-placement board, where pieces are dragged, parked in a tile tray or snapped onto
 * their places. Each piece's layer gives its state: 0 for a loose piece on the board, 1 for a
 * piece in the tray and 2 for a placed piece; the game ends when every piece is at layer 2. On
 * boards with more than nine rows or columns, the bounds grow to 1.3 times the view, a pinch zooms
 * between 0.77 and 1.77, and a drag on empty space pans. setZoom and panBy keep panX/panY, zoom2
 * and the two overview rectangles in step. handleTouch sends each event to picking, tray dragging,
 * pinching, panning or handleTap, and handleTap ends a gesture with rotation, snapping and the
 * solved check.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.license.BitmapUtils;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;
import com.melmetro.android.game.yopuzzle.license.Geometry;
import com.melmetro.android.game.yopuzzle.ui.TileTray;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Free placement mode.
 * 
 * Pieces are dragged onto their places on the board and may be parked in a
 * {@link TileTray}. Boards with more than nine rows or columns can be zoomed
 * with a pinch gesture and panned.
 */
public class TrayBoardView extends PuzzleView
{
	/** Set while the board is being panned. */
	private boolean     longPressed      = false;
	/** Flag set when the view enters a pinch-to-zoom state. */
	private boolean     pinching         = false;
	/** Bounds of the overview frame on screen. */
	private RectF       trayRect         = new RectF();
	/** Visible part of the board within the overview frame. */
	private RectF       viewRect         = new RectF();
	/** Wide red stroke paint (not drawn). */
	private Paint       dragPaint        = new Paint();
	/** Paint used to outline the overview frames while panning or pinching. */
	private Paint       frameStrokePaint = new Paint();

	/**
	 * Set by updateBounds only when rows or columns exceed 9; it gates proportional panning in
	 * setZoom, the enlarged measured size, pinch zooming and panning.
	 */
	private boolean  zoomable;
	/**
	 * Copy of settings.enablePiecesTray taken in createPieces and onSolved; ticking, drawing and
	 * touch handling read this copy, so a changed setting applies only on those calls.
	 */
	private boolean  trayOn;
	private boolean  hintsOn;

	/**
	 * Toggled by isComplete; while true, unplaced pieces that are not edge pieces are hidden.
	 */
	private boolean  showTray  = false;

	/** Zoom level set by pinching. */
	private float zoom2;
	/** Starting distance of pinch gesture. */
	private float pinchStartDistance;
	/** Zoom level at start of the pinch gesture. */
	private float pinchStartZoom;
	
	/**
	 * Touch point and time at the start of a grab; panning moves the point forward on each step,
	 * and handleTap uses both to spot a quick tap.
	 */
	private float touchDownX;
	private float touchDownY;
	private long  touchDownTime;

	/**
	 * Current pan in pixels, held by panBy within minOffsetX/minOffsetY and 0, so the content only
	 * ever shifts left or up.
	 */
	private float panX;
	private float panY;
	
	/**
	 * Maps board pan to the overview frame: 0.2 of the view-to-scaled ratio, matching the tray's
	 * 0.2 size.
	 */
	private float panScale;
	
	/**
	 * Vector from the touch point to the piece centre, so a dragged piece keeps its position under
	 * the finger instead of jumping its centre there.
	 */
	private float grabOffsetX;
	private float grabOffsetY;
	
	private int  scaledWidth;
	private int  scaledHeight;
	
	/**
	 * Most negative pan allowed, view size minus scaled size; a 1000 px view with a 1300 px scaled
	 * board gives -300.
	 */
	private int  minOffsetX;
	private int  minOffsetY;
	
	private int  trayWidth;
	private int  trayHeight;
	
	private Paint shadowPaint;
	private int   shadowOffset;
	

	/**
	 * Creates a new {@link TrayBoardView}
	 * 
	 * @see #createPieces(int, int)
	 * 
	 * @param context
	 *            Application context.
	 */
	public TrayBoardView(Context context, Handler messageHandler)
	{
		super(context, messageHandler);
		
		gameMode = 1;
		
		isAnimating = true;
		isDragging = true;
		isPaused = true;

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(false);
		shadowPaint.setColorFilter(get_shadow_color_filter());
		shadowOffset = DeviceInfo.dpToPx(6);

		dragPaint.setColor(0x80FF0000);
		dragPaint.setStrokeWidth(DeviceInfo.dpToPx(10));
		dragPaint.setStyle(Paint.Style.STROKE);
		dragPaint.setAntiAlias(false);

		frameStrokePaint.setColor(0x80FFFFFF);
		frameStrokePaint.setStrokeWidth(DeviceInfo.dpToPx(2));
		frameStrokePaint.setStyle(Paint.Style.STROKE);
		frameStrokePaint.setAntiAlias(false);

		tray = new TileTray(board);
		set_tray_size_mode(settings.traySizeMode);
		
		tray.setDropListener(new TileTray.DropListener()
		{
			@Override
			public void onDrop(PuzzlePiece piece, float x, float y)
			{
				piece.moveTo(x, y);
				piece.layer = 0;
				board.bringToFront(piece);
				
				selectedPiece = piece;
				startGrab(selectedPiece, x, y);
			}
		});
	}

	/**
	 * Zeroes zoom2 and the pan before setZoom(1), so the proportional pan in setZoom starts from 0
	 * and the board ends unpanned.
	 */
	private void resetZoom()
	{
		zoom2 = 1f;
		
		panX = 0f;
		panY = 0f;
		
		setZoom(1f);
	}
	
	private void panBy(float dx, float dy)
	{
		// Clamps the step so the pan stays in range; with panX -250, minOffsetX -300 and dx -100,
		// dx becomes -50 and panX ends at -300.
		if (((panX + dx > 0 || panX + dx < minOffsetX)) ||
			((panY + dy > 0 || panY + dy < minOffsetY)))
		{
			if (panX + dx > 0)
				dx = 0 - panX;
			if (panX + dx < minOffsetX)
				dx = minOffsetX - panX;
	
			if (panY + dy > 0)
				dy = 0 - panY;
			if (panY + dy < minOffsetY)
				dy = minOffsetY - panY;
		}

		if (dx != 0f || dy != 0f)
		{
			panX += dx;
			panY += dy;
			// Every piece is shifted by the step actually applied, so piece screen positions
			// follow the pan.
			board.translateAll(dx, dy);
		}
		
		// The visible-part frame moves opposite to the pan, scaled into the overview; a pan of
		// -300 with panScale 0.15 puts it 45 px from the tray's left edge.
		float x = trayRect.left + -panX * panScale;
		float y = trayRect.top + -panY * panScale;
		
		viewRect.offsetTo(x, y);
		
		setOffset((int) -panX, (int) -panY);
	}

	private void setZoom(float zoom)
	{
		int w = Math.round(bounds.right * zoom);
		int h = Math.round(bounds.bottom * zoom);
		
		float x = panX;
		float y = panY;
		
		// Keep the pan position proportional to the new scaled size.
		if (zoomable)
		{
			if (scaledWidth != viewWidth)
				x = (panX / (scaledWidth - viewWidth)) * (w - viewWidth);
			
			if (scaledHeight != viewHeight)
				y = (panY / (scaledHeight - viewHeight)) * (h - viewHeight);
		}
		
		scaledWidth = w;
		scaledHeight = h;
		
		minOffsetX = viewWidth - scaledWidth;
		minOffsetY = viewHeight - scaledHeight;
		
		float scaleX = viewWidth / (float) scaledWidth;
		
		// The visible-part frame is the tray size times the view-to-board ratio, so it shows how
		// much of the board is on screen.
		int trayW = Math.round(trayWidth * scaleX);
		int trayH = Math.round(trayHeight * scaleX);	
		
		viewRect.set(0, 0, trayW, trayH);
		
		panScale = scaleX * 0.2f;

		// The pan is removed before rescaling so the board scales from unpanned positions; the
		// second panBy reapplies the proportional pan, clamped to the new limits.
		panBy(-panX, -panY);
		
		board.setScale(zoom);
		
		panBy(x, y);
		
		applyZoom(zoom);
		
		zoom2 = zoom;
	}

	/**
	 * Resets zoom and panning before starting the base animation.
	 */
	@Override
	public void startAnimation()
	{
		// Zoom and pan are cleared before the base animation, so it runs in unzoomed, unpanned
		// coordinates.
		board.sortByChildCount();

		if (zoom2 != 1f)
			setZoom(1f);
		panBy(-panX, -panY);
		
		super.startAnimation();
	}

	@Override
	public void updateBounds()
	{
		super.updateBounds();
		
		zoomable = false;
	
		if (gameContext.rows > 9 || gameContext.cols > 9)
			zoomable = true;

		if (zoomable)
		{
			// A 800x1200 view gives 1040x1560 bounds, and the overview frame is 160x240, centred
			// at the top.
			int w = Math.round(viewWidth * 1.3f);
			int h = Math.round(viewHeight * 1.3f);
			bounds.set(0, 0, w, h);
			
			trayWidth = Math.round(viewWidth * 0.2f);
			trayHeight = Math.round(viewHeight * 0.2f);
			
			float x = (viewWidth - trayWidth) / 2f;
			trayRect.set(x, 0f, x + trayWidth, trayHeight);
		}
	}

	@Override
	public void measureSize(Point size)
	{
		if (zoomable)
		{
			// On zoomable boards the reported size is 95% of the enlarged bounds instead of the
			// base measurement.
			size.x = (int) (bounds.right * 0.95);
			size.y = (int) (bounds.bottom * 0.95);
		}
		else
		{
			super.measureSize(size);
		}
	}

	/**
	 * Lays out the pieces, fills the tray when it is enabled and restores the
	 * layers of a saved game.
	 */
	@Override
	public void createPieces(int width, int height)
	{
		super.createPieces(width, height);
		
		// The zoom is reset before the tray is filled, so pieces and tray start from unscaled,
		// unpanned positions.
		resetZoom();

		set_draw_grid(null);
		
		hintsOn = settings.enablePieceShadow;
		trayOn = settings.enablePiecesTray;

		if (trayOn)
		{
			tray.reset();
		
			int count = board.pieces.size();
			
			for (int i = 0; i < count; i++)
			{
				PuzzlePiece p;
				
				p = board.pieces.get(i);
	
				// A restored game returns to the tray only the pieces saved at layer 1; a new game
				// puts every piece there.
				if (restored)
				{
					if (p.layer == 1)
						tray.addTile(p, false);
				}
				else
				{
					p.layer = 1;
					tray.addTile(p, false);
				}
			}

			tray.setVisible(true);
		}
		
		if (restored)
		{
			for (int col = 0; col < board.columns; col++)
			{
				for (int row = 0; row < board.rows; row++)
				{
					PuzzlePiece p = board.grid[row][col];

					// A restored piece still marked invisible is treated as placed; placed pieces
					// are shifted by the puzzle offset onto the board, and the rest are raised,
					// dropping to layer 0 when the tray is off.
					if (!p.visible)
					{
						// Layer 2 marks a piece placed on the board.
						p.layer = 2;
						p.visible = true;
					}
					
					if (p.layer == 2)
					{
						p.translate(puzzleOffsetX, puzzleOffsetY);
					}
					else
					{
						if (!trayOn)
							p.layer = 0;

						board.bringToFront(p);
					}
				}
			}
		}
	}
	
	/**
	 * Advances the tray animation when the tray is enabled.
	 */
	@Override protected int tick(long tickTime)
	{
		// Reports the tray's update result as the animation state, or 0 while the tray is off.
		int animating = 0;
		
		if (trayOn)
			animating = tray.update(tickTime);
		
		return animating;	
	}
	
	private long pendingTime = 0;
	private long pendingTimeAlt = 0;
	
	@Override public JSONObject toJson()
	{
		// Every piece is made visible before saving, so the hiding state from isComplete is not
		// stored.
		int count = board.pieces.size();
		
		for (int i = 0; i < count; i++)
		{
			PuzzlePiece p = board.pieces.get(i);
			p.visible = true;
		}
		
		return super.toJson();
	}
	
	/**
	 * Toggles hiding of the pieces that are not yet in place and returns the new
	 * state.
	 */
	@Override public boolean isComplete()
	{
		// When hiding turns on, every piece not at layer 2 that is not an edge piece becomes
		// invisible; turning it off makes every piece visible again.
		showTray = !showTray;
		int count = board.pieces.size();

		for (int i = 0; i < count; i++)
		{
			PuzzlePiece p = board.pieces.get(i);
			p.visible = true;
			if (p.layer != 2 && showTray)
			{
				if (!board.isEdge(p))
					p.visible = false;
			}
				
		}
		
		tray.toggleSelected(showTray);
		
		postInvalidate();
		
		return showTray;
	}
	
	/**
	 * Applies changed hint and tray settings.
	 */
	@Override public void onSolved()
	{
		hintsOn = settings.enablePieceShadow;
		
		// Only a change of the tray setting moves pieces: turning the tray on moves every unplaced
		// piece into it, and turning it off returns tray pieces to layer 0 and restarts the
		// animation.
		if (trayOn != settings.enablePiecesTray)
		{
			trayOn = settings.enablePiecesTray;
		
			tray.reset();
			
			if (trayOn)
			{
				int count = board.pieces.size();
	
				for (int i = 0; i < count; i++)
				{
					PuzzlePiece p = board.pieces.get(i);
					
					if (p.layer != 2)
					{
						p.layer = 1;
						tray.addTile(p, false);
					}						
				}
				
				tray.setVisible(true);
				tray.toggleSelected(showTray);
			}
			else
			{
				int count = board.pieces.size();
	
				for (int i = 0; i < count; i++)
				{
					PuzzlePiece p = board.pieces.get(i);
					
					if (p.layer == 1)						
						p.layer = 0;
				}
				
				startAnimation();
			}
		}
		
		
		if (!zoomable)
			resetZoom();
		
		postInvalidate();
	}

	/**
	 * Renders the puzzle to the supplied canvas.
	 */
	@Override
	public void drawContent(Canvas canvas)
	{
		if (board.pieces == null)
			return;
		
		int count = board.pieces.size();
		int showCount = 0;

		for (int i = 0; i < count; i++)
		{
			PuzzlePiece p = board.pieces.get(i);
			if (p.visible)
			{
				if (showTray && p.layer != 2)
					showCount++;
				
				// Tray pieces and the selected piece are skipped here, as are pieces lying wholly
				// outside the view; the selected piece is drawn last so it stays on top.
				if (p.layer != 1 && p != selectedPiece && !(p.left > viewWidth) && !(p.top > viewHeight) &&
						!(p.right < 0) && !(p.bottom < 0))
				{
					canvas.drawBitmap(p.mask, p.localRect, p.frame, null);
				}
			}
		}

		if (trayOn)
			tray.draw(canvas);
			
	
		if (selectedPiece != null)
		{
			if (hintsOn)
			{
				// The shadow is drawn through a shifted canvas, and the shift is undone at once so
				// later drawing is not offset.
				canvas.translate(shadowOffset, shadowOffset);
				canvas.drawBitmap(selectedPiece.mask, selectedPiece.localRect, selectedPiece.frame, shadowPaint);
				canvas.translate(-shadowOffset, -shadowOffset);
			}

			canvas.drawBitmap(selectedPiece.mask, selectedPiece.localRect, selectedPiece.frame, null);
		}


		// Leave the hiding mode once no unplaced piece is left to show.
		if (showTray && showCount < 1)
		{
			// isComplete flips showTray back off and shows every piece again.
			isComplete();
			notifyMessage(3);
		}

	
		if (longPressed || pinching)
		{
			// The overview frames appear only while panning or pinching.
			canvas.drawRect(trayRect, frameStrokePaint);
			canvas.drawRect(viewRect, frameStrokePaint);
		}
	}

	/**
	 * Instructs the view to handle a touch event.
	 */
	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y)
	{
		if (super.handleTouch(event, action, x, y))
			return true;

		boolean handled = false;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// On touch down a board piece takes precedence over the tray; otherwise a zoomable
				// board above minimum zoom starts panning, and here selectedPiece is null, so
				// startGrab records only the touch point.
				handled = pickPiece(x, y);
				if (trayOn && !handled)
					handled = tray.startDrag(x, y);

				if (!handled && zoomable && zoom2 > 0.77f)
				{
					longPressed = true;
					startGrab(selectedPiece, x, y);
				}

				break;
			case MotionEvent.ACTION_UP:
				if (trayOn && tray.isDragging())
					handled = tray.endDrag(x, y);
				if (!handled)
					handled = handleTap(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (trayOn && tray.isDragging())
					handled = tray.drag(x, y);

				if (!handled)
				{
					// A second pointer turns the move into a pinch, using the first pointer's
					// coordinates and the second pointer's.
					if (event.getPointerCount() == 2)
					{
						float x2 = event.getX(1);
						float y2 = event.getY(1);
						handled = handlePinch(x, y, x2, y2);
					}
					else
					{
						handled = handleDrag(x, y);
					}
				}
				break;
		}

		// The view is redrawn only when some step handled the event.
		if (handled)
		{
			postInvalidate();
		}

		return handled;
	}
	
	@Override public void release()
	{
		super.release();

		// The tray is released and cleared after the base release.
		if (tray != null)
		{
			tray.release();
			tray = null;
		}
	}

	/**
	 * Helper function that handles a dragging state.
	 */
	private boolean handleDrag(float x, float y)
	{
		pinching = false;
		
		if (selectedPiece != null)
		{
			selectedPiece.moveTo(x + grabOffsetX, y + grabOffsetY);
		}
		else if (longPressed) // scrolling
		{
			// The pan uses the rounded distance since the last move event, and the touch point
			// then advances, so each step adds only the new motion.
			float dx = Math.round(x - touchDownX);
			float dy = Math.round(y - touchDownY);
			
			panBy(dx, dy);
			
			touchDownX = x;
			touchDownY = y;
		}
		
		return true;
	}

	private boolean handlePinch(float x1, float y1, float x2, float y2)
	{
		// A second finger while a piece is held drops the selection and leaves the event
		// unhandled, so the piece stays where it was.
		if (selectedPiece != null)
		{
			selectedPiece = null;
			return false;
		}
		
		if (!zoomable)
			return false;
		
		float dist = Geometry.distance(x1, y1, x2, y2);

		// The first pinch event only records the baseline distance and zoom; later events zoom
		// from it.
		if (!pinching)
		{
			selectedPiece = null;
			pinching = true;
			
			longPressed = false;
			pinchStartDistance = dist;
			pinchStartZoom = zoom2;
		}
		else if (dist > 0)
		{
			// Zoom follows the distance ratio added to the starting zoom: from 1.0, doubling the
			// distance gives 2.0, clamped to 1.77, and halving it gives 0.5, clamped to 0.77.
			float zoom = pinchStartZoom + (((dist / pinchStartDistance) - 1));
			if (zoom > 1.77f)
				zoom = 1.77f;
			if (zoom < 0.77f)
				zoom = 0.77f;
			
			if (zoom != zoom2)
			{
				setZoom(zoom);
			}
		}

		return true;
	}

	/**
	 * Helper function that handles a tap state.
	 */
	private boolean handleTap(float x, float y)
	{
		longPressed = false;
		pinching = false;
		
		boolean handled = false;
		
		if (selectedPiece == null)
			return handled;
		
		boolean rotated = false;
		
		// A release over the tray parks the piece at layer 1 when the tray accepts it, and skips
		// rotation, snapping and move counting.
		if (trayOn && !tray.isOutside(x, y))
		{
			boolean inTray = tray.dropTile(selectedPiece, x, y);
			if (inTray)
			{
				selectedPiece.layer = 1;
				selectedPiece = null;
				return true;
			}
		}
		
		if (gameContext.rotation != 0)
		{
			long duration = System.currentTimeMillis() - touchDownTime;
			float moveX = Math.abs(x - touchDownX);
			float moveY = Math.abs(y - touchDownY);
	
			// A release within 150 ms that moved less than 16 px on each axis is a tap, which
			// turns the piece a quarter turn, cycling 0, 90, 180, 270 and back to 0.
			if (duration <= 150 && moveX < 16f && moveY < 16f)
			{
				int rot = selectedPiece.rotation + 90;
				if (rot > 270)
					rot = 0;
	
				SoundManager.playSound(5);
				selectedPiece.rotateTo(rot);
				shapeBuilder.renderWithChildren(selectedPiece, gameContext.style);
				
				rotated = true;
			}
		}

		PuzzlePiece collide = trySnap(selectedPiece, gameContext.snapDistance);

		// trySnap returns the same piece when it snaps; it goes under the loose pieces and becomes
		// placed, and the last placement hides the tray and shows the menu.
		if (collide != null)
		{
			board.sendToBack(selectedPiece);
			collide.layer = 2;
			
			if (isAllPlaced())
			{
				tray.setVisible(false);
	
				showMenu();
			}
			else
			{
				SoundManager.playSound(4);
			}

			postInvalidate();
		}

		// A rotating tap does not count as a move; every other release of a held piece does,
		// snapped or not.
		if (!rotated)
			incrementMoves();

		selectedPiece = null;
		handled = true;
		
		return handled;
	}

	/**
	 * Selects a piece for dragging at the specified point and elevates the piece
	 * so that it displays on top of any adjacent pieces.
	 */
	private boolean pickPiece(float x, float y)
	{
		// The hit test takes the current zoom into account.
		selectedPiece = board.findPieceAt(x, y, zoom2, true, 0);
		if (selectedPiece == null)
			return false;

		board.bringToFront(selectedPiece);

		startGrab(selectedPiece, x, y);

		return true;
	}

	/**
	 * Called with a null piece when panning starts, so only the touch point and time are recorded.
	 */
	private void startGrab(PuzzlePiece piece, float x, float y)
	{
		touchDownX = x;
		touchDownY = y;
		touchDownTime = System.currentTimeMillis();
	
		if (piece != null)
		{
			grabOffsetX = piece.centerX - touchDownX;
			grabOffsetY = piece.centerY - touchDownY;
		}
	}
	
	/**
	 * Moves an unrotated piece onto its place when it lies within the tolerance.
	 */
	private PuzzlePiece trySnap(PuzzlePiece p, int snapTolerance)
	{
		if (p.rotation != 0)
			return null;

		// The board origin on screen is the puzzle offset scaled by the zoom plus the pan; with an
		// origin x of 100, offsetX 40 and centreX 130, dx is 10, so a tolerance of 20 moves the
		// centre to 140.
		float x = (puzzleOffsetX * zoom2) + panX;
		float y = (puzzleOffsetY * zoom2) + panY;
		
		float dx = Math.abs(p.centerX - p.offsetX - x);
		float dy = Math.abs(p.centerY - p.offsetY - y);
		if (dx > snapTolerance || dy > snapTolerance)
			return null;
		
		p.moveTo(x + p.offsetX, y + p.offsetY);
		return p;
	}
	
	/**
	 * Determines whether all pieces have reached their end layer.
	 */
	private boolean isAllPlaced()
	{
		// Returns true for an empty piece list, as the loop finds no piece below layer 2.
		ArrayList<PuzzlePiece> pieces = board.pieces;
		
		int count = pieces.size();

		for (int i = 0; i < count; i++)
		{
			if (pieces.get(i).layer != 2)
				return false;
		}

		return true;
	}

	@Override public Bitmap getPuzzleBitmap()
	{
		Bitmap temp = BitmapUtils.createCompatibleBitmap(puzzleBitmap.getWidth(), puzzleBitmap.getHeight());
		final Canvas canvas = new Canvas(temp);

		PuzzlePiece p;

		// Each grid piece is drawn at its base position, so the image ignores where pieces
		// currently lie and any zoom or pan.
		for (int col = 0; col < board.columns; col++)
		{
			for (int row = 0; row < board.rows; row++)
			{
				p = board.grid[row][col];
				
				canvas.drawBitmap(p.mask, p.baseRect.left, p.baseRect.top, null);
			}
		}

		return temp;
	}
}
