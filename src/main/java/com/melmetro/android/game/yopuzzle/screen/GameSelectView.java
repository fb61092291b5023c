/*
 * Wires up an existing game-selection layout: a Gallery of game pictures, a mode title with three
 * radio buttons, and buttons that post start, custom, tour and back requests to the Handler. The
 * gallery position maps through gameTypeIds to a game type, and the mode field holds 0 to 2;
 * together they make the CustomSettings sent on start. All setup happens in the constructor, where
 * later steps use fields set by earlier ones.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melmetro.android.game.yopuzzle.CustomSettings;
import com.melmetro.android.game.yopuzzle.ImageGalleryAdapter;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzlePenguins.R;

public class GameSelectView {
	/**
	 * The index is the gallery position and the value is the game type, so position 0 is type 6
	 * and position 6 is type 7. Types run from 1 to 8, which the title lookup relies on.
	 */
	public static final int[] gameTypeIds = { 6, 1, 2, 3, 4, 5, 7, 8 };

	private String gameTypeNames[] = null;
	private String modeNames[] = null;

	private Gallery gameGallery;
	private TextSwitcher gameTitleSwitcher;
	private TextSwitcher modeTitleSwitcher = null;
	private ViewSwitcher.ViewFactory textFactory;
	private Button startButton;
	private Button customButton;
	private Button prevButton;
	private Button nextButton;
	private int mode;
	private final Handler handler;

	/**
	 * clickListener is a field initializer, so it is already set when the body attaches it.
	 * textFactory, startButton and customButton must be assigned before initModeSelector, because
	 * its setMode(0) uses them.
	 */
	public GameSelectView(Context context, View rootView, Handler handler) {
		this.handler = handler;
		ImageButton tourBtn = (ImageButton) rootView.findViewById(R.id.BtnTour); // 新手教学按钮
		tourBtn.setOnClickListener(clickListener);

		Button backBtn = (Button) rootView.findViewById(R.id.BtnGameBack); // 返回按钮-->返回主界面
		if (backBtn != null) {
			backBtn.setOnClickListener(clickListener);
		}
		Button startBtn = (Button) rootView.findViewById(R.id.BtnStartPlay);
		startBtn.setOnClickListener(clickListener);
		this.startButton = startBtn;
		Button customBtn = (Button) rootView.findViewById(R.id.BtnCustomGame); // 自定义游戏（Custom Game）
		customBtn.setOnClickListener(clickListener);
		this.customButton = customBtn;

		Button prevBtn = (Button) rootView.findViewById(R.id.BtnGamePrev);
		prevBtn.setOnClickListener(clickListener);
		this.prevButton = prevBtn;
		Button nextBtn = (Button) rootView.findViewById(R.id.BtnGameNext);
		nextBtn.setOnClickListener(clickListener);
		this.nextButton = nextBtn;

		textFactory = new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView textView = new TextView(context);
				textView.setTextAppearance(context, R.style.TitleText);
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);				
				return textView;
			}
		};

		initGameSelector(context, rootView);
		initModeSelector(context, rootView);
	}

	// 选择不同的游戏
	private int getSelectedGameType() {
		// Reads the current gallery position, so the result follows swipes, taps and the prev/next
		// buttons alike.
		int position = gameGallery.getSelectedItemPosition();
		return gameTypeIds[position];
	}

	private int getMode() {
		return mode;
	}

	// 滚动游戏选择图片
	private int scrollGallery(Gallery gallery, boolean next) {
		// Moves one page by giving the Gallery a synthetic D-pad right or left key-down, so the
		// Gallery does its own scrolling. Returns the position after the move.
		gallery.onKeyDown(next ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0));
		int position = gallery.getSelectedItemPosition();
		return position;
	}

	private void setMode(int newMode) {
		// Values of 3 and above are ignored, leaving the mode and the buttons unchanged.
		if (newMode >= 3) // 仅有挑战（0）、儿童（1）、自定义（2）三种模式
			return;

		mode = newMode;
		modeTitleSwitcher.setText(modeNames[mode]);

		// Custom mode swaps Start for Custom, so after any accepted call exactly one of the two
		// buttons is visible.
		if (newMode == 2) {
			// 自定义模式为真，显示相关按钮
			startButton.setVisibility(View.GONE);
			customButton.setVisibility(View.VISIBLE);
		} else {
			startButton.setVisibility(View.VISIBLE);
			customButton.setVisibility(View.GONE);
		}
	}

	// 按钮和模式单选框的点击监听
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The sound plays before the switch, so ids not handled here still make a click sound.
			SoundManager.playSound(2); // 点击按钮音效
			switch (v.getId()) {
			case R.id.BtnStartPlay:
				// Start sends message 0 with a new CustomSettings as obj. For example, gallery
				// position 0 in kid mode gives gameType 6 and mode 1.
				CustomSettings settings = new CustomSettings();
				settings.gameType = getSelectedGameType();
				settings.mode = getMode();
				android.os.Message m = new android.os.Message();
				m.what = 0; // 开始新游戏
				m.obj = settings;
				handler.sendMessage(m); // 发送消息
				break;
			case R.id.BtnCustomGame: // 自定义游戏
				YoPuzzle.postMessageWithArgs(handler, 1, 3, getSelectedGameType());
				break;
			case R.id.BtnTour:
				YoPuzzle.postMessageWithArgs(handler, 1, 8, getSelectedGameType()); // 新手教学
				break;
			case R.id.BtnGameBack:
				handler.sendEmptyMessage(5); // 返回
				break;
			case R.id.BtnGamePrev:
				scrollGallery(gameGallery, false); // 返回前一个游戏
				break;
			case R.id.BtnGameNext:
				scrollGallery(gameGallery, true); // 前往下一个游戏
				break;

			case R.id.RbChallengeMode:
				setMode(0); // 选择挑战模式
				break;
			case R.id.RbKidMode:
				setMode(1); // 选择儿童模式
				break;

			case R.id.RbCustomMode:
				setMode(2); // 选择自定义模式
				break;
			default:
				break;
			}
		}
	};

	// 将单选框绑定到模式
	private void bindRadioButtons(View parent, int[] ids, int[] modes, int mode) {
		// Arrays of different lengths bind nothing, without any error. Each radio gets the shared
		// listener, and the one whose mode equals the given mode is checked.
		if (ids.length != modes.length)
			return;

		for (int i = 0; i < modes.length; i++) {
			RadioButton radio = (RadioButton) parent.findViewById(ids[i]);
			radio.setOnClickListener(clickListener);
			if (modes[i] == mode)
				radio.setChecked(true);
		}
	}

	private void initModeSelector(Context context, View rootView) {
		modeNames = context.getResources().getStringArray(R.array.game_mode); // 取到数组资源模式   <string-array name="game_mode">
		modeTitleSwitcher = (TextSwitcher) rootView.findViewById(R.id.mode_title);
		modeTitleSwitcher.setFactory(textFactory);

		int[] ids = { R.id.RbChallengeMode, R.id.RbKidMode, R.id.RbCustomMode };
		int[] modes = { 0, 1, 2 };
		bindRadioButtons(rootView, ids, modes, 0);
		setMode(0); // 默认挑战模式
	}

	private void initGameSelector(Context context, View rootView) {
		gameTypeNames = context.getResources().getStringArray(R.array.game_type); // 得到游戏类型数组资源
		gameTitleSwitcher = (TextSwitcher) rootView.findViewById(R.id.game_title);
		gameTitleSwitcher.setFactory(textFactory);

		gameGallery = (Gallery) rootView.findViewById(R.id.game_gallery);
		int size = gameTypeIds.length;
		int[] ids = new int[size];
		// Adds the position to a fixed base for each of the eight entries, so the order of these
		// ids must match the order of gameTypeIds.
		for (int i = 0; i < size; i++) {
			// consecutive drawable resources, one per game page
			ids[i] = 2131165240 + i;
		}
		ImageGalleryAdapter galleryAdapter = new ImageGalleryAdapter(context, ids);
		galleryAdapter.setItemSize(100, 100); // 设置图片大小
		gameGallery.setAdapter(galleryAdapter); // 设置图片适配器
		gameGallery.setClickable(true);
		gameGallery.setFocusable(true);
		gameGallery.setFocusableInTouchMode(true);
		gameGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int gameType = gameTypeIds[position]; // 选择不同游戏
				// gameType - 1 indexes the names array: position 0 gives type 6 and name index 5,
				// so R.array.game_type must list the names by type, starting from 1.
				gameTitleSwitcher.setText(gameTypeNames[gameType - 1]); // 选择不同的游戏类型
				// sync buttons enabled state when clicking on pages
				if (position < 1) {
					// With eight pages, position 0 disables prev, position 7 disables next, and
					// any position in between enables both.
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
				} else if (position > gameTypeIds.length - 2) {
					prevButton.setEnabled(true);
					nextButton.setEnabled(false);
				} else {
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		gameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a picture only plays the sound; the title and buttons are updated by
				// onItemSelected.
				SoundManager.playSound(2); // 点击按钮音效
			}
		});
	}
}
