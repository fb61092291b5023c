package com.melmetro.android.game.yopuzzle.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.PuzzleBoard;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;

import java.util.ArrayList;
import java.util.Random;

/**
 * The tray for not-yet-placed tiles. It also manages selection of corner pieces.
 */
public class TileTray {
	
	public static interface DropListener {
		void onDrop(PuzzlePiece piece, float x, float y);
	}

	/** The information for the tiles being displayed. */
	private final PuzzleBoard layout;
	
	private DropListener dropListener;
	
	/** The temp buffer to which the tiles are laid out. It will be composed to the screen as a whole. */
	private Bitmap buffer;
	private Canvas bufferCanvas;
	
	private boolean dirty = false;
	
	private int viewHeight;
	private int viewWidth;
	
	/** The gap around each tile. */
	private int gap;

	private Paint selectPaint = new Paint();
	private Paint indicatorPaint = new Paint();

	/** Set to true if the tray is in horizontal mode */
	private boolean horizontal = true;
	
	private int originX;
	private int originY;
	
	private int endX;
	private int endY;
	
	/** The width of the entire content. */
	private int contentLength;
	
	/** The height of the entire content. */
	private int contentHeight;
	
	/** The size of the tile in the current orientation. */
	private int tileSize;

	private float density;
	
	/** The horizontal size of the scroll indicator. */
	private int indicatorLength;
	/** The vertical size of the scroll indicator. */
	private int indicatorThickness;
	
	/** Scaling factor from contents to indicator. */
	private float scale;
	
	/** The items that are currently selected. */
	private ArrayList<PuzzlePiece> selected = new ArrayList<PuzzlePiece>();
	
	/** All the tiles, with corner tiles unselected. */
	private ArrayList<PuzzlePiece> tiles = new ArrayList<PuzzlePiece>();
	
	/** The current list we are showing (selected or tiles). */
	private ArrayList<PuzzlePiece> current = tiles;
	
	/** The scroll offset. */
	private int scrollOffset;
	
	/** The rect we use to do drawing in render call. */
	private Rect rect = new Rect();
	
	/** Whether the view is in-dragging state */
	private boolean dragging = false;
	
	/** The starting position of the dragging track. */
	private float dragStartX;
	private float dragStartY;
	
	private long dragStartTime;

	private float velocityX;
	private float velocityY;
	
	/** Whether the view is visible */
	private boolean visible = true;
	
	private Random random = new Random();
	
	private PuzzlePiece draggedTile;

	/**
	 * The tray holds two lists: tiles, and selected for corner pieces; current points at whichever
	 * is shown.
	 */
	public TileTray(PuzzleBoard layout) {
		this.layout = layout;
	}

	/**
	 * Set up the position and size of the tray, the gap and the buffer.
	 */
	public void setup(int x, int y, int w, int h, float density) {
		originX = x;
		endX = x + w;
		originY = y;
		endY = y + h;
		viewWidth = w;
		viewHeight = h;
		this.density = density;
		// A gap of 3 dp on each side, so adjacent tiles are 6 dp apart.
		gap = (int)(3 * this.density);
		if (buffer != null) {
			buffer.recycle();
			buffer = null;
		}
		// The buffer is sized to the tray and rebuilt on every setup, so a resize needs a new
		// setup call.
		buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		
		// A wider-than-tall tray scrolls along x; otherwise along y.
		horizontal = w > h;
		
		float thickness = 1 * this.density;
		selectPaint.setStrokeWidth(thickness);
		selectPaint.setColor(0xC0FFFFFF);
		selectPaint.setStyle(Paint.Style.STROKE);
		
		indicatorPaint.setColor(0x80FFFFFF);
		indicatorPaint.setStyle(Paint.Style.FILL);
		
		dirty = true;
	}
	
	public void reset() {
		tiles.clear();
		selected.clear();
		current = tiles;
		scrollOffset = 0;
		indicatorLength = 0;
		indicatorThickness = 0;
		dirty = true;
	}
	
	public void release() {
		// Clears only the list being shown; the other list keeps its pieces.
		current.clear();
		if (buffer != null) {
			buffer.recycle();
		}
		buffer = null;
	}
	
	/**
	 * Set the listener on drop to the given target.
	 */
	public void setDropListener(DropListener l) {
		dropListener = l;
	}
	
