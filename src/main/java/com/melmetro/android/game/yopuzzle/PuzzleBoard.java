package com.melmetro.android.game.yopuzzle;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the pieces and the grid of pieces by current location. pieces holds only root pieces, in
 * drawing order, with the topmost last.
 */
public class PuzzleBoard {

	// all pieces
	public ArrayList<PuzzlePiece> pieces;
	
	// the pieces indexed by current row and column
	public PuzzlePiece[][] grid;

	// the number of rows and columns in the puzzle
	public int rows;
	public int columns;

	public void setSize(int rows, int cols) {
		// set size of this board
		this.columns = cols;
		this.rows = rows;
		// Replaces the grid with an empty one; it must be filled before any other grid method
		// runs.
		this.grid = new PuzzlePiece[this.rows][this.columns];
	}

	public void loadFromJson(JSONArray state, boolean jumbling) {
		int layer;
		boolean visible;
		int pr;
		int pc;

		// A copy of the grid by source location, taken before swapping, so that pieces[r][c] still
		// finds the original piece as the grid changes.
		PuzzlePiece[][] pieces = new PuzzlePiece[this.rows][this.columns];
		for (int i = 0; i < this.rows; i += 1) {
			for (int j = 0; j < this.columns; j += 1) {
				pieces[i][j] = this.grid[i][j];
			}
		}

		PuzzlePiece a;
		PuzzlePiece b;
		try {
			int count = state.length();
			for (int i = 0; i < count; i += 1) {
				JSONArray row = state.getJSONArray(i);
				int cells = row.length();
				for (int j = 0; j < cells; j += 1) {
					JSONObject item = row.getJSONObject(j);
					int r = item.getInt("r");
					int c = item.getInt("c");
					visible = item.getInt("v") > 0;
					// Each saved entry i, j names the source piece that should now sit at grid
					// cell i, j.
					a = this.grid[i][j];
					b = pieces[r][c];
					b.visible = visible;
					this.swapPieces(a, b, jumbling);
					// the layer may be missing
					try {
						layer = item.getInt("d");
						b.layer = layer;
					} catch (JSONException e) {
					}
					// the rotation may be missing
					try {
						b.rotateTo(item.getInt("ro"));
					} catch (JSONException e) {
					}
					// see if this piece is attached to another
					try {
						pr = item.getInt("pr");
						pc = item.getInt("pc");
						// A negative parent location is treated as having no parent.
						if (pr >= 0 && pc >= 0) {
							pieces[pr][pc].attach(b);
							// attached pieces are handled through their parent
							this.pieces.remove(b);
						}
					} catch (JSONException e) {
						// not present for unattached pieces
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Two pieces are adjacent if any member of one is a source-grid neighbour of any member of the
	 * other, one step in Manhattan distance.
	 */
	private boolean areAdjacent(PuzzlePiece a, PuzzlePiece b) {
		int countA;
		int countB;
		PuzzlePiece kidA;
		PuzzlePiece kidB;

		// quick adjacency test
		if (Math.abs(a.row - b.row) + Math.abs(a.column - b.column) == 1) {
			return true;
		}

		// test the children of B
		countB = b.getChildCount();
		for (int i = 0; i < countB; i += 1) {
			kidB = b.getChild(i);
			if (Math.abs(a.row - kidB.row) + Math.abs(a.column - kidB.column) == 1) {
				return true;
			}
		}

		// test A and its children
		countA = a.getChildCount();
		for (int i = 0; i < countA; i += 1) {
			kidA = a.getChild(i);
			if (Math.abs(b.row - kidA.row) + Math.abs(b.column - kidA.column) == 1) {
				return true;
			}
		}

		// test the children of both
		for (int i = 0; i < countA; i += 1) {
			for (int j = 0; j < countB; j += 1) {
				kidA = a.getChild(i);
				kidB = b.getChild(j);
				if (Math.abs(kidB.row - kidA.row) + Math.abs(kidB.column - kidA.column) == 1) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isSolved() {
		PuzzlePiece piece;

		for (int i = 0; i < this.rows; i += 1) {
			for (int j = 0; j < this.columns; j += 1) {
				piece = this.grid[i][j];
				// must be current and not moved
				if (piece.visible && (piece.row != i || piece.column != j)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Attaches the first matching root, searched topmost first, whose root origin lies within
	 * snapDistance of the target's on both axes. The origin is center minus offset. The merged
	 * group is moved to the top. Returns the target, or null if nothing merged.
	 */
	public PuzzlePiece snapAndMerge(PuzzlePiece target, int snapDistance) {
		PuzzlePiece best = null;
		PuzzlePiece other;
		float halo = snapDistance;
		float dx = 0.0f;
		float dy = 0.0f;
		int index = -1;

		if (!target.visible) {
			// not in play, can't snap or merge
			return best;
		}

		if (target.layer != 0) {
			// only layer 0 structures can be attached to other structures
			return best;
		}

		// find the closest matching piece
		for (int i = this.pieces.size() - 1; i >= 0; i -= 1) {
			other = this.pieces.get(i);
			if (!other.visible) {
				// not in play, can't be attached to
				continue;
			}

			if (other.layer != 0) {
				// only layer 0 structures can be attached to other structures
				continue;
			}

			if (target == other) {
				// can't attach to itself
				continue;
			}
			// pieces must have the same rotation to be matched
			if (target.rotation != other.rotation) {
				continue;
			}

			if (areAdjacent(target, other)) {
				dx = Math.abs((target.centerX - target.offsetX)
						- (other.centerX - other.offsetX));
				dy = Math.abs((target.centerY - target.offsetY)
						- (other.centerY - other.offsetY));
				if (dx <= halo && dy <= halo) {
					best = other;
					index = i;
					break;
				}
			}
		}

		if (best != null) {
			target.attach(best);
			// Removed by index first, because the target's own index may move after this.
			this.pieces.remove(index);
			this.pieces.remove(target);
			this.pieces.add(target);
			return target;
		}

		return null;
	}

	/**
	 * Swaps the screen centers and current grid cells of a and b; with swapLocations it also swaps
	 * their frame sizes. Both grid cells are written again at the end.
	 */
	public void swapPieces(PuzzlePiece a, PuzzlePiece b, boolean swapLocations) {
		if (a == b) {
			return;
		}

		if (swapLocations) {
			// swap frames
			RectF temp = new RectF(a.frame);
			a.setBoundsFrom(b.frame);
			b.setBoundsFrom(temp);
		}
		int x = a.currentRow;
		int y = a.currentColumn;
		float cx = a.centerX;
		float cy = a.centerY;
		// swap the location of b to a
		a.moveTo(b.centerX, b.centerY);
		// swap the current location of b to a (the current row and column)
		a.currentRow = b.currentRow;
		a.currentColumn = b.currentColumn;
		// and swap the current location of a to b
		b.currentRow = x;
		b.currentColumn = y;
		// and swap the location of a to b
		b.moveTo(cx, cy);
		// now update the grid
		this.grid[a.currentRow][a.currentColumn] = a;
		this.grid[b.currentRow][b.currentColumn] = b;
	}

	/**
	 * A side becomes an edge when the grid neighbour is not the piece's true source neighbour.
	 * Sides with no neighbour are left as they were.
	 */
	public void updateNeighbourFlags() {
		PuzzlePiece piece, left, right, above, below;

		for (int i = 0; i < this.rows; i += 1) {
			for (int j = 0; j < this.columns; j += 1) {
				piece = this.grid[i][j];
				if (piece == null) {
					continue;
				}

				if (!piece.visible) {
					continue;
				}

				right = j < this.columns - 1 ? this.grid[i][j + 1] : null;
				left = j > 0 ? this.grid[i][j - 1] : null;
				below = i < this.rows - 1 ? this.grid[i + 1][j] : null;
				above = i > 0 ? this.grid[i - 1][j] : null;

				// update neighbour opposite flags
				if (left != null) {
					if (left.row == piece.row && left.column == piece.column - 1) {
						left.edgeRight = false;
						piece.edgeLeft = false;
					} else {
						left.edgeRight = true;
						piece.edgeLeft = true;
					}
				}
				if (right != null) {
					if (right.row == piece.row && right.column == piece.column + 1) {
						right.edgeLeft = false;
						piece.edgeRight = false;
					} else {
						right.edgeLeft = true;
						piece.edgeRight = true;
					}
				}
				if (above != null) {
					if (above.column == piece.column && above.row == piece.row - 1) {
						above.edgeBottom = false;
						piece.edgeTop = false;
					} else {
						above.edgeBottom = true;
						piece.edgeTop = true;
					}
				}
				if (below != null) {
					if (below.column == piece.column && below.row == piece.row + 1) {
						below.edgeTop = false;
						piece.edgeBottom = false;
					} else {
						below.edgeTop = true;
						piece.edgeBottom = true;
					}
				}
			}
		}
	}

	public PuzzlePiece pickPiece(float x, float y) {
		return this.findPieceAt(x, y, 1.0f, false, -1);
	}

	public PuzzlePiece pickVisiblePiece(float x, float y) {
		return this.findPieceAt(x, y, 1.0f, true, -1);
	}

	/**
	 * Returns the root of the topmost group hit, testing the root first and then its children. A
	 * layer of -1 matches every layer.
	 */
	public PuzzlePiece findPieceAt(float x, float y, float scale,
			boolean visibleOnly, int layer) {
		PuzzlePiece piece;
		PuzzlePiece kid;

		for (int i = this.pieces.size() - 1; i >= 0; i -= 1) {
			piece = this.pieces.get(i);
			if (visibleOnly && !piece.visible) {
				// not in play, can't be selected
				continue;
			}
			if (layer != -1 && piece.layer != layer) {
				// wrong layer to select
				continue;
			}
			if (this.hitTest(piece, x, y, scale)) {
				return piece;
			}

			// check all the children
			for (int j = piece.getChildCount() - 1; j >= 0; j -= 1) {
				kid = piece.getChild(j);
				if (this.hitTest(kid, x, y, scale)) {
					return piece;
				}
			}
		}

		return null;
	}

	/**
	 * A hit needs a pixel that is not zero in the mask. A missing mask or an out-of-range pixel
	 * throws, and the exception is treated as a miss.
	 */
	private boolean hitTest(PuzzlePiece piece, float x, float y, float scale) {
		int pixel = 0;
		float px;
		float py;
		if (piece.frame.contains(x, y)) {
			try {
				px = x - piece.frame.left;
				py = y - piece.frame.top;
				if (scale != 1.0f) {
					// compensate for scaling
					px /= scale;
					py /= scale;
				}
				pixel = piece.mask.getPixel((int) px, (int) py);
			} catch (Exception e) {
			}
			if (pixel != 0) {
				return true;
			}
		}
		return false;
	}

	public void bringToFront(PuzzlePiece piece) {
		this.pieces.remove(piece);
		this.pieces.add(piece);
	}

	public void sendToBack(PuzzlePiece piece) {
		this.pieces.remove(piece);
		this.pieces.add(0, piece);
	}

	public void setScale(float s) {
		// set global scale applied to all pieces on this board
		PuzzlePiece piece;
		float factor = 0.0f;
		float px;
		float py;
		int count = this.pieces.size();
		if (count > 0) {
			// Takes the first piece's scale as the current scale and assumes every piece shares
			// it. Centers are scaled about the origin.
			factor = s / this.pieces.get(0).scale;
		}
		for (int i = 0; i < count; i += 1) {
			piece = this.pieces.get(i);
			if (piece.scale != s) {
				px = piece.centerX * factor;
				py = piece.centerY * factor;
				piece.setScale(s);
				piece.moveTo(px, py);
			}
		}
	}

	public void translateAll(float dx, float dy) {
		// move all pieces dx, dy pixels
		PuzzlePiece piece;
		int count = this.pieces.size();
		for (int i = 0; i < count; i += 1) {
			piece = this.pieces.get(i);
			if (piece.layer != 1) {
				// layer 1 pieces stay in place
				piece.translate(dx, dy);
			}
		}
	}

	/**
	 * Every grid cell must be filled, or a null piece throws here. Only grid pieces are freed, and
	 * the board cannot be used afterwards.
	 */
	public void recycle() {
		PuzzlePiece piece;
		for (int i = 0; i < this.rows; i += 1) {
			for (int j = 0; j < this.columns; j += 1) {
				piece = this.grid[i][j];
				this.grid[i][j] = null;
				if (piece.mask != null) {
					piece.mask.recycle();
					piece.mask = null;
				}
				if (piece.preview != null) {
					piece.preview.recycle();
					piece.preview = null;
				}
			}
		}
		this.grid = null;

		if (this.pieces != null) {
			this.pieces.clear();
			this.pieces = null;
		}

		System.gc();
	}

	/**
	 * Puts the piece before the first piece with fewer children, keeping the descending order and
	 * placing it after any ties.
	 */
	public void insertSorted(PuzzlePiece piece) {
		int count = piece.getChildCount();
		boolean added = false;
		int otherCount;
		PuzzlePiece other;
		for (int i = 0, c = this.pieces.size(); i < c; i += 1) {
			other = this.pieces.get(i);
			otherCount = other.getChildCount();
			if (count > otherCount) {
				this.pieces.add(i, piece);
				added = true;
				break;
			}
		}
		if (!added) {
			this.pieces.add(piece);
		}
	}

	public void sortByChildCount() {
		// sort the pieces in descending order by child count
		Collections.sort(this.pieces, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return compareChildCounts((PuzzlePiece) a, (PuzzlePiece) b);
			}

			public int compareChildCounts(PuzzlePiece a, PuzzlePiece b) {
				int countA = a.getChildCount();
				int countB = b.getChildCount();
				if (countA < countB) {
					return 1;
				} else if (countA > countB) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * True for any border piece, the four corners among them.
	 */
	public boolean isEdge(PuzzlePiece piece) {
		if (piece.row == 0 || piece.column == 0) {
			return true;
		}
		if (piece.row == this.rows - 1 || piece.column == this.columns - 1) {
			return true;
		}
		return false;
	}

}
