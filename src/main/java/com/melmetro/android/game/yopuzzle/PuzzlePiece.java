/*
 * A puzzle piece that can also be the root of a group of attached pieces. attach() moves another
 * piece, and any children it has, into this piece's child list, then recomputes the group size
 * from the base rects and places the children again. moveTo() sets the root's centre and puts each
 * child at the root centre, minus the root offset, plus the child's offset, so the group keeps its
 * layout. Rotation and scale go through applyTransform(), which refreshes the half sizes and
 * offsets that moveTo() then reads. toJson() writes the source cell, visibility, rotation, layer
 * and parent cell.
 */
package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzlePiece {

    /**
     * Set by addChild; toJson writes the parent's source row and column as "pr" and "pc".
     */
    public PuzzlePiece parent;
    /**
     * Stays null until attach; attach moves the incoming piece's own children here, so a group
     * stays one level deep.
     */
    public ArrayList<PuzzlePiece> children = null;

    // source (drawable) location
    public int row;
    public int column;

    // current location
    public int currentRow;
    public int currentColumn;

    /**
     * The current cell starts equal to the source cell, so a new piece counts as in place.
     */
    public PuzzlePiece(int r, int c) {
        this.row = r;
        this.column = c;
        this.currentRow = r;
        this.currentColumn = c;
    }

    // the current rotation of this piece in degrees
    public int rotation = 0;

    // the current scale of this piece
    public float scale = 1.0f;

    // piece bitmap
    public Bitmap mask;
    public Bitmap preview;

    /**
     * Bounds of the whole group. moveTo widens left and top to take in the children, and right and
     * bottom are always left plus width and top plus height.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    public float centerX;
    public float centerY;

    /**
     * The base-rect centre, rotated and scaled by applyTransform. Example: root offset (50,50),
     * child offset (150,50), root moved to (300,200) puts the child at 300-50+150=400 and
     * 200-50+50=200.
     */
    public float offsetX;
    public float offsetY;

    // layer of the piece; only layer 0 pieces can be merged
    public int layer;

    // width and height of the piece together with its children, in pixels
    public int width;
    public int height;

    /**
     * Half the scaled frame size, set by applyTransform or setBounds; moveTo uses these to get
     * left and top from the centre.
     */
    public float halfWidth;
    public float halfHeight;

    // unscaled size of the rotated piece
    public Rect localRect = new Rect();
    /**
     * Must be set before updateBounds, applyTransform, attach or rotateTo, because they read it
     * without a null check.
     */
    public Rect baseRect;
    /**
     * Screen rectangle of this single piece; applyTransform sizes it from its current left and
     * top, and moveTo and translate shift it.
     */
    public RectF frame = new RectF();

    public int spareIndex;
    public int spareCount;

    // used for piece edges
    public boolean edgeTop;
    public boolean edgeBottom;
    public boolean edgeLeft;
    public boolean edgeRight;

    public Jitter jitterTop;
    public Jitter jitterLeft;
    public Jitter jitterRight;
    public Jitter jitterBottom;

    public boolean visible = true;

    /**
     * Returns null if a put throws; "pr" and "pc" appear only for attached pieces.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("r", this.row);
            o.put("c", this.column);
            o.put("v", this.visible ? 1 : 0);
            o.put("ro", this.rotation);
            o.put("d", this.layer);
            if (this.parent != null) {
                o.put("pr", this.parent.row);
                o.put("pc", this.parent.column);
            }
            return o;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the union of the own and children's base rects, scales it and floors it plus one.
     * Example: a union 99 wide at scale 0.5 gives floor(49.5)+1=50. Width and height swap at 90 or
     * 270 degrees.
     */
    private void updateBounds() {
        float l = this.baseRect.left;
        float t = this.baseRect.top;
        float r = this.baseRect.right;
        float b = this.baseRect.bottom;
        if (this.children != null) {
            Rect rect;
            int count = this.children.size();
            for (int i = 0; i < count; i += 1) {
                rect = this.children.get(i).baseRect;
                if (rect.left < l) {
                    l = rect.left;
                }
                if (rect.top < t) {
                    t = rect.top;
                }
                if (rect.right > r) {
                    r = rect.right;
                }
                if (rect.bottom > b) {
                    b = rect.bottom;
                }
            }
        }
        int w = (int) Math.floor((r - l) * this.scale) + 1;
        int h = (int) Math.floor((b - t) * this.scale) + 1;
        if (this.rotation == 0 || this.rotation == 180) {
            this.width = w;
            this.height = h;
        } else {
            this.width = h;
            this.height = w;
        }
    }

    /**
     * Grandchildren are added before the piece itself; the final moveTo places every child around
     * the unchanged root centre with the new sizes.
     */
    public void attach(PuzzlePiece piece) {
        if (this.children == null) {
            this.children = new ArrayList<PuzzlePiece>();
        }
        if (piece.children != null) {
            // if the new child has children, move them first
            int count = piece.children.size();
            for (int i = 0; i < count; i += 1) {
                this.addChild(piece.children.get(i));
            }
            // Dropping the list leaves each moved piece in only one child list.
            piece.children.clear();
            piece.children = null;
        }
        this.addChild(piece);
        this.updateBounds();
        this.moveTo(this.centerX, this.centerY);
    }

    /**
     * For a group, rotates the root centre about the group centre by the change in angle, with
     * 0.01745329 converting degrees to radians. Example: turning 90 degrees with the root at
     * (cx+10, cy) gives (cx, cy+10).
     */
    public void rotateTo(int degrees) {
        // rotate us and our children to match rotation
        int count = 0;
        if (this.children != null) {
            count = this.children.size();
        }
        if (count > 0) {
            // center of the group
            float cx = this.left + (this.width * 0.5f);
            float cy = this.top + (this.height * 0.5f);
            // first rotate the root center
            double angle = 0.01745329 * (degrees - this.rotation);
            Double cosAngle = Math.cos(angle);
            Double sinAngle = Math.sin(angle);
            float px = (float) (cx + (this.centerX - cx) * cosAngle - (this.centerY - cy) * sinAngle);
            float py = (float) (cy + (this.centerY - cy) * cosAngle + (this.centerX - cx) * sinAngle);
            // now rotate the pieces
            this.applyRotation(degrees);
            // Each child turns by its own stored rotation to the same target; updateBounds then
            // rebuilds the group size before the move.
            for (int i = count - 1; i >= 0; i -= 1) {
                this.children.get(i).applyRotation(degrees);
            }
            this.updateBounds();
            this.moveTo(px, py);
        } else {
            // just rotate
            this.applyRotation(degrees);
            this.updateBounds();
            this.moveTo(this.centerX, this.centerY);
        }
    }

    /**
     * Does nothing without a mask or when already at that angle, and keeps the current scale.
     */
    private void applyRotation(int degrees) {
        if (this.mask == null) {
            return;
        }

        if (this.rotation == degrees) {
            return;
        }

        this.applyTransform(this.scale, degrees);
    }

    /**
     * Offsets are set only for 0, 90, 180 and 270 degrees.
     */
    public void applyTransform(float scale, int rotation) {
        // pivot point is the piece center
        int w = this.baseRect.width();
        int h = this.baseRect.height();
        int swap;
        float pivotX = this.baseRect.left + w * 0.5f;
        float pivotY = this.baseRect.top + h * 0.5f;

        if (rotation == 0) {
            this.offsetX = pivotX;
            this.offsetY = pivotY;
        } else if (rotation == 90) {
            // At 90 degrees the pivot (x,y) maps to (-y,x), and at 270 to (y,-x); both swap width
            // and height.
            this.offsetX = -pivotY;
            this.offsetY = pivotX;
            swap = w;
            w = h;
            h = swap;
        } else if (rotation == 180) {
            this.offsetX = -pivotX;
            this.offsetY = -pivotY;
        } else if (rotation == 270) {
            this.offsetX = pivotY;
            this.offsetY = -pivotX;
            swap = w;
            w = h;
            h = swap;
        }

        this.offsetX *= scale;
        this.offsetY *= scale;

        // localRect holds the rotated size before scaling.
        this.localRect.right = w;
        this.localRect.bottom = h;

        // The frame keeps its left and top, and only right and bottom change.
        w = Math.round(w * scale);
        h = Math.round(h * scale);
        this.frame.right = this.frame.left + w;
        this.frame.bottom = this.frame.top + h;
        this.halfWidth = w * 0.5f;
        this.halfHeight = h * 0.5f;
        this.scale = scale;
        this.rotation = rotation;
    }

    /**
     * Children are given the root's rotation, not their own.
     */
    public void setScale(float scale) {
        if (this.scale == scale) {
            return;
        }
        this.applyTransform(scale, this.rotation);
        if (this.children != null) {
            int count = this.children.size();
            for (int i = 0; i < count; i += 1) {
                this.children.get(i).applyTransform(scale, this.rotation);
            }
        }
        this.updateBounds();
    }

    /**
     * Children get only their centre and frame shifted, not their left and top; the root's right
     * and bottom are recomputed from width and height.
     */
    public void translate(float dx, float dy) {
        // translate us and our children
        this.centerX += dx;
        this.centerY += dy;
        this.left += dx;
        this.top += dy;
        this.frame.offset(dx, dy);
        if (this.children != null) {
            PuzzlePiece kid;
            int count = this.children.size();
            for (int i = 0; i < count; i += 1) {
                kid = this.children.get(i);
                kid.centerX += dx;
                kid.centerY += dy;
                kid.frame.offset(dx, dy);
            }
        }
        this.right = this.left + this.width;
        this.bottom = this.top + this.height;
    }

    public void moveTo(float cx, float cy) {
        PuzzlePiece kid;
        float x;
        float y;
        this.centerX = cx;
        this.centerY = cy;
        this.left = this.centerX - this.halfWidth;
        this.top = this.centerY - this.halfHeight;
        this.frame.offsetTo(this.left, this.top);
        if (this.children != null) {
            float dx = this.centerX - this.offsetX;
            float dy = this.centerY - this.offsetY;
            int count = this.children.size();
            for (int i = 0; i < count; i += 1) {
                kid = this.children.get(i);
                x = dx + kid.offsetX;
                y = dy + kid.offsetY;
                kid.centerX = x;
                kid.centerY = y;
                kid.left = kid.centerX - kid.halfWidth;
                kid.top = kid.centerY - kid.halfHeight;
                kid.frame.offsetTo(kid.left, kid.top);
                // The group's left and top extend to its leftmost and topmost child.
                if (kid.left < this.left) {
                    this.left = kid.left;
                }
                if (kid.top < this.top) {
                    this.top = kid.top;
                }
            }
        }
        this.right = this.left + this.width;
        this.bottom = this.top + this.height;
    }

    /**
     * Adds this piece's offset to the given point before moving.
     */
    public void moveCenterTo(float cx, float cy) {
        this.moveTo(cx + this.offsetX, cy + this.offsetY);
    }

    public void setBoundsFrom(RectF newFrame) {
        // set location and size from another frame
        this.setBounds(newFrame.left, newFrame.top, newFrame.right, newFrame.bottom);
    }

    /**
     * Sets only the frame and half sizes; the centre and left stay as they are until moveTo.
     */
    public void setBounds(float left, float top, float right, float bottom) {
        // set location and size
        this.frame.set(left, top, right, bottom);
        this.halfWidth = this.frame.width() / 2.0f;
        this.halfHeight = this.frame.height() / 2.0f;
    }

    /**
     * Does nothing while children is null, which is why attach creates the list first.
     */
    public void addChild(PuzzlePiece piece) {
        if (this.children == null) {
            return;
        }
        piece.parent = this;
        this.children.add(piece);
    }

    /**
     * Returns null when there is no list; an index out of range throws.
     */
    public PuzzlePiece getChild(int index) {
        if (this.children == null) {
            return null;
        }
        return this.children.get(index);
    }

    /**
     * False for both a missing list and an empty one.
     */
    public boolean hasChildren() {
        if (this.children == null) {
            return false;
        }
        return this.children.size() > 0;
    }

    public int getChildCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }

}
