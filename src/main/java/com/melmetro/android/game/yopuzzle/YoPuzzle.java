package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;
import com.melmetro.android.game.yopuzzle.screen.GameSelectView;
import com.melmetro.android.game.yopuzzlePenguins.R;

/**
 * The program: owns every screen and carries out the messages the screens send to its handler.
 */
public class YoPuzzle extends Activity {
	static final int SCREEN_MAIN_MENU = 0;
	static final int SCREEN_GAME_SELECT = 2;
	static final int SCREEN_CUSTOM_PANEL = 3;

	private int screen = -1;
	private View mainMenuView;
	private View gameSelectView;
	private View customPanelView;
	private CustomPuzzlePanel customPanel;
	private SoundManager soundManager;
	/** Type and mode picked in game select, kept for the album choice. */
	CustomSettings pendingGame;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}
	};

	public static void postMessageWithArgs(Handler handler, int what, int arg1, int arg2) {
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceInfo.init(this);
		PuzzleSettings settings = PuzzleSettings.getInstance(this);
		settings.loadSettings();
		soundManager = SoundManager.getInstance(this);
		soundManager.setSoundEnabled(settings.enableSound);
		soundManager.setMusicEnabled(settings.enableMusic);

		mainMenuView = getLayoutInflater().inflate(R.layout.main_menu, null);
		mainMenuView.findViewById(R.id.BtnNewGame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.playSound(2);
				showScreen(SCREEN_GAME_SELECT);
			}
		});

		gameSelectView = getLayoutInflater().inflate(R.layout.game_select, null);
		new GameSelectView(this, gameSelectView, handler);

		showScreen(SCREEN_MAIN_MENU);
		soundManager.playMusic(1);

		new LicenseChecker(this).checkAccess(new LicenseCallback(this, handler));
	}

	@Override
	protected void onResume() {
		super.onResume();
		soundManager.resumeMusic();
	}

	@Override
	protected void onPause() {
		super.onPause();
		soundManager.pauseMusic();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && screen != SCREEN_MAIN_MENU) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showScreen(int newScreen) {
		screen = newScreen;
		switch (newScreen) {
		case SCREEN_MAIN_MENU:
			setContentView(mainMenuView);
			break;
		case SCREEN_GAME_SELECT:
			setContentView(gameSelectView);
			break;
		case SCREEN_CUSTOM_PANEL:
			setContentView(customPanelView);
			break;
		}
	}

	private void showCustomPanel(int gameType) {
		if (customPanel == null) {
			customPanelView = getLayoutInflater().inflate(R.layout.custom_panel, null);
			customPanel = new CustomPuzzlePanel(this, customPanelView, handler, gameType);
		} else {
			customPanel.setGameType(gameType);
		}
		showScreen(SCREEN_CUSTOM_PANEL);
	}

	/** Message 5: back from the current screen. */
	private void goBack() {
		switch (screen) {
		case SCREEN_GAME_SELECT:
			showScreen(SCREEN_MAIN_MENU);
			break;
		case SCREEN_CUSTOM_PANEL:
			showScreen(SCREEN_GAME_SELECT);
			break;
		}
	}

	private void onMessage(Message msg) {
		switch (msg.what) {
		case 0: // start from game select or the custom panel: keep the game for the album choice
			pendingGame = (CustomSettings) msg.obj;
			break;
		case 1:
			if (msg.arg1 == SCREEN_MAIN_MENU)
				showScreen(SCREEN_MAIN_MENU);
			else if (msg.arg1 == SCREEN_CUSTOM_PANEL)
				showCustomPanel(msg.arg2);
			break;
		case 5:
			goBack();
			break;
		case 13: // licence refused for good
		case 14:
			Toast.makeText(this, R.string.license_refused, Toast.LENGTH_LONG).show();
			finish();
			break;
		}
	}
}
