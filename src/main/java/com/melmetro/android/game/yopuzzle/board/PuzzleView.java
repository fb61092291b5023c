/*
 * Abstract base view for a puzzle board. It keeps an offscreen background bitmap that is drawn
 * through a zoomable, pannable source rectangle. The subclass then draws its content through
 * drawContent, and a status line, a menu button and sparkle effects are drawn on top. createPieces
 * cuts puzzleBitmap into pieces on a PuzzleBoard using the rows, columns, shape, style and
 * distortion held in the GameState, so setGameContext must be called before the view is sized or a
 * game starts. startGame builds pieces, starts a slide-in animation and a 16 ms timer whose ticks
 * drive the effects, the animator and the subclass tick, redrawing whenever any of them reports
 * work.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.melmetro.android.game.yopuzzle.GameState;
import com.melmetro.android.game.yopuzzle.PuzzleBoard;
import com.melmetro.android.game.yopuzzle.PuzzlePiece;
import com.melmetro.android.game.yopuzzle.PuzzleRenderer;
import com.melmetro.android.game.yopuzzle.PuzzleSettings;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.animation.SparkleEffect;
import com.melmetro.android.game.yopuzzle.animation.TileSlideAnimation;
import com.melmetro.android.game.yopuzzle.license.BitmapUtils;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;
import com.melmetro.android.game.yopuzzle.ui.MenuButton;
import com.melmetro.android.game.yopuzzle.ui.StrokeText;
import com.melmetro.android.game.yopuzzle.ui.TileTray;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PuzzleView extends View {

    /**
     * Receives integer message ids passed through notifyMessage; the menu button sends 2 and
     * showMenu sends 1.
     */
    public static interface MessageListener {
         void onMessage (int what);
    }

    // Debug flags
    private static boolean showGridLines   = true;
    private static boolean showDebugInfo   = true;
    private static boolean showBounds      = true;
    /**
     * Used in place of the GameState shape and distortion when useShapeDistortion is true, and
     * printed by drawPieces.
     */
    private static int  shape      = 2;
    private static int  distortion = 0;

    // Shared by child class
    protected static boolean useShapeDistortion = false;


    // Offscreen buffer for shared back ground image
    private Bitmap backBuffer;
    /**
     * Ratio of view size to bounds size, set in onSizeChanged; it converts view-pixel offsets into
     * backBuffer pixels and scales the grid drawn into the buffer.
     */
    private float  scaleX;
    private float  scaleY;
    protected int  viewWidth;
    protected int  viewHeight;
    /**
     * Current pan position in view pixels; setOffset turns it into the srcRect origin.
     */
    protected int  offsetX;
    protected int  offsetY;
    private   String level;
    private   String gameTime;
    private   int    moves = 0;

    /**
     * Divides the srcRect size, so a zoom of 2 shows half the buffer width and height stretched
     * over the whole view.
     */
    protected float zoom   = 1.0f;

    private MessageListener messageListener;

    // Temporary vars for painting
    protected Path path = new Path();
    /**
     * Logical board area, set to the view size by updateBounds; used to center the puzzle and to
     * build the fill area for animations.
     */
    protected Rect bounds = new Rect();
    /**
     * srcRect is the visible part of backBuffer and dstRect is the whole view, so onDraw stretches
     * the one onto the other.
     */
    private Rect srcRect = new Rect(0, 0, 0, 0);
    private Rect dstRect = new Rect(0, 0, 0, 0);

    /**
     * Turned on only by set_draw_grid; while set, setBackground also paints the grid bitmap and
     * the piece outlines into backBuffer.
     */
    private boolean drawGrid = false;
    private Bitmap  gridBitmap = null;

    // Shared with subclasses
    protected PuzzlePiece selectedPiece;
    protected TileTray tray;
    protected Bitmap  puzzleBitmap;
    protected int     puzzleOffsetX;
    protected int     puzzleOffsetY;

    protected GameState gameContext;
    public  boolean isDragging  = false;
    public  boolean isAnimating = false;
    public  boolean isPaused    = false;
    protected PuzzleSettings settings;
    private   StrokeText infoPanel;

    // Set when the pieces were loaded from a saved game
    protected boolean restored = false;

    protected PuzzleBoard board;
    protected PuzzleRenderer shapeBuilder;

    protected int gameMode;

    // Timer
    private Timer timer;
    /**
     * Time of the previous timer run, so each tick receives the milliseconds elapsed since the
     * last one.
     */
    private long  lastTickTime = 0;

    // Dynamic objects
    private MenuButton        menuButton;
    private final String      timeLabel;
    private final String      levelLabel;
    private final String      movesLabel;
    /**
     * Reused by updateInfo so the status text is rebuilt without a new builder each time.
     */
    private       StringBuilder infoBuilder;

    // Shared resource
    private SparkleEffect     effects;
    private TileSlideAnimation animator;


    /**
     * Sets up the status text style, board, renderer, menu button, label strings and effects.
     * gameContext is not set here, yet onSizeChanged reads it, so setGameContext has to come
     * before the first layout.
     */
    public PuzzleView(Context context, Handler handler) {
        super(context);

        // Enforce non-focusable
        setFocusable(false);

        Resources res = context.getResources();
        this.settings = PuzzleSettings.getInstance();

        // Status text
        this.infoPanel = new StrokeText();
        infoPanel.configure(DeviceInfo.dpToPx(18), 0xC0FFFFFF, DeviceInfo.dpToPx(2), 0x60000000, DeviceInfo.dpToPx(6));

        this.board        = new PuzzleBoard();
        this.shapeBuilder = new PuzzleRenderer();
        this.gameMode     = 0;

        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
        this.menuButton = new MenuButton(icon, DeviceInfo.dpToPx(5), DeviceInfo.dpToPx(5));
        this.menuButton.setListener(new MenuButton.ClickListener() {
            @Override
            public void onClick() {
                // A menu tap is reported to the listener as message 2.
                notifyMessage(2);
            }
        });

        // Text for drawing
        this.timeLabel  = res.getString(R.string.text_time);
        this.levelLabel = res.getString(R.string.text_level);
        this.movesLabel = res.getString(R.string.text_moves);
        this.infoBuilder = new StringBuilder();

        this.effects  = new SparkleEffect(DeviceInfo.screenWidth, DeviceInfo.screenHeight, DeviceInfo.density);
        this.animator = new TileSlideAnimation();
    }

    abstract void drawContent(Canvas canvas);

    /**
     * Recomputes the srcRect size for a new zoom and then re-applies the current offset. For
     * example, an 800x600 view at scale 1 and zoom 2 gives a 400x300 source area.
     */
    protected void applyZoom(float zoom) {
        int width  = (int) (scaleX * viewWidth  / zoom);
        int height = (int) (scaleY * viewHeight / zoom);

        srcRect.left   = 0;
        srcRect.top    = 0;
        srcRect.right  = width;
        srcRect.bottom = height;

        this.zoom = zoom;

        setOffset(offsetX, offsetY);
    }

    /**
     * Moves srcRect while keeping the size set by applyZoom, so applyZoom must run first. Offsets
     * are divided by zoom: an offset of 100 at zoom 2 puts srcRect.left at 50.
     */
    protected void setOffset(int xx, int yy) {
        int width  = this.srcRect.width();
        int height = this.srcRect.height();

        this.srcRect.left   = (int) ((float) xx * scaleX / zoom);
        this.srcRect.top    = (int) ((float) yy * scaleY / zoom);
        this.srcRect.right  = this.srcRect.left + width;
        this.srcRect.bottom = this.srcRect.top  + height;

        this.offsetX = xx;
        this.offsetY = yy;
    }

    /**
     * Drawing order sets the layering: background, subclass content, status text, menu button, and
     * effects last so they cover everything.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Back ground
        if (backBuffer != null)
            canvas.drawBitmap(backBuffer, srcRect, dstRect, null);

        drawContent(canvas);

        // Status
        infoPanel.draw(canvas);

        // Buttons
        menuButton.draw(canvas);

        effects.draw(canvas);
    }

    /**
     * Returns 0 on success, -1 when the view has no size yet, -2 when the bitmap cannot be created
     * and -3 when writing fails. The view is drawn at 20 percent through a scale matrix; a
     * 1080x1920 view gives a 216x384 image.
     */
    public int saveScreenshot(String filePath) throws IOException {
        // validation
        int width  = getWidth();
        int height = getHeight();

        if (width < 1 || height < 1)
            return -1;

        int scale = 20;
        int scaleWidth  = (int) ((float) width  * scale / 100.0f);
        int scaleHeight = (int) ((float) height * scale / 100.0f);

        // Prepare
        Bitmap bmp = BitmapUtils.createCompatibleBitmap(scaleWidth, scaleHeight);

        if (bmp == null)
            return -2;

        Canvas canvas = new Canvas(bmp);
        Matrix mx     = new Matrix();

        mx.setScale((float) scale / 100.0f, (float) scale / 100.0f);
        canvas.setMatrix(mx);

        // Runs the full View draw path, including onDraw, into the small bitmap.
        draw(canvas);

        int result    = 0;
        FileOutputStream stream = null;

        // Save
        try {
            stream = new FileOutputStream(filePath);

            bmp.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.close();
        } catch(Exception e) {
            result = -3;
        } finally {
            if (stream != null)
                stream.close();

            // The bitmap is only needed for the file, so it is freed whether or not the write
            // succeeded.
            bmp.recycle();
        }

        return result;
    }

    /**
     * Repaints backBuffer for skin index 0 to 4, with out-of-range values falling back to 0.
     * backBuffer must already exist, which onSizeChanged ensures, so this cannot run before the
     * first layout.
     */
    public void setBackground(int skin) {
        if ((skin < 0)  || (skin >= 5))
            skin = 0;

        // Background resources are consecutive ids starting here
        int resId = 2131492864 + skin;

        Canvas canvas = new Canvas(backBuffer);
        drawBackground(canvas, resId);

        if (drawGrid) {
            final Paint paint = new Paint();

            // Translating by the scaled puzzle offset and then scaling lets the grid and outlines
            // be drawn in puzzle-bitmap coordinates.
            canvas.translate(puzzleOffsetX * scaleX, puzzleOffsetY * scaleY);
            canvas.scale(scaleX, scaleY);

            if (gridBitmap != null) {
                // The grid is drawn at half opacity (128 of 255), and opacity is restored before
                // the outlines are stroked.
                paint.setAlpha(128);
                canvas.drawBitmap(gridBitmap, 0.0f, 0.0f, paint);
                paint.setAlpha(255);
            }

            drawPieceOutlines(canvas, paint, this.board.pieces);
        }

        // postInvalidate rather than invalidate, so this works from any thread.
        postInvalidate();
    }

    /**
     * Slides the pieces into a columns-by-rows layout inside the safe fill area.
     */
    public void startAnimation() {
        this.animator.animateToLayout(board.pieces, board.columns, board.rows, get_fill_area());
    }

    /**
     * Builds text such as "3/10" for level 3 of 10 and refreshes the status line.
     */
    public void setLevel(int level, int max) {
        this.level = level + "/" + max;

        updateInfo();
    }

    public void set_game_time(String gameTime) {
        this.gameTime = gameTime;
        updateInfo();
    }

    public int get_moves() {
        return moves;
    }

    /**
     * Silently does nothing when no listener has been set.
     */
    public void notifyMessage(int messageId) {
        if (messageListener != null)
            messageListener.onMessage(messageId);
    }

    /**
     * Hook for subclasses, called on the timer thread every tick; returning more than 0 requests a
     * redraw. The default of 0 asks for none.
     */
    protected int tick(long elapsed) {
        return 0;
    }

    public void set_message_handler(MessageListener handler) {
        messageListener = handler;
    }

    public void setMenuVisible(boolean visible) {
        this.menuButton.setEnabled(visible);
        this.postInvalidate();
    }

    /**
     * Appends each label directly before its value, then re-aligns the panel. The first align flag
     * is true in landscape and false in portrait.
     */
    private void updateInfo() {
        StringBuilder builder = infoBuilder;

        builder.delete(0, builder.length());
        builder.append(levelLabel).append(level).append(' ');
        builder.append(timeLabel).append(gameTime).append(' ');
        builder.append(movesLabel).append(moves);

        String text = builder.toString();

        infoPanel.setText(text);

        if (DeviceInfo.isPortrait())
            infoPanel.align(false, false, viewWidth, viewHeight);
        else
            infoPanel.align(true, false, viewWidth, viewHeight);

        postInvalidate();
    }

    /**
     * The outline path is built once from the pieces and reused; createPieces resets it so the
     * next call rebuilds it. Each piece adds a closed loop through its four jitter points, top to
     * bottom to left to right and back. The tab value is negated on the first two edges. The shape
     * is read from gameContext only at build time.
     */
    private void drawPieceOutlines(Canvas canvas, Paint paint, ArrayList<PuzzlePiece> pieces) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DeviceInfo.dpToPx(2));
        paint.setAntiAlias(true);
        paint.setColor(0xCCFFFFFF);

        // The outline path is built once and reused until the pieces are recreated
        if (path.isEmpty()) {
            int count = pieces.size();

            int shape = gameContext.shape;

            for (int i = 0; i != count; ++i)  {
                PuzzlePiece piece = pieces.get(i);

                path.moveTo(piece.jitterTop.x, piece.jitterTop.y);

                shapeBuilder.addEdgeCurve(path, shape, piece.jitterTop.x, piece.jitterTop.y, piece.jitterBottom.x, piece.jitterBottom.y, -piece.jitterTop.horizontalTab,    piece.jitterTop.horizontalCurvature,    piece.spareCount);
                shapeBuilder.addEdgeCurve(path, shape, piece.jitterBottom.x, piece.jitterBottom.y, piece.jitterLeft.x, piece.jitterLeft.y, -piece.jitterBottom.verticalTab, piece.jitterBottom.verticalCurvature, piece.spareIndex);

                shapeBuilder.addEdgeCurve(path, shape, piece.jitterLeft.x, piece.jitterLeft.y, piece.jitterRight.x, piece.jitterRight.y, piece.jitterRight.horizontalTab, piece.jitterRight.horizontalCurvature, piece.spareCount);
                shapeBuilder.addEdgeCurve(path, shape, piece.jitterRight.x, piece.jitterRight.y, piece.jitterTop.x, piece.jitterTop.y, piece.jitterTop.verticalTab, piece.jitterTop.verticalCurvature, piece.spareIndex);

                path.close();
            }
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Debug drawing: it strokes outlines when showGridLines is set, then for each piece draws
     * baseRect in blue (when showBounds is set), the piece edges in cyan and the frame in green,
     * and finally prints the static shape and distortion values.
     */
    protected void drawPieces(Canvas canvas, Paint paint, ArrayList<PuzzlePiece> pieces) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(false);

        // DEBUG tile grids
        if (showGridLines) {
            paint.setColor(Color.WHITE);
            drawPieceOutlines(canvas, paint, pieces);
        }

        int count = pieces.size();

        DeviceInfo.dpToPx(6);

        for (int i = 0; i != count; ++i)  {
            PuzzlePiece piece = pieces.get(i);

            // Draw bounds
            paint.setStrokeWidth(2.0f);

            if (showBounds) {
                paint.setColor(Color.BLUE);
                canvas.drawRect(piece.baseRect, paint);
            }

            paint.setColor(Color.CYAN);
            canvas.drawRect(piece.left,  piece.top,  piece.right,  piece.bottom, paint);


            paint.setColor(Color.GREEN);
            canvas.drawRect(piece.frame, paint);
        }

        paint.setTextSize(DeviceInfo.dpToPx(12));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("shape:" + shape + " distortion:" + distortion, 0, 16, paint);

    }

    public void setGameContext(GameState context) {
        this.gameContext = context;
    }

    /**
     * The order matters: bounds first, then a buffer of the new size, then the scale factors, the
     * zoom rectangle and the destination rectangle. The buffer is replaced only when the size
     * really changes, and a new buffer is painted at once through setBackground.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        viewWidth  = w;
        viewHeight = h;

        updateBounds();

        // Create buffer for real time background
        if (backBuffer != null) {
            if ((backBuffer.getWidth() != viewWidth) || (backBuffer.getHeight() != viewHeight)) {
                backBuffer.recycle();
                backBuffer = null;
            }
        }

        if (backBuffer == null) {
            // Create buffer for shared objects, such as background image
            backBuffer = BitmapUtils.createCompatibleBitmap(viewWidth, viewHeight);
            setBackground(gameContext.background);
        }

        scaleX = (float) viewWidth  / bounds.width();
        scaleY = (float) viewHeight / bounds.height();

        // Resize zoom view
        applyZoom(zoom);

        // Update dst rect
        dstRect.set(0, 0, viewWidth, viewHeight);
    }

    /**
     * Before Lollipop the image is decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
     * An image larger than the view in both directions is centered, with negative offsets cropping
     * it evenly. Otherwise it is tiled from the top left: a 512x512 tile on a 1080x1920 view is
     * drawn 3 times across and 4 times down.
     */
    private void drawBackground(Canvas canvas, int resId) {
        BitmapFactory.Options opts;

        if (!DeviceInfo.isLollipopOrLater()) {
            opts = new BitmapFactory.Options();

            opts.inPreferredConfig = Bitmap.Config.RGB_565;
        } else
            opts = null;

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, opts);

        if (bmp == null)
            return;

        int width  = bmp.getWidth();
        int height = bmp.getHeight();

        if ((width > viewWidth) && (height > viewHeight)) {
            // Center one
            canvas.drawBitmap(bmp, (viewWidth - width) / 2, (viewHeight - height) / 2, null);
        } else {
            for (int y = 0; y < viewHeight; y += height) {
                for (int x = 0; x < viewWidth; x += width) {
                    canvas.drawBitmap(bmp, (float) x, (float) y, null);
                }
            }
        }

        // The pixels are already copied into the buffer, so the decoded bitmap is freed right
        // away.
        bmp.recycle();
    }

    /**
     * Game modes 6 and 1 use the split slide into the fill area, and all other modes slide into
     * the full bounds. startTimer does nothing if the timer is already running.
     */
    public void startGame() {
        // Reset
        moves = 0;

        createPieces(viewWidth, viewHeight);

        // Animate
        if ((gameMode == 6) || (gameMode == 1)) {
            this.animator.slideFromEdgesSplit(board.pieces, board.columns, board.rows, get_fill_area());
        } else {
            this.animator.slideFromEdges(this.board.pieces, board.columns, board.rows, bounds);
        }

        startTimer();
        SoundManager.playSound(3);
    }

    /**
     * Returns an immutable copy that the caller owns, unlike getBitmap, which returns the bitmap
     * that setBitmap and release may recycle.
     */
    public Bitmap getPuzzleBitmap() {
        return puzzleBitmap.copy(puzzleBitmap.getConfig(), false);
    }

    public Bitmap getBitmap() {
        return puzzleBitmap;
    }

    /**
     * The view takes ownership of the new bitmap and recycles the one it held.
     */
    public void setBitmap(Bitmap map) {
        if (this.puzzleBitmap != null)
            this.puzzleBitmap.recycle();

        this.puzzleBitmap = map;
    }

    /**
     * puzzleBitmap and gameContext must both be set. The selection and cached outline path are
     * cleared, the board is resized and pieces are cut from the bitmap; then any saved pieces are
     * applied and rotation is handled.
     */
    public void createPieces(int width, int height) {
        selectedPiece = null;

        path.reset();

        int bitmapWidth  = puzzleBitmap.getWidth();
        int bitmapHeight = puzzleBitmap.getHeight();

        int row = gameContext.rows;
        int col = gameContext.cols;

        this.board.recycle();
        this.board.setSize(row, col);

        // Add pieces
        if (useShapeDistortion)
            this.board.pieces = shapeBuilder.createPiecesFromBitmap(puzzleBitmap, row, col, this.board.grid, PuzzleView.shape, gameContext.style, PuzzleView.distortion);
        else
            this.board.pieces = shapeBuilder.createPiecesFromBitmap(puzzleBitmap, row, col, this.board.grid, gameContext.shape, gameContext.style, gameContext.distortion);

        // Restore saved pieces
        this.restored = false;

        // Saved pieces are consumed, so only the first createPieces after loading restores them;
        // later calls start fresh.
        if (gameContext.pieces != null) {
            board.loadFromJson(gameContext.pieces, false);

            gameContext.pieces = null;
            this.restored = true;
        }

        // Rotate
        if (gameContext.rotation == 1) {
            Random random = new Random();

            int size = board.pieces.size();

            for (int i = 0; i < size; i++) {
                PuzzlePiece piece = board.pieces.get(i);

                // Each new piece gets one of 90, 180 or 270 degrees, never 0, so every piece starts
                // turned. Restored pieces keep the rotation they were saved with.
                if (!this.restored)
                switch (random.nextInt(3)) {
                    case 0:
                        piece.rotateTo(90);
                        break;
                    case 1:
                        piece.rotateTo(180);
                        break;
                    case 2:
                        piece.rotateTo(270);
                        break;
                }

                // Re-apply style after rotating
                shapeBuilder.renderWithChildren(piece, gameContext.style);
            }
        }

        // Offset
        this.puzzleOffsetX = (bounds.width()  - bitmapWidth) / 2;
        this.puzzleOffsetY = (bounds.height() - bitmapHeight) / 2;
    }

    /**
     * Returns true when the touch is consumed. While the animator runs, every touch is swallowed;
     * otherwise only menu taps are handled, and false lets the subclass process the touch.
     */
    public boolean handleTouch(MotionEvent event, int actionId, float x, float y) {
        // Block while animating
        if (!animator.isFinished()) // Graphics is not ready
            return true;

        // Menu button
        if (menuButton.onTouch(actionId, x, y))
            return true;


        return false;
    }

    public void showMenu() {
        SoundManager.playSound(1);

        notifyMessage(1);
    }

    /**
     * Restarts or stops the sparkle effect; while running, its update contributes to the timer's
     * redraw decision.
     */
    public void setEffectsVisible(boolean visible) {
        if (visible)
            effects.restart();
        else
            effects.stop();
    }

    /**
     * Before layout both sizes are 0, so the screen size is used instead; the fallback applies
     * only when both are 0.
     */
    public void updateBounds() {
        if ((this.viewWidth == 0) && (viewHeight == 0)) {
            viewWidth  = DeviceInfo.screenWidth;
            viewHeight = DeviceInfo.screenHeight;
        }

        bounds.set(0, 0, viewWidth, viewHeight);
    }

    /**
     * Reports the full width and 90 percent of the height, so 1920 becomes 1728.
     */
    public void measureSize(Point point) {
        point.x = viewWidth;
        point.y = (int) (viewHeight * 0.9);
    }

    /**
     * Writes the settings, then the pieces as one JSON array per row, in grid[y][x] order. A
     * JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("Shape",      shapeBuilder.style);
            object.put("Style",      gameContext.style);
            object.put("Rows",       gameContext.rows);
            object.put("Cols",       gameContext.cols);
            object.put("Distortion", gameContext.distortion);
            object.put("Rotation",   gameContext.rotation);
            object.put("Cut",        shapeBuilder.scale);

            JSONArray arrayV = new JSONArray();

            for (int y = 0; y < board.rows; ++y) {
                JSONArray arrayH = new JSONArray();

                for (int x = 0; x < board.columns; ++x) {
                    if ((y >= board.rows) || (x >= board.columns))
                        continue;

                    arrayH.put(board.grid[y][x].toJson());
                }

                arrayV.put(arrayH);
            }

            object.put("Pieces", arrayV);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * The timer is stopped first so no tick runs against freed bitmaps. After this, puzzleBitmap
     * is null, so createPieces needs a new setBitmap.
     */
    public void release() {
        if (timer != null)
            stopTimer();

        this.board.recycle();

        if (puzzleBitmap != null) {
            this.puzzleBitmap.recycle();
            this.puzzleBitmap = null;
        }

        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }


        if (this.infoPanel != null)
            infoPanel.release();

        if (this.menuButton != null)
            this.menuButton.release();
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer creates
     * a new one.
     */
    private void stopTimer() {   // Timer routines
        if (this.timer == null)
            return;

        this.timer.cancel();
        this.timer.purge();
        this.timer = null;
    }

    /**
     * Schedules a repeating task with no initial delay and 16 ms between runs, on the Timer's own
     * thread, which is why it calls postInvalidate. lastTickTime is reset on each start, so time
     * spent paused is not passed to the next update.
     */
    private void startTimer() {
        if (this.timer != null)
            return;

        this.timer = new Timer();
        this.lastTickTime = System.currentTimeMillis();

        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long elapsed     = currentTime - lastTickTime;

                // The sum of the three update results decides the redraw: any positive value
                // triggers one.
                int redraw = effects.update(elapsed) +
                             animator.update(elapsed) +
                             PuzzleView.this.tick(elapsed);

                lastTickTime = currentTime;

                if (redraw > 0)
                    postInvalidate();
            }
        }, 0, 16);
    }

    /**
     * pause and resume only stop and restart the tick timer; nothing else is torn down.
     */
    public void pause() {
        this.stopTimer();
    }

    public void resume() {
        this.startTimer();
    }

    /**
     * Each move updates the counter and then the status text.
     */
    protected void incrementMoves() {
        ++moves;

        updateInfo();
    }

    /**
     * Enables the grid and repaints the background at once so the grid appears without waiting for
     * a size change.
     */
    protected void set_draw_grid(Bitmap gridBitmap) {
        this.drawGrid   = true;
        this.gridBitmap = gridBitmap;

        setBackground(gameContext.background);
    }

    /**
     * SRC_IN keeps the drawn shape's alpha but replaces its color with translucent black (alpha
     * 0x70), giving a shadow silhouette.
     */
    protected ColorFilter get_shadow_color_filter() {
        return new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Does nothing without a tray; otherwise it re-lays out the tray and marks it for redraw.
     */
    public void refreshTray(int sizeMode) {
        if (this.tray == null)
            return;

        set_tray_size_mode(sizeMode);

        tray.markDirty();
    }

    /**
     * Tray thickness is 56, 64 or 72 dp for modes 0, 1 and 2, and other modes use 56. In landscape
     * the tray is a vertical strip at the right edge; in portrait it is a horizontal strip
     * starting at x equal to the tray thickness. With density 2 in landscape, mode 1 on a
     * 1920-pixel-wide screen gives x = 1920 - 128 - 6 = 1786.
     */
    public void set_tray_size_mode(int sizeMode) {
        if (this.tray == null)
            return;

        int sideGap   = DeviceInfo.dpToPx(3);
        int trayWidth = DeviceInfo.dpToPx(56);

        if (sizeMode == 1)
            trayWidth = DeviceInfo.dpToPx(64);
        else if (sizeMode == 2)
            trayWidth  = DeviceInfo.dpToPx(72);

        int x;
        int y = sideGap;

        int width;
        int height;

        if (DeviceInfo.isLandscape()) {
            x      = DeviceInfo.screenWidth  - trayWidth - sideGap;
            width  = trayWidth;
            height = DeviceInfo.screenHeight - sideGap * 2;
        } else {
            x      = trayWidth;
            width  = DeviceInfo.screenWidth - trayWidth - sideGap;
            height = trayWidth;
        }

        this.tray.setup(x, y, width, height, DeviceInfo.density);
    }

    /**
     * Keeps a 48 dp margin above and below in portrait and on all four sides in landscape; at
     * density 2 that is 96 pixels.
     */
    private Rect get_fill_area() {
        int safeBorder = DeviceInfo.dpToPx(48);

        Rect fillArea = new Rect();

        if (DeviceInfo.isPortrait()) {
            fillArea.set(0, safeBorder, bounds.right, bounds.bottom - safeBorder);
        } else {
            // Safe side
            fillArea.set(safeBorder, safeBorder, bounds.right - safeBorder, bounds.bottom - safeBorder);
        }

        return fillArea;
    }

    /**
     * Default hooks: the base view never reports completion, and onSolved does nothing unless
     * overridden.
     */
    public boolean isComplete() {
        return false;
    }

    public void onSolved() {
    }

}
