package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.screen.PuzzleView;
import com.melmetro.android.game.yopuzzlePenguins.R;

/**
 * Settings panel for a custom puzzle: arrow buttons cycle size, shape and rotation, and the board
 * preview is reconfigured after every change.
 */
public class CustomPuzzlePanel {
	private Context context;
	private View rootView;
	private LinearLayout shapeLayout;
	private LinearLayout rotationLayout;
	private ViewFlipper shapesFlipper;
	private ViewFlipper piecesFlipper;
	private ViewFlipper rotationFlipper;
	private ViewFlipper shapeFlipper;
	private int width = 3;
	private int height = 3;
	private int shape = -1;
	private int variant = 0;
	private int minSize;
	private int maxSize;
	private int pieceType = 2;
	private int rotation = 0;
	private int gameType = -1;
	private Handler handler;
	private PuzzleView boardView;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The click sound plays before any button's action, so it also sounds for ids the
			// switch ignores.
			SoundManager.playSound(2);
			switch(view.getId()) {
			case R.id.BtnCustomBack:
				// Message 5 asks the handler to leave this panel; message 0 below starts a game
				// and carries the CustomSettings in msg.obj.
				handler.sendEmptyMessage(5);
				break;

			case R.id.BtnPlayCustom:
				CustomSettings settings = new CustomSettings();
				settings.shape = shape;
				settings.rotation = rotation;
				settings.style = pieceType;
				settings.cols = width;
				settings.rows = height;
				// Mode is always 2 for games started from this panel, whatever the game type.
				settings.mode = 2;
				settings.gameType = gameType;
				settings.distortion = variant;
				Message msg = new Message();
				msg.what = 0;
				msg.obj = settings;
				handler.sendMessage(msg);
				break;

			case R.id.BtnPiecesNext:
				changePieces(1);	// increase size
				break;

			case R.id.BtnPiecesPrev:
				changePieces(-1);	// decrease size
				break;

			case R.id.BtnShapeNext:
				changeShape(1);	// increase shape index
				break;

			case R.id.BtnShapePrev:
				changeShape(-1);	// decrease shape index
				break;

			case R.id.BtnRotationNext:
				rotation = rotateFlipper(rotationFlipper, true);
				break;

			case R.id.BtnRotationPrev:
				rotation = rotateFlipper(rotationFlipper, false);
				break;

			} // switch
		} // onClick
	}; // clickListener

	/**
	 * bindViews must run before setGameType, which dereferences the layouts, flippers and board
	 * view bound there.
	 */
	CustomPuzzlePanel(Context ctx, View vw, Handler h, int type) {
		context = ctx;
		handler = h;
		bindViews(vw);
		setGameType(type);
	}

	// change piece count (size) [inc = 1 or -1]
	private void changePieces(int inc) {
		// increase or decrease width and height
		width += inc;
		// Width and height move together, so the size stays square unless something else changes
		// one of them.
		height += inc;

		// adjust values if too small
		if ((width < minSize) || (height < minSize)) {
			// Below the minimum wraps to the maximum, so with limits 3 and 30, stepping down from
			// 3x3 gives 30x30.
			width = height = maxSize;
		}
		// adjust values if too big
		else if ((width > maxSize) || (height > maxSize)) {
			// Above the maximum wraps to the minimum, so stepping up from 30x30 gives 3x3. An inc
			// of 0 only clamps the current size.
			width = height = minSize;
		}

		updateSizeLabel();
		boardView.configure(width, height, shape, variant);
	}

	// change shape index [inc = 1 or -1]
	private void changeShape(int inc) {
		// increase or decrease shape index
		shape += inc;
		// if below min bound
		if (shape < -1)
			shape = 40;	// set to max bound
		// if above max bound
		if (shape > 40)
			shape = -1;	// set to min bound

		// Shape cycles from -1 (random) to 40, so stepping back from -1 gives 40 and stepping
		// forward from 40 gives -1.
		updateShapeLabel();
		boardView.configure(width, height, shape, variant);
	}

	// update label for random shapes
	private void updateShapeLabel() {
		// initialize label text and flipper child index
		int childIndex = shape % 2;
		// For shape 0 and up, even shapes use flipper child 0 and odd shapes child 1, so each
		// label alternates between two views.
		String text = String.valueOf(shape);

		// if random
		if (shape == -1) {
			// Random (-1) shares child 1 with the odd shapes and shows a text string instead of a
			// number.
			childIndex = 1;
			text = context.getString(R.string.text_random_shape);
		}

		// update text
		TextView tv = (TextView) shapesFlipper.getChildAt(childIndex);
		tv.setText(text);
		// select label (view) for shape index
		shapesFlipper.setDisplayedChild(childIndex);
	}

	// update label for puzzle size
	private void updateSizeLabel() {
		// initialize label text and flipper child index
		int childIndex = 1;
		// Example: 4 x 4 (16). A square size uses child 0 and any other size uses child 1.
		String text = String.format("%d x %d (%d)", width, height, (width * height));
		// if square puzzle
		if (width == height)
			childIndex = 0;	// select child at index 0

		// update text
		TextView tv = (TextView) piecesFlipper.getChildAt(childIndex);
		tv.setText(text);
		// select label (view) for this image
		piecesFlipper.setDisplayedChild(childIndex);
	}

	// rotateFlipper
	//
	// This method rotate (advances) through the available
	// views in a ViewFlipper while wrapping around when
	// reaching the end. It returns the current display index.
	//
	private int rotateFlipper(ViewFlipper flipper, boolean forward) {
		// Automatic flipping is stopped so the displayed index stays where the user put it.
		flipper.stopFlipping();

		int index = flipper.getDisplayedChild();
		int count = flipper.getChildCount();

		if (forward) {						// if next requested
			if (index + 1 >= count)		// if wraparound
				flipper.setDisplayedChild(0);	// display first
			else
				flipper.showNext();
		}
		else {								// if previous requested
			index--;
			if (index < 0)					// if wraparound
				flipper.setDisplayedChild(count - 1);	// display last
			else
				flipper.showPrevious();
		}
		int selectedIndex = flipper.getDisplayedChild();

		// The returned index becomes the rotation setting, so rotation values follow the order of
		// the flipper's children.
		return selectedIndex;
	} // rotateFlipper

	// bindViews
	//
	// This method obtains the View objects created from the layout XML,
	// and binds them to their OnClick handler.
	//
	private void bindViews(View vw) {
		// save reference to root view
		rootView = vw;

		Button btn = (Button) rootView.findViewById(R.id.BtnCustomBack);
		if (btn != null) {
			// Only the back button is allowed to be absent from the layout; the other buttons must
			// exist.
			btn.setOnClickListener(clickListener);
		}

		btn = (Button) rootView.findViewById(R.id.BtnPlayCustom);
		btn.setOnClickListener(clickListener);

		btn = (Button) rootView.findViewById(R.id.BtnPiecesNext);
		btn.setOnClickListener(clickListener);
		btn = (Button) rootView.findViewById(R.id.BtnPiecesPrev);
		btn.setOnClickListener(clickListener);

		btn = (Button) rootView.findViewById(R.id.BtnShapeNext);
		btn.setOnClickListener(clickListener);
		btn = (Button) rootView.findViewById(R.id.BtnShapePrev);
		btn.setOnClickListener(clickListener);

		btn = (Button) rootView.findViewById(R.id.BtnRotationNext);
		btn.setOnClickListener(clickListener);
		btn = (Button) rootView.findViewById(R.id.BtnRotationPrev);
		btn.setOnClickListener(clickListener);

		rotationFlipper = (ViewFlipper) rootView.findViewById(R.id.VfRotation);

		piecesFlipper = (ViewFlipper) rootView.findViewById(R.id.vf_pieces);
		shapesFlipper = (ViewFlipper) rootView.findViewById(R.id.vf_shapes);

		shapeLayout = (LinearLayout) rootView.findViewById(R.id.LayoutShape);
		rotationLayout = (LinearLayout) rootView.findViewById(R.id.LayoutRotation);

        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.puzzle_container);
		boardView = new PuzzleView(context);
		// The preview is sized from the current fields, which are 3x3 with random shape at
		// construction.
		boardView.configure(width, height, shape, variant);
		frame.addView(boardView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	} // bindViews

	// call this method where game type has been changed
	//
	public void setGameType(int gameType_) {
		// Repeating the current type does nothing. The starting gameType is -1, so the type given
		// to the constructor always runs this setup, including the labels.
		if (gameType_ == gameType) return;

		// set new game type
		gameType = gameType_;

		// make layouts visible
		shapeLayout.setVisibility(View.VISIBLE);
		// Both rows are shown first, then the switch hides them for types that do not use them.
		rotationLayout.setVisibility(View.VISIBLE);

		// initialize flipper indexes
		rotationFlipper.setDisplayedChild(0);
		if (shapeFlipper != null) {
			shapeFlipper.setDisplayedChild(0);
		}

		rotation = 0;
		pieceType = 2;

		// Each call resets the limits to the defaults, so a large maximum from an earlier type
		// does not carry over.
		maxSize = GameLimits.maxSize;		// set default value

		minSize = GameLimits.minSize;	// set default min

		// adjust UI based if type
		switch(gameType) {
		case 1:
		case 6:
			// Types 1 and 6 use variant 1 and the large maximum size. The shape is left as it was.
			variant = 1;
			maxSize = GameLimits.largeMaxSize;
			break;

		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
			// These types lock the shape to 0 and hide the shape and rotation rows, so the user
			// cannot change them.
			shape = 0;
			variant = 0;
			shapeLayout.setVisibility(View.GONE);
			rotationLayout.setVisibility(View.GONE);
			break;

		case 5:
			// Type 5 fixes the shape at 0 but keeps the shape row, so the user can still cycle
			// shapes.
			shape = 0;
			variant = 0;
			rotationLayout.setVisibility(View.GONE);
			break;
		}

		// update labels
		updateShapeLabel();
		updateSizeLabel();
		// changePieces(0) clamps the current size into the new limits and refreshes the size label
		// and the board.
		changePieces(0);

		// update view
		boardView.configure(width, height, shape, variant);

		return;
	}

} // CustomPuzzlePanel
