/*
 * Renders and drives a jigsaw board: pieces are drawn from the board's list, dragged with one
 * finger, snapped and merged on release, and optionally parked in a tray. When the grid has more
 * than 9 columns or rows, the content grows to 1.3 times the view and can be pinch-zoomed between
 * 0.77 and 1.77 and panned, with a small overview frame showing where the viewport sits.
 * handleTouch routes events to selectPieceAt, dragPiece, pinchZoom or releasePiece, which share
 * selectedPiece, the touch and grab positions and the panning and pinching flags. createPieces and
 * setZoom read bounds, vpWidth, vpHeight and zoomRect, which updateBounds sets up in zoomable
 * mode.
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

public class BoardView extends PuzzleView
{
	/**
	 * Last touch position: the press point for tap detection, and the previous point while panning
	 * so each move pans by the delta.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Offset from the touch to the selected piece's center, added on every move so the piece keeps
	 * the spot the finger grabbed instead of jumping its center under the finger.
	 */
	private float grabX;
	private float grabY;
	
    private boolean zoomable;
    private boolean pinching = false;
    private boolean panning = false;
    
    /**
     * Position and size of the visible area inside the overview frame, scaled by vpScaleFactor.
     */
    private RectF viewportRect;		// viewport rect 
    private RectF zoomRect;			// overview frame rect
    /**
     * Maps content pixels to overview pixels: view width over content width, times 0.2 because the
     * overview is 20% of the view.
     */
    private float vpScaleFactor;
    private int vpWidth;
    private int vpHeight;

    private Paint viewportFrame;
    private Paint viewportZoomframe;
	
    private long downTime;
    private int contentWidth;
    private int contentHeight;
    /**
     * Most negative allowed viewport offset (view size minus content size); panBy clamps the
     * offset to the range from this to 0.
     */
    private int minX;
    private int minY;
    
    private float zoomOrgDist;
    private float zoomOrgRatio;
    private float zoomRatio;
    
    private boolean scattered;

	private boolean dragShadow;
	private boolean snapEnabled;
	private boolean lockedDrag;
    private boolean hintEnabled = false;
	
	private Bitmap boardBitmap;
	private Paint shadownPaint;
	private int shadowOffset;
	private long drawTime = 0;
	private long tapTime = 0;

	public BoardView(Context context, Handler handler) {
        super(context, handler);
        
        gameMode = 6;
        
        isAnimating = true;
        isDragging = true;
        
        isPaused = true;
        shadownPaint = new Paint();
        shadownPaint.setAntiAlias(false);
        shadownPaint.setColorFilter(get_shadow_color_filter());
        shadowOffset = DeviceInfo.dpToPx(6);
        
        viewportRect = new RectF();
        zoomRect = new RectF();
        viewportFrame = new Paint();
        viewportFrame.setColor(0x80ffffff);
        viewportFrame.setStrokeWidth(DeviceInfo.dpToPx(2));
        viewportFrame.setStyle(Paint.Style.STROKE);
        viewportFrame.setAntiAlias(false);
        viewportZoomframe = new Paint();
        viewportZoomframe.setColor(0x80FF0000);
        viewportZoomframe.setStrokeWidth(DeviceInfo.dpToPx(10));
        viewportZoomframe.setStyle(Paint.Style.STROKE);
        viewportZoomframe.setAntiAlias(false);
        
        // A tile dropped from the tray onto the board moves to the drop point, leaves the tray
        // layer, comes to the front and becomes the selected piece. startDrag then records the
        // drop point so the following moves and the release treat it as a normal drag.
        tray = new TileTray(board);
        set_tray_size_mode(settings.traySizeMode);
        tray.setDropListener(new TileTray.DropListener() {
			@Override
			public void onDrop(PuzzlePiece p, float x, float y) {
                p.moveTo(x, y);
                p.layer = 0;
                board.bringToFront(p);
                selectedPiece = p;
                startDrag(selectedPiece, x, y);				
			}
        });
	}
    
	@Override
	public boolean isComplete() {
		// Each call flips hint mode. When it is on, only edge pieces stay visible; when it is off,
		// every piece is shown again. The returned value is the new state.
		hintEnabled = ! hintEnabled;
		int s = board.pieces.size();
		for (int i = 0; i < s; i++) {
			PuzzlePiece p = board.pieces.get(i);
			p.visible = true;
			if (hintEnabled && board.isEdge(p) == false) {
				p.visible = false;
			}
		}
		tray.toggleSelected(hintEnabled);
		postInvalidate();
		return hintEnabled;
	}
	
	@Override
	public void onSolved(){
		// Reapplies the shadow, sorting and tray settings. The tray is rebuilt only when the tray
		// setting differs from the current mode.
		dragShadow = settings.enablePieceShadow;
		snapEnabled = settings.enablePieceSort;
		if (snapEnabled) board.sortByChildCount();
		if (scattered != settings.enablePiecesTray) {
			scattered = settings.enablePiecesTray;
			tray.reset();
			if (scattered) {
				int s = board.pieces.size();
				for (int i = 0; i < s; i++) {
					PuzzlePiece p = board.pieces.get(i);
					// Only single pieces go to the tray; merged groups stay on the board.
					if (p.hasChildren() == false) {
						p.layer = 1;
						tray.addTile(p, false);
					}
				}
				tray.setVisible(true);
				tray.toggleSelected(hintEnabled);
			} else {
				int s = board.pieces.size();
				for (int i = 0; i < s; i++) {
					PuzzlePiece p = board.pieces.get(i);
					// Leaving tray mode moves every tray piece onto the board, and startAnimation
					// then sorts the list and returns to zoom 1 at the top-left.
					if (p.layer == 1) p.layer = 0;
				}
				startAnimation();
			}
		}
		if (zoomable == false) {
			resetZoom();
		}
		postInvalidate();
	}

	private float viewportX;
    private float viewportY;
	private void resetZoom() {
        viewportX = 0;
        viewportY = 0;
		zoomRatio = 1f;
        setZoom(zoomRatio);
	}

    private void panBy(float x, float y) {
    	// Clamps the new offset to the range from minX to 0, then moves the pieces only by the
    	// part of the step that survived the clamp. Example: viewportX -900, minX -950, step -100
    	// gives posX -1000, clamped to -950, so the pieces move by -50.
    	float posX = viewportX + x;
    	float posY = viewportY + y;
        if (posX > 0) posX = 0;
        if (posX < minX) posX = minX;
        if (posY > 0) posY = 0;
        if (posY < minY) posY = minY;
        
        float ox = posX - viewportX;
        float oy = posY - viewportY;
        if (ox != 0 || oy != 0) {
        	viewportX += ox;
        	viewportY += oy;
            board.translateAll(ox, oy);
        }
        
        // Places the viewport marker in the overview. Example: viewportX -300, vpScaleFactor 0.1,
        // zoomRect.left 400 puts its left edge at 430.
        float oX = - viewportX * vpScaleFactor + zoomRect.left;
        float oY = - viewportY * vpScaleFactor + zoomRect.top;
        viewportRect.offsetTo(oX, oY);

        setOffset((int)(-viewportX), (int)(-viewportY));
    }
    
    private void setZoom(float ratio) {
    	// Example: bounds 1300 wide and ratio 1.5 give content 1950 wide.
    	int width = Math.round(bounds.right * ratio);
    	int height = Math.round(bounds.bottom * ratio);
        
        // keep the view at the same relative position in the resized content
    	float posX = viewportX;
    	float posY = viewportY;
        if (zoomable) {
	        if (contentWidth != viewWidth) {
	        	// Keeps the same fraction of the scrollable range. Example: view 1000, content
	        	// 1300, viewportX -150 (halfway); at content 1950 the new offset is -150 / 300 *
	        	// 950 = -475. The inequality check avoids dividing by zero when content equals the
	        	// view.
	        	posX = viewportX / (contentWidth - viewWidth) * (width - viewWidth);
	        }
	        if (contentHeight != viewHeight) {
	        	posY = viewportY / (contentHeight - viewHeight) * (height - viewHeight);
	        }
        }
        
        contentWidth = width;
        contentHeight = height;
        minX = viewWidth - contentWidth;
        minY = viewHeight - contentHeight;
        
        // The viewport marker shrinks as content grows. Example: view 1000, content 1950, vpWidth
        // 200 gives sx about 0.513 and a marker about 103 wide.
        float sx = (float)viewWidth/width;
        width = Math.round(vpWidth * sx);
        height = Math.round(vpHeight * sx);
        viewportRect.set(0, 0, width, height);
        vpScaleFactor = sx * 0.2f;
        
        // Pieces are scaled about the unpanned origin, so the pan is undone first and then
        // reapplied. At that point viewportX is 0, so the second panBy moves to an absolute
        // position, clamped against the new minX.
        panBy(-viewportX, -viewportY); // move to top-left
        board.setScale(ratio);

        panBy(posX, posY); // restore relative position

        applyZoom(ratio);
        zoomRatio = ratio;
    }

    @Override
    public void startAnimation(){
        board.sortByChildCount();
        if (zoomRatio != 1) setZoom(1f);
    	panBy(-viewportX, -viewportY); // move to top-left	
    	super.startAnimation();
    }

	@Override
	public void updateBounds() {
        super.updateBounds();
        
        // Zoom and pan are enabled only for grids above 9 in either direction; smaller boards keep
        // the bounds set by the superclass.
        zoomable = (gameContext.cols > 9 || gameContext.rows > 9);

        if (zoomable == false) return;

        int width = Math.round(viewWidth * 1.3f);
        int height = Math.round(viewHeight * 1.3f);
        bounds.set(0, 0, width, height);
        vpWidth = Math.round(viewWidth * 0.2f);
        vpHeight = Math.round(viewHeight * 0.2f);
        // Centers the overview frame horizontally at the top. Example: view 1000 by 600 gives
        // bounds 1300 by 780, a 200 by 120 frame and zx 400.
        float zx = (viewWidth - vpWidth)/2f;
        zoomRect.set(zx, 0, zx + vpWidth, vpHeight);
	}

	@Override
	public void measureSize(Point size){
        if (zoomable) {
            size.x = (int)(bounds.right * 0.95);
            size.y = (int)(bounds.bottom * 0.95);
        } else {
            super.measureSize(size);
        }
	}

	@Override
	public void createPieces(int width, int height) {
        // The passed size is ignored; pieces are laid out over the bounds, which are enlarged in
        // zoomable mode.
        super.createPieces(bounds.right, bounds.bottom);
        
        resetZoom();

    	lockedDrag = false;
    	snapEnabled = settings.enablePieceSort;
		dragShadow = settings.enablePieceShadow;
		scattered = settings.enablePiecesTray;

        if (restored) {
			board.sortByChildCount();
    	}
        
        if (scattered) {
			tray.reset();
			int s = board.pieces.size();
			for (int i = 0; i < s; i++) {
                PuzzlePiece p = board.pieces.get(i);
                p.visible = true;
                // A restored game puts back into the tray only the pieces saved on the tray layer;
                // a new game puts every piece in the tray.
                if (restored) {
					if (p.layer == 1) {
						tray.addTile(p, false);
					}
                } else {
                	p.layer = 1;
                	tray.addTile(p, false);
                }
			}
			tray.setVisible(true);
        } else {
        	if (restored) {
				int s = board.pieces.size();
				for (int i = 0; i < s; i++) {
					PuzzlePiece p = board.pieces.get(i);
					p.visible = true;
					p.layer = 0;
				}
			}
        }
    }
	
	@Override
	protected int tick(long currentTime){
		if (scattered) {
			// The tray's update result becomes the tick result; without a tray the tick reports 0.
			return tray.update(currentTime);
		}
		return 0;
	}

	@Override
	void drawContent(Canvas canvas) {
		// visibleCount includes tray pieces and off-screen pieces; only drawing skips them.
		if (board.pieces == null) return;
		int visibleCount = 0;
		int s = board.pieces.size();
        for (int i = 0; i < s; i++) {
            PuzzlePiece p = board.pieces.get(i);
            if (p.visible) {
	            visibleCount++;
	            // Tray pieces are drawn by the tray, and pieces fully outside the view are
	            // skipped.
	            if (p.layer == 1) continue;
	            if (p.left > viewWidth) continue;
	            if (p.top > viewHeight) continue;
	            if (p.right < 0) continue;
	            if (p.bottom < 0) continue;
	            // The selected piece is drawn last, after the tray, so a dragged piece stays on
	            // top of everything.
	            if (p == selectedPiece) continue;
	            drawPiece(canvas, p, false);
            }
        }
        
        if (scattered) {
        	tray.draw(canvas);
        }
        if (selectedPiece != null) {
        	drawPiece(canvas, selectedPiece, dragShadow);
        }
        
        // Once fewer than two pieces remain visible in hint mode, isComplete is called again,
        // which turns hints off and shows every piece again. The list is re-sorted and a message
        // is sent.
        if (this.hintEnabled && visibleCount < 2) {
        	this.isComplete();
        	board.sortByChildCount();
        	notifyMessage(3);
        }
        
        if (panning || pinching) {
	        canvas.drawRect(zoomRect, viewportFrame);
	        canvas.drawRect(viewportRect, viewportFrame);
        }
    }

    private void drawPiece(Canvas canvas, PuzzlePiece p, boolean shadow) {
    	int cc = p.getChildCount();
        // The shadow pass draws the same masks with the shadow color filter, shifted down and
        // right by shadowOffset. The shift is undone afterwards so the real piece lands at its own
        // frame.
        if (shadow) {
    		canvas.translate(shadowOffset, shadowOffset);
    		for (int i = 0; i < cc; i++) {
    			PuzzlePiece c = p.getChild(i);
				canvas.drawBitmap(c.mask, c.localRect, c.frame, shadownPaint);
    		}
    		canvas.drawBitmap(p.mask, p.localRect, p.frame, shadownPaint);
			canvas.translate(-shadowOffset, -shadowOffset);
        }
		// Children are drawn before the parent, so the parent's mask ends up on top.
		for (int i = 0; i < cc; i++) {
			PuzzlePiece c = p.getChild(i);
			canvas.drawBitmap(c.mask, c.localRect, c.frame, null);
		}
		canvas.drawBitmap(p.mask, p.localRect, p.frame, null);
	}

    @Override
    public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		if (super.handleTouch(event, action, x, y) == true) return true;
        
        boolean consumed = false;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	boolean picked = selectPieceAt(x, y);
        	consumed = picked;
        	// A press that misses every board piece may start a tray drag instead.
        	if (scattered && picked == false) {
        		consumed = tray.startDrag(x, y);
        	}
        	// Panning starts only above the minimum zoom of 0.77. selectedPiece is null here, so
        	// startDrag only records the press point and time.
        	if (consumed == false && zoomable && this.zoomRatio > 0.77f) {
        		panning = true;
        		startDrag(selectedPiece, x, y);
        	}
        	break;
        case MotionEvent.ACTION_UP:
        	if (scattered && tray.isDragging()) {
        		consumed = tray.endDrag(x, y);
        	}
        	if (consumed == false) {
    	        consumed = releasePiece(x, y);
        	}
            break;
        case MotionEvent.ACTION_MOVE:
        	if (scattered && tray.isDragging()) {
        		consumed = tray.drag(x, y);
        	}
        	if (consumed == false) {
            	if (event.getPointerCount() == 2) {
    	            // With two pointers the second pointer's coordinates come from the event; the
    	            // first comes from the x and y passed in.
    	            consumed = pinchZoom(x, y, event.getX(1), event.getY(1));
            	} else {
    	            consumed = dragPiece(x, y);
            	}
        	}
            break;
        }
        if (consumed) postInvalidate();
        return consumed;
	}
	
	private boolean selectPieceAt(float x, float y){
		selectedPiece = board.findPieceAt(x, y, zoomRatio, true, 0);
		if (selectedPiece == null) {
			return false;
		}
		board.bringToFront(selectedPiece);
		startDrag(selectedPiece, x, y);
		return true;
	}
	private boolean releasePiece(float x, float y){
		panning = false;
		pinching = false;
		if (selectedPiece == null) {
			return false;
		}
		// After the puzzle is solved the drag is locked: the release only clears the selection and
		// moves nothing.
		if (this.lockedDrag) {
			selectedPiece = null;
			return false;
		}
        // Releasing a single piece over the tray hands it back to the tray. If dropTile fails, the
        // piece goes through the normal snap path.
        if (scattered && selectedPiece.hasChildren() == false && tray.isOutside(x, y) == false) {
	        if (tray.dropTile(selectedPiece, x, y)) {
    	    	selectedPiece.layer = 1;
	    	    selectedPiece = null;
        	    return true;
        	}
        }
        
        boolean rotated = false;
		boolean rotationEnabled = (gameContext.rotation != 0);
        if (rotationEnabled) {
        	long t = System.currentTimeMillis() - downTime;
			float dx = Math.abs(x - touchX);
			float dy = Math.abs(y - touchY);
			// a short tap without movement rotates the piece
			if (t <= 200L && dx < 32f && dy < 32f) {
				int r = selectedPiece.rotation + 90;
				if (r > 270) r = 0;
				selectedPiece.rotateTo(r);
				shapeBuilder.renderWithChildren(selectedPiece, gameContext.style);
				SoundManager.playSound(5);
				rotated = true;
			}
        }
		
		PuzzlePiece matched = board.snapAndMerge(selectedPiece, gameContext.snapDistance);
		if (matched != null) {
	        // stopTimer is true when a single top-level piece remains. That final merge locks
	        // dragging, resets zoom, unrotates and centers the puzzle, hides the tray and shows
	        // the menu.
	        if (stopTimer()) {
	    		lockedDrag = true;
	        	this.resetZoom();
				if (selectedPiece.rotation != 0) {
					selectedPiece.rotateTo(0);
					shapeBuilder.renderWithChildren(selectedPiece, gameContext.style);
				}
				selectedPiece.moveCenterTo(puzzleOffsetX, puzzleOffsetY);
				tray.setVisible(false);
	        	this.showMenu();
	        } else {
	        	SoundManager.playSound(4);
	        }
			// With sorting, a joined piece moves to its place by child count in the top-level
			// list. With no match, a group moves there too.
			if (snapEnabled) {
				board.pieces.remove(matched);
				board.insertSorted(matched);
			}
		} else if (snapEnabled && selectedPiece.hasChildren()) {
			board.pieces.remove(selectedPiece);
			board.insertSorted(selectedPiece);
		}
		if (rotated == false) incrementMoves();
		selectedPiece = null;
		return true;
	}

	private boolean dragPiece(float x, float y){
		pinching = false;
		if (selectedPiece != null) {
	    	x += grabX;
	    	y += grabY;
	        selectedPiece.moveTo(x, y);
		} else if (panning) {
			float dx = x - touchX;
			float dy = y - touchY;			
	        // Deltas are rounded so the pieces and the integer offset passed to setOffset move by
	        // the same whole pixels.
	        dx = Math.round(dx);
	        dy = Math.round(dy);
	        panBy(dx, dy);
	        touchX = x;
	        touchY = y;
		}
		return true;
	}

	private boolean pinchZoom(float x1, float y1, float x2, float y2){
		// A second finger while a piece is held drops the selection and does not zoom on that
		// event.
		if (this.selectedPiece != null) {
			selectedPiece = null;
			return false;
		}
		if (zoomable == false) return false;
		float dist = Geometry.distance(x1, y1, x2, y2);
		// The first two-finger event only records the starting distance and ratio; later events
		// compute the zoom from them.
		if (pinching == false) {
			selectedPiece = null;
			pinching = true;
			panning = false;
			zoomOrgDist = dist;
			zoomOrgRatio = zoomRatio;
		} else {
			if (dist > 0) {
				// The ratio changes by the relative change in finger distance. Example: from ratio
				// 1, a doubled distance gives 2, clamped to 1.77; a halved distance gives 0.5,
				// clamped to 0.77.
				float ratio = zoomOrgRatio + (dist/zoomOrgDist - 1f);
				if (ratio > 1.77f) ratio = 1.77f;
				if (ratio < 0.77f) ratio = 0.77f;
				if (ratio != zoomRatio) {
					setZoom(ratio);
				}
			}
		}
		return true;
	}

	@Override
	public void release() {
		super.release();
		if (tray != null) {
			tray.release();
			tray = null;
		}
		if (boardBitmap != null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
	}

	private void startDrag(PuzzlePiece p, float x, float y){
		touchX = x;
		touchY = y;
		downTime = System.currentTimeMillis();
		if (p != null) {
			// Stored as center minus touch, so dragPiece adds it back to the touch point to get
			// the new center.
			grabX = p.centerX - x;
			grabY = p.centerY - y;
		}
	}
	
    // all pieces have been joined into one
    private boolean stopTimer(){
    	// True once every piece has merged into one top-level group.
    	return board.pieces.size() == 1;
    }
	
	@Override
	public Bitmap getPuzzleBitmap() {
        // Builds the finished picture: each grid piece's mask is drawn at its base-rect origin,
        // without rotation or current positions, onto a bitmap the size of puzzleBitmap.
        Bitmap bmp = BitmapUtils.createCompatibleBitmap(puzzleBitmap.getWidth(), puzzleBitmap.getHeight());
		Canvas canvas = new Canvas(bmp);
		for (int l = 0; l < board.rows; l++) {
			for (int c = 0; c < board.columns; c++) {
				PuzzlePiece p = board.grid[l][c];
				canvas.drawBitmap(p.mask, p.baseRect.left, p.baseRect.top, null);
			}
		}
		return bmp;
	}
}
