/*
 * One activity shows each screen by swapping its content view and keeps the shown one in screen
 * for the back key, the lifecycle and the music. Most screens are built in onCreate; the custom
 * panel and image search are built on first use and the gallery on each visit. Screens, the album
 * page bridge and the licence callback post Messages to handler, and onMessage dispatches them by
 * what. A new game takes two messages: 0 stores the requested CustomSettings in pendingGame and
 * opens the album chooser, then 4 brings the picked album's GameConfig, which startNewGame
 * combines with pendingGame.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.melmetro.android.game.yopuzzle.license.BitmapCache;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;
import com.melmetro.android.game.yopuzzle.screen.GalleryAlbumsView;
import com.melmetro.android.game.yopuzzle.screen.GameSelectView;
import com.melmetro.android.game.yopuzzle.screen.LoadGameView;
import com.melmetro.android.game.yopuzzle.screen.NavigationBar;
import com.melmetro.android.game.yopuzzle.screen.TourHelpView;
import com.melmetro.android.game.yopuzzle.source.ImageSource;
import com.melmetro.android.game.yopuzzlePenguins.R;

/**
 * The program: owns every screen and carries out the messages the screens send to its handler.
 */
public class YoPuzzle extends Activity {
	/**
	 * These values are both the states of the screen field and the arg1 of message 1, which acts
	 * on the main menu, the custom panel and the tour.
	 */
	static final int SCREEN_MAIN_MENU = 0;
	static final int SCREEN_SAVED_GAMES = 1;
	static final int SCREEN_GAME_SELECT = 2;
	static final int SCREEN_CUSTOM_PANEL = 3;
	static final int SCREEN_ALBUM_CHOOSER = 4;
	static final int SCREEN_GAME = 5;
	static final int SCREEN_IMAGE_SEARCH = 6;
	static final int SCREEN_GALLERY = 7;
	static final int SCREEN_TOUR = 8;

	/**
	 * Stays -1 until onCreate shows the main menu.
	 */
	private int screen = -1;
	private View mainMenuView;
	private View savedGamesView;
	private LoadGameView loadGameView;
	private View gameSelectView;
	private View tourView;
	private TourHelpView tourHelp;
	private View galleryView;
	private JsBridge bridge;
	private View customPanelView;
	private CustomPuzzlePanel customPanel;
	private LinearLayout albumChooserView;
	private AlbumChooser albumChooser;
	private PuzzleGameView gameView;
	private View imageSearchView;
	private ImageSearchView imageSearch;
	private SoundManager soundManager;
	private BitmapCache bitmapCache;
	/** Type and mode picked in game select or the custom panel, kept for the album choice. */
	CustomSettings pendingGame;

