/*
 * Shows the level-complete panel with the level score and the running total, and picks which
 * action buttons appear from the game type and the PuzzleSettings flags. Each button posts its own
 * message code to the Handler and then plays click sound 2. show must run before
 * setNextLevelVisible, because it inflates rootView and records whether this is the last level.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.PuzzleSettings;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzlePenguins.R;

public class LevelDoneView {
	private View rootView;
	private PuzzleSettings settings;
	private Context context;
	private Handler handler;
	/**
	 * Set by each call to show; while it is true, setNextLevelVisible will not reveal the
	 * next-level button.
	 */
	private boolean lastLevel = false;

	public LevelDoneView(Context context, Handler handler, PuzzleSettings settings) {
		this.context = context;
		this.handler = handler;
		this.settings = settings;
	}

	public View getRootView() {
		return rootView;
	}

	public void setNextLevelVisible(boolean visible) {
		// Only a request to show is blocked on the last level; hiding always goes through. For
		// example, lastLevel true and visible true returns early and leaves the button GONE, as
		// show set it.
		if (lastLevel && visible)
			return;

		Button button = (Button) rootView.findViewById(R.id.BtnNextLevel);
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each call binds the listeners again and recomputes visibility from settings, so flags
	 * changed between levels take effect; rootView is inflated only on the first call.
	 */
	public void show(int gameType, boolean lastLevel, int score, int totolScore) {
		this.lastLevel = lastLevel;

		if (rootView == null) {
			LayoutInflater lay = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = lay.inflate(R.layout.level_done, null, false);
		}
		rootView.setFocusable(false);
		rootView.setFocusableInTouchMode(false);
		rootView.setClickable(true);
		Button button = (Button) rootView.findViewById(R.id.BtnAddToFavorites);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnSavePuzzlePic);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnSetWallpaper);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnNextLevel);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnSharePuzzlePic);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnMainMenu);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}

		// leave the controls visible/invisible accordingly
		if (gameType == 6 || gameType == 1) {
			// Only types 6 and 1 offer sharing, plus saving when enableSavePuzzlePic is set; all
			// other types hide both buttons.
			rootView.findViewById(R.id.BtnSavePuzzlePic).setVisibility(settings.enableSavePuzzlePic ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.BtnSharePuzzlePic).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.BtnSavePuzzlePic).setVisibility(View.GONE);
			rootView.findViewById(R.id.BtnSharePuzzlePic).setVisibility(View.GONE);
		}
		rootView.findViewById(R.id.BtnAddToFavorites).setVisibility(settings.enableAddToFavorites ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.BtnSetWallpaper).setVisibility(settings.enableSetWallpaper ? View.VISIBLE : View.GONE);

		// The score text is two lines of label and number: score 120 with total 560 gives the
		// score label and 120, a line break, then the total label and 560.
		TextView tv = (TextView) rootView.findViewById(R.id.TextDoneMsg);
		// show score info
		tv.setText(context.getString(R.string.text_score) + score + "\n" + context.getString(R.string.text_total) + totolScore);

		// last level,no NextLevel button
		setNextLevelVisible(!lastLevel);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.BtnNextLevel:
				handler.sendEmptyMessage(16);
				break;
			case R.id.BtnSetWallpaper:
				handler.sendEmptyMessage(18);
				break;
			case R.id.BtnAddToFavorites:
				handler.sendEmptyMessage(17);
				break;

			case R.id.BtnMainMenu:
				handler.sendEmptyMessage(-1);
				break;
			case R.id.BtnSavePuzzlePic:
				handler.sendEmptyMessage(23);
				break;
			case R.id.BtnSharePuzzlePic:
				handler.sendEmptyMessage(32);
				break;
			}
			SoundManager.playSound(2); // 点击按钮音效
		}
	};
}