	/** Add a tile to this tray. */
	public void addTile(PuzzlePiece piece, boolean render) {
		int s = current.size();
		// New tiles go in at a random position to shuffle the tray; the first tile goes at 0.
		int pos = s > 0 ? random.nextInt(s) : 0;
		current.add(pos, piece);
		if (render) {
			markDirty();
		}
	}
	
	/** Set the visibility of the tray. */
	public void setVisible(boolean value) {
		visible = value;
		markDirty();
	}
	
	/** Set the corner selection action. */
	public void toggleSelected(boolean selecting) {
		if (selecting) {
			selected.clear();
			// find all corner ones
			int n = current.size();
			for (int i=0; i<n; i++) {
				PuzzlePiece t = current.get(i);
				if (layout.isEdge(t)) {
					selected.add(t);
				}
			}
			// remove those selected from the reserve list
			n = selected.size();
			for (int i=0; i<n; i++) {
				PuzzlePiece t = selected.get(i);
				// Corner pieces are moved out of tiles while shown in selected, and appended back
				// on deselect, so each piece is in one list at a time.
				tiles.remove(t);
			}
			setCurrent(selected);
		} else {
			int s = selected.size();
			for (int i=0; i<s; i++) {
				PuzzlePiece t = selected.get(i);
				tiles.add(t);
			}
			setCurrent(tiles);
		}
	}
	
	public boolean dropTile(PuzzlePiece tile, float x, float y) {
		// in which index this tile is dropped
		int idx = -1;
		// tileAt stores the hit index in currentRow, which is read back as the insertion index.
		PuzzlePiece t = tileAt(scrollOffset, x, y);
		if (t != null) {
			idx = t.currentRow;
			boolean left = hitTest(idx, x, y);
			// drop to after this tile
			if (! left) {
				// A drop on the second half of a tile inserts after it; on the first half, before
				// it.
				idx++;
			}
		}
		// A drop on no tile appends to the end.
		if (idx == -1) {
			current.add(tile);
		} else {
			current.add(idx, tile);
		}
		layoutTiles();
		dirty = true;
		return true;
	}
	
	/**
	 * Render this tray onto the given canvas. 
	 */
	public void draw(Canvas canvas) {
		if (! visible) {
			 return;
		}
		if (dirty) {
			renderTiles(scrollOffset);
			dirty = false;
		}
		canvas.drawBitmap(buffer, originX, originY, null);
	}
	