	/**
	 * Bound to the main looper, so onMessage always runs on the UI thread, whichever thread posted
	 * the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}
	};

	/**
	 * The message has what, arg1 and arg2 but no obj, so it suits message 1 but not the cases that
	 * cast msg.obj.
	 */
	public static void postMessageWithArgs(Handler handler, int what, int arg1, int arg2) {
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceInfo.init(this);
		PuzzleSettings settings = PuzzleSettings.getInstance(this);
		// Settings are loaded before the sound manager is set up, so sound and music start as
		// stored.
		settings.loadSettings();
		soundManager = SoundManager.getInstance(this);
		soundManager.setSoundEnabled(settings.enableSound);
		soundManager.setMusicEnabled(settings.enableMusic);
		bitmapCache = new BitmapCache(this);

		mainMenuView = getLayoutInflater().inflate(R.layout.main_menu, null);
		mainMenuView.findViewById(R.id.BtnNewGame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.playSound(2);
				showScreen(SCREEN_GAME_SELECT);
			}
		});
		mainMenuView.findViewById(R.id.BtnLoadGame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.playSound(2);
				showScreen(SCREEN_SAVED_GAMES);
				// Reloading on every visit lists saves made since the screen was last shown.
				loadGameView.reload();
			}
		});
		savedGamesView = getLayoutInflater().inflate(R.layout.saved_games, null);
		loadGameView = new LoadGameView(this, bitmapCache, savedGamesView, handler);

		gameSelectView = getLayoutInflater().inflate(R.layout.game_select, null);
		// The game select view is not kept; it reaches the activity only through handler.
		new GameSelectView(this, gameSelectView, handler);
		tourView = getLayoutInflater().inflate(R.layout.tour, null);
		tourHelp = new TourHelpView(this, tourView, handler);

		bridge = new JsBridge(this);
		// The bridge posts to the same handler, so requests from the album page go through
		// onMessage like any screen's.
		bridge.setUIHandler(handler);
		albumChooser = new AlbumChooser(this, bridge);
		albumChooserView = new LinearLayout(this);
		albumChooserView.setOrientation(LinearLayout.VERTICAL);
		albumChooserView.addView(new NavigationBar(this, handler).getView());
		// Height 0 with weight 1 gives the chooser all the height the navigation bar leaves.
		albumChooserView.addView(albumChooser.getRootView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		gameView = new PuzzleGameView(this, handler);

		// Sets screen and starts the menu music.
		showScreen(SCREEN_MAIN_MENU);

		// Runs after every screen exists; the callback answers through handler, and messages 13
		// and 14 end the activity.
		new LicenseChecker(this).checkAccess(new LicenseCallback(this, handler));
	}

	@Override
	protected void onResume() {
		super.onResume();
		soundManager.resumeMusic();
		// Only a game in progress needs resuming here, and saving on pause.
		if (screen == SCREEN_GAME)
			gameView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		soundManager.pauseMusic();
		if (screen == SCREEN_GAME)
			gameView.savePuzzle();
	}

	@Override
	protected void onDestroy() {
		gameView.release();
		// imageSearch stays null until message 15 first arrives.
		if (imageSearch != null)
			imageSearch.release();
		soundManager.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the game screen every key, back included, goes to the game view, so the back key
		// never reaches goBack there. Back on the main menu falls through to the default handling.
		if (screen == SCREEN_GAME)
			return gameView.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK && screen != SCREEN_MAIN_MENU) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showScreen(int newScreen) {
		// screen changes even for a value the switch does not handle.
		screen = newScreen;
		switch (newScreen) {
		case SCREEN_MAIN_MENU:
			setContentView(mainMenuView);
			break;
		case SCREEN_SAVED_GAMES:
			setContentView(savedGamesView);
			break;
		case SCREEN_GAME_SELECT:
			setContentView(gameSelectView);
			break;
		case SCREEN_TOUR:
			setContentView(tourView);
			break;
		case SCREEN_GALLERY:
			setContentView(galleryView);
			break;
		case SCREEN_CUSTOM_PANEL:
			setContentView(customPanelView);
			break;
		case SCREEN_ALBUM_CHOOSER:
			setContentView(albumChooserView);
			break;
		case SCREEN_GAME:
			setContentView(gameView);
			break;
		case SCREEN_IMAGE_SEARCH:
			setContentView(imageSearchView);
			break;
		}
		// game music while a game shows, menu music elsewhere
		int music = (newScreen == SCREEN_GAME) ? 2 : 1;
		// Type 2 plays during a game and 1 elsewhere. Restarting only when the type changes keeps
		// the menu music going across the menu screens.
		if (soundManager.getMusicType() != music)
			soundManager.playMusic(music);
	}

	private void showCustomPanel(int gameType) {
		// The panel is built once; later calls only change its game type.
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
		// On the main menu and the game screen this does nothing.
		switch (screen) {
		case SCREEN_SAVED_GAMES:
		case SCREEN_GAME_SELECT:
			showScreen(SCREEN_MAIN_MENU);
			break;
		case SCREEN_CUSTOM_PANEL:
		case SCREEN_TOUR:
		case SCREEN_ALBUM_CHOOSER:
			showScreen(SCREEN_GAME_SELECT);
			break;
		case SCREEN_GALLERY:
		case SCREEN_IMAGE_SEARCH:
			showScreen(SCREEN_ALBUM_CHOOSER);
			break;
		}
	}

	/**
	 * Starts a game on the picked album: the level total comes from the album's picture source,
	 * and a picture picked in the device gallery or the image search is the first level.
	 */
	private void startNewGame(GameConfig config, int gameType, int mode, int startLevel, CustomSettings custom) {
		GameState game = new GameState(this);
		game.init(gameType, mode, startLevel, config.albumInfo, custom);
		// For source types 3 and 4, the level set by init from startLevel is overwritten with a
		// value taken from the config.
		if (config.albumInfo.sourceType == 3)
			game.currentLevel = config.gameMode;
		else if (config.albumInfo.sourceType == 4)
			game.currentLevel = config.albumInfo.searchProvider.searchType;
		startGame(game);
	}

	private void startGame(GameState game) {
		// Shared by new and resumed games. Each game gets a new picture source, levelTotal is
		// filled in before setupLevel, and the screen switches only after the game view has its
		// actions.
		ImageSource source = ImageSource.create(this, game.albumInfo);
		GameActions actions = new GameActions(this, game, source);
		game.levelTotal = source.getLevelCount();
		game.setupLevel();
		gameView.startGame(actions);
		showScreen(SCREEN_GAME);
	}

	private void openStorePage() {
		// When no app can open the store link, the exception is caught and nothing happens.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DeviceInfo.packageName)));
		} catch (ActivityNotFoundException e) {
		}
	}

	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Shares the app name and a store link through the system chooser.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
				+ "\nhttps://market.android.com/details?id=" + DeviceInfo.packageName);
		startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
	}

	private void onMessage(Message msg) {
		switch (msg.what) {
		case 0: // start from game select or the custom panel: choose the album
			// Case 4 reads pendingGame, so message 0 has to come first.
			pendingGame = (CustomSettings) msg.obj;
			showScreen(SCREEN_ALBUM_CHOOSER);
			albumChooser.loadAlbum(0);
			break;
		case 1:
			// arg1 names the target screen; for the custom panel and the tour, arg2 picks the game
			// type or the tour page. Other arg1 values are ignored, and going to the main menu
			// also releases the game view.
			if (msg.arg1 == SCREEN_MAIN_MENU) {
				gameView.release();
				showScreen(SCREEN_MAIN_MENU);
			} else if (msg.arg1 == SCREEN_CUSTOM_PANEL) {
				showCustomPanel(msg.arg2);
			} else if (msg.arg1 == SCREEN_TOUR) {
				tourHelp.showTour(msg.arg2);
				showScreen(SCREEN_TOUR);
			}
			break;
		case 3: // more games
		case 7: // review this game
			openStorePage();
			break;
		case 4: // an album was picked
			// A new game on level 1, with the type, mode and settings from pendingGame.
			startNewGame((GameConfig) msg.obj, pendingGame.gameType, pendingGame.mode, 1, pendingGame);
			break;
		case 5:
			goBack();
			break;
		case 9: // a challenge from the album page
		case 10: // a bottle: start level 2 marks it
			GameConfig config = (GameConfig) msg.obj;
			// The mode is always 2 and the start level is 2 for message 10 and 1 for message 9.
			// The settings come with the config instead of from pendingGame.
			startNewGame(config, config.gameType, 2, msg.what == 10 ? 2 : 1, config.customSettings);
			break;
		case 11: // signed in or out on the album page
		case 12:
			// Messages 11, 12 and 20 all reload the chooser.
			albumChooser.reload();
			break;
		case 13: // licence refused for good
		case 14:
			Toast.makeText(this, R.string.license_refused, Toast.LENGTH_LONG).show();
			// Shows the refusal, then closes the activity.
			finish();
			break;
		case 15:
			// Built once and kept for later searches.
			if (imageSearch == null) {
				imageSearchView = getLayoutInflater().inflate(R.layout.image_search, null);
				imageSearch = new ImageSearchView(this, imageSearchView, handler);
			}
			showScreen(SCREEN_IMAGE_SEARCH);
			break;
		case 16:
			// A new gallery view is inflated on each message 16.
			galleryView = getLayoutInflater().inflate(R.layout.gallery_albums, null);
			new GalleryAlbumsView(this, bitmapCache, galleryView, bridge);
			showScreen(SCREEN_GALLERY);
			break;
		case 17: // resume a saved game
			// The loaded GameState goes through startGame as a new one does, so it gets a new
			// source and a fresh level setup.
			startGame((GameState) msg.obj);
			break;
		case 18: // delete a saved game and its preview
			// A GameState holding only the path is enough to delete the file. A game view showing
			// that save is reset, and the cached preview is removed by its pattern.
			GameState save = new GameState(this);
			save.filePath = (String) msg.obj;
			save.delete();
			if (gameView.isSameSavePath(save.filePath))
				gameView.reset();
			bitmapCache.remove(save.getPreviewPattern());
			break;
		case 19:
			shareApp();
			break;
		case 20:
			albumChooser.reload();
			break;
		case 21: // a new preview of a saved game
			// Drops the cached preview, so the new one is loaded next time.
			bitmapCache.remove((String) msg.obj);
			break;
		}
	}
}