	/**
	 * Update the rubber band effect if nothing is dragged.
	 */
	public int update(long elapsed) {
		// Rubber band: once released, an overscroll past either end slides back at 300 px per
		// second.
		if (! dragging) {
			// top left edge
			if (scrollOffset > 0) {
				int offset = scrollOffset;
				offset -= elapsed / 1000.0 * 300.0; 
				scrollOffset = offset;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				dirty = true;
				return 1;
			}
			// right or bottom edge
			else {
				int min;
				if (horizontal) {
					// The most negative valid offset; contentLength 1000 in a 600 wide view gives
					// -400.
					min = -(contentLength - viewWidth);
				} else {
					min = -(contentHeight - viewHeight);
				}
				// When content is shorter than the view, min is positive and any negative offset
				// springs back to 0.
				if (scrollOffset < 0 && scrollOffset < min) {
					int offset = scrollOffset;
					offset += elapsed / 1000.0 * 300.0; 
					scrollOffset = offset;
					if (scrollOffset > 0) {
						scrollOffset = 0;
					}
					dirty = true;
					return 1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * @see #dragging
	 */
	public boolean isDragging() {
		return dragging;
	}

	/**
	 * Start a dragging behavior with the given coordinates.
	 * 
	 * @return true if the dragging starts, false otherwise
	 */
	public boolean startDrag(float x, float y) {
		if (isOutside(x, y)) {
			return false;
		}
		// A drag only starts on a tile; touches on empty tray space are ignored.
		draggedTile = tileAt(scrollOffset, x, y);
		if (draggedTile == null) {
			// no tile on the current location, abandon the dragging
			return false;
		}
		dragging = true;
		dragStartX = x;
		dragStartY = y;
        dragStartTime = System.currentTimeMillis();	
        return true;
	}
	
	public boolean endDrag(float x, float y) {
		if (! dragging) {
			return false;
		}
		if (isOutside(x, y)) {
			// A release outside the tray ends the drag too; drag has normally already handed the
			// tile off by then.
			dragging = false;
			draggedTile = null;
			return false;
		}
	    long elapsed = System.currentTimeMillis() - dragStartTime; 
	    // Velocity is pixels per millisecond; elapsed can be 0 for an instant tap, giving infinity
	    // or NaN in float.
	    velocityX = (x - dragStartX) / elapsed;
	    velocityY = (y - dragStartY) / elapsed;
	    dragging = false;
	    draggedTile = null;
	    return true;
	}
	
	/**
	 * Handle the drag move.
	 */
	public boolean drag(float x, float y) {
		if (! dragging) {
			return false;
		}
		// if the tile is dragged outside the tray, hand it to the drop
		// listener and remove it from the tray
		if (draggedTile != null && isOutside(x, y)) {
			if (dropListener != null) {
				dropListener.onDrop(draggedTile, x, y);
			}
			removeTile(draggedTile);
			dragging = false;
			draggedTile = null;
		} else {
			// simply move around the tray
			int v;
			// lower bound of the scroll offset
			int min = -100;
			// upper bound of the scroll offset
			int max = 100;
			if (horizontal) {
				v = scrollOffset + (int)(x - dragStartX);
				if (contentLength > viewWidth) {
					min = -(contentLength-viewWidth) - 100;
				}
			} else {
				v = scrollOffset + (int)(y - dragStartY);
				if (contentHeight > viewHeight) {
					min = -(contentHeight - viewHeight) - 100;
				}
			}
		    if (v > max) {
		    	v = max;
		    }
		    if (v < min) {
		    	v = min;
		    }
		    scrollOffset = v;
			// The start point is reset each move so offsets are applied incrementally.
			dragStartX = x;
			dragStartY = y; 
			dirty = true;		
		}
		return true;
	}
	
	public boolean isOutside(float x, float y) {
		return x < originX || y < originY || x > endX || y > endY;
	}

	/**
	 * Test if the given position hits the first half of the tile at the given index.
	 * 
	 * @return true if the position hits it, false otherwise
	 */
	public boolean hitTest(int row, float x, float y) {
		// Converts to tray-local coordinates; slots start at the scroll offset, as in tileAt.
		float xx = x - originX;
		float yy = y - originY;
		int left, right;
		int g2 = gap * 2;
		int s = tileSize + g2;
		if (horizontal) {
			left = scrollOffset + row*s;
			// The first half of a slot; with tileSize 50, gap 3 and no scroll, slot 2 spans 112
			// to 140.
			right = scrollOffset + (s/2) + row*s;
			if (xx > left && xx < right) {
				if (yy > 0 && yy < viewHeight) {
					return true;
				}
			}
		} else {
			left = scrollOffset + row*s;
			right = scrollOffset + (s/2) + row*s;
			if (xx > 0 && xx < viewWidth) {
				if (yy > left && yy < right) {
					return true;
				}
			}			
		}
		return false;
	}
	
	public void markDirty() {
		layoutTiles();
		dirty = true;
	}

	/**
	 * Set the current drawing list.
	 */
	private void setCurrent(ArrayList<PuzzlePiece> list) {
		current = list;
		scrollOffset = 0;
		markDirty();
	}
	
	/**
	 * Remove a tile from the current list.
	 */
	private void removeTile(PuzzlePiece tile) {
		current.remove(tile);
		markDirty();
	}
	
	/**
	 * Compute which tile is at the given location when scroll is aware.
	 */
	private PuzzlePiece tileAt(int scroll, float x, float y) {
		int s = current.size();
		// one item length, including the gap
		int tileLength = tileSize + gap * 2;
		float xx = x - originX;
		float yy = y - originY;
		int tileStart = scroll;
		if (horizontal) {
			for (int i=0; i<s; i++) {
				int tileEnd = tileStart + tileLength;
				// skip tiles scrolled off before the start
				if (tileEnd >= 0) {
					// stop at tiles past the end of the view
					if (tileStart > viewWidth) {
						break;
					}
					if (xx > tileStart && xx < tileEnd) {
						if (yy > 0 && yy < viewHeight) {
							PuzzlePiece tile = current.get(i);
							tile.currentRow = i;
							return tile;
						}
					}
				}
				tileStart = tileEnd;
			}
		} else {
			for (int i=0; i<s; i++) {
				int tileEnd = tileStart + tileLength;
				// skip tiles scrolled off before the start
				if (tileEnd >= 0) {
					// stop at tiles past the end of the view
					if (tileStart > viewHeight) {
						break;
					}
					if (xx > 0 && xx < viewWidth) {
						if (yy > tileStart && yy < tileEnd) {
							PuzzlePiece tile = current.get(i);
							tile.currentRow = i;
							return tile;
						}
					}
				}
				tileStart = tileEnd;
			}
		}
		// the pointer is on no tiles
		return null;
	}
	
	/**
	 * Compute the tile size, the content size and the scroll indicator size
	 * for the current list.
	 */
	private void layoutTiles() {
		indicatorLength = 0;
		indicatorThickness = 0;

		int g2 = gap * 2;
		int count = current.size();
		if (horizontal) {	
			// the actual size of the tile	
			this.tileSize = viewHeight - (g2);
		
			this.contentLength = tileSize * count + count * g2;
			this.contentHeight = viewHeight;
			if (contentLength > viewWidth) {
				// the tray is too large, we need to calculate a scaling factor
				scale = viewWidth / (float)contentLength;
				indicatorLength = (int)(scale * viewWidth);
				indicatorThickness = (int)(3 * density);
			}		
		} else {
			// the actual size of the tile	
			this.tileSize = viewWidth - (g2);		

			this.contentLength = viewWidth;
			this.contentHeight = tileSize * count + count * g2;
			if (contentHeight > viewHeight) {
				// the tray is too large, we need to calculate a scaling factor
				scale = viewHeight / (float)contentHeight;
				indicatorLength = (int)(3 * density);
				indicatorThickness = (int)(scale * viewHeight);
			}							
		}
	}

	/**
	 * Draw all tiles at the given scroll offset to the internal buffer.
	 */
	private void renderTiles(int scroll) {
		// Half-transparent black background, redrawn in full on every dirty render.
		buffer.eraseColor(0x80000000);
		int n = current.size();
		if (horizontal) {
			// the top and bottom of all tiles
			int top = gap;
			int bottom = top + tileSize; 
			int tileStart = scroll;
			int tileLength = gap + tileSize + gap; 
			for (int i=0; i<n; i++) {
				int left = tileStart + gap;
				int right = left + tileSize;
				tileStart += tileLength;
				// skip tiles scrolled off before the start
				if (right >= 0) {
					// stop at tiles past the end of the view
					if (left > viewWidth) {
						break;
					}
					PuzzlePiece tile = current.get(i);
					rect.set(left, top, right, bottom);
					bufferCanvas.drawBitmap(tile.mask, tile.localRect, rect, null);
					if (tile == draggedTile) {
						bufferCanvas.drawRect(rect, selectPaint);
					}
				}
			}

			if (indicatorLength > 0) {
				// Negative scroll moves content left, so the indicator moves right by the same
				// scaled amount.
				float start = -scroll * scale;
				float end = start + indicatorLength;
				bufferCanvas.drawRect(start, 0, end, indicatorThickness, indicatorPaint);
			}
		} else {
			// the left and right of all tiles
			int top = gap;
			int bottom = top + tileSize; 
			int tileStart = scroll;
			int tileLength = gap + tileSize + gap; 
			for (int i=0; i<n; i++) {
				int left = tileStart + gap;
				int right = left + tileSize;
				tileStart += tileLength;
				// skip tiles scrolled off before the start
				if (right >= 0) {
					// stop at tiles past the end of the view
					if (left > viewHeight) {
						break;
					}
					PuzzlePiece tile = current.get(i);
					// Vertical mode reuses the horizontal maths with axes swapped, so left and
					// right here are y values.
					rect.set(top, left, bottom, right);
					bufferCanvas.drawBitmap(tile.mask, tile.localRect, rect, null);
					if (tile == draggedTile) {
						bufferCanvas.drawRect(rect, selectPaint);
					}
				}
			}
			
			if (indicatorThickness > 0) {
				float start = -scroll * scale;
				float end = start + indicatorThickness;
				// The vertical bar hugs the right edge, indicatorLength wide.
				bufferCanvas.drawRect(viewWidth-indicatorLength, start, viewWidth, end, indicatorPaint);
			}
		}
		// draw a border around it
		bufferCanvas.drawRect(0, 0, viewWidth, viewHeight, selectPaint);
	}
}
