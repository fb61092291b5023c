/*
 * Hosts one puzzle session on a frame layout: it picks a board view by game type, asks the image
 * source to load the current level's picture, and moves the player through loading, playing,
 * pause, solved and finished screens. Loader replies, board events and screen buttons arrive as
 * numbered messages on a private handler, and handleMessage dispatches them. Requests such as exit
 * or preview are sent on to the handler passed in by the owner. A single gameState value, changed
 * through set_state or by direct assignment, decides how touches, keys, resume and saving behave.
 * A one-second timer counts play time only while in the gaming state.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.board.BoardView;
import com.melmetro.android.game.yopuzzle.board.ClassicBoardView;
import com.melmetro.android.game.yopuzzle.board.HolePuzzleView;
import com.melmetro.android.game.yopuzzle.board.PuzzleView;
import com.melmetro.android.game.yopuzzle.board.SimpleBoardView;
import com.melmetro.android.game.yopuzzle.board.SlidePuzzleView;
import com.melmetro.android.game.yopuzzle.board.SwapPuzzleView;
import com.melmetro.android.game.yopuzzle.board.TrayBoardView;
import com.melmetro.android.game.yopuzzle.board.TurnPuzzleView;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;
import com.melmetro.android.game.yopuzzle.screen.AllDoneView;
import com.melmetro.android.game.yopuzzle.screen.DriftBottleView;
import com.melmetro.android.game.yopuzzle.screen.GameMenuView;
import com.melmetro.android.game.yopuzzle.screen.LevelDoneView;
import com.melmetro.android.game.yopuzzle.source.ImageSource;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONObject;

public class PuzzleGameView extends FrameLayout
{
	// Game states
	private static final int STATE_RESTING = 0;
	private static final int STATE_GAMING = 1;
	private static final int STATE_COMPLETE = 2;
	private static final int STATE_FINISHED = 3;
	private static final int STATE_PAUSED = 4;

	/**
	 * Current phase, one of the STATE_ constants; touch, key, resume and save logic all branch on
	 * it.
	 */
	private int gameState = STATE_RESTING;
	/**
	 * Set by message 27 and cleared when the notice view is shown; in the finished state it
	 * decides whether touches bring the tray back.
	 */
	private boolean resumeRequested;
	/**
	 * Raised by every nextLevel; the first touch release in the finished state uses it to show the
	 * notice view once.
	 */
	private boolean hintShown;
	private int lastLevel;
	/**
	 * Image count taken from the picture store, passed with the current level to the board view.
	 */
	private int targetCount;
	/**
	 * Starts at 1 in startGame and grows by one on each nextLevel; above 10 it can trigger the
	 * rate dialog on exit.
	 */
	private int attempts;
	private int elapsedSeconds;
	/**
	 * Last load state passed to showLoadState; 1 means a picture was delivered, which
	 * resumePuzzleView and requestExit check.
	 */
	private int errorCode;
	private PuzzleSettings settings;
	private Time clock = new Time(Time.TIMEZONE_UTC);
	private Context context;
	private PuzzleView puzzleView;
	private DriftBottleView progressView;
	private AllDoneView noticeView;
	private LevelDoneView trayView;
	private ViewFlipper mainFlipper;
	private ViewFlipper loadFlipper;
	private View loadPictureLayout;
	/**
	 * Owner's handler, which receives the outgoing requests; uiHandler below receives this view's
	 * own events.
	 */
	private Handler messageHandler;
	private UiHandler uiHandler = new UiHandler(this);
	private ImageSource pictureStore;
	private GameMenuView menuView;
	private GameActions loadRequest;
	private GameState gameContext;
	private ImageView previewImage;
	/**
	 * Most recently built confirm dialog; showDialog reuses it only when the requested id matches.
	 */
	private ConfirmDialog dialog;

	public PuzzleGameView(Context context, Handler mh)
	{
		super(context);

		setFocusable(true);
		setFocusableInTouchMode(true);

		this.context = context;
		this.messageHandler = mh;

		settings = PuzzleSettings.getInstance();
		puzzleView = null;
		lastLevel = -1;
		// From the initial RESTING state, asking for RESTING is a no-op, so gameState stays
		// STATE_RESTING here.
		set_state(STATE_RESTING);

		initViews();
	}

	/**
	 * initLoadView must run first because it creates previewImage and loadPictureLayout, which are
	 * added here. The board view is later inserted at index 0, so these layers always draw above
	 * it.
	 */
	private void initViews()
	{
		mainFlipper = new ViewFlipper(context);
		mainFlipper.setFocusable(false);

		LayoutParams ps0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		LayoutParams ps1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

		initLoadView();
		addView(mainFlipper, ps0);
		mainFlipper.setVisibility(View.GONE);

		addView(previewImage, ps0);
		previewImage.setVisibility(View.GONE);

		addView(loadPictureLayout, ps1);
		loadPictureLayout.setVisibility(View.GONE);
    }

	/**
	 * reset removes any previous board before the new one is chosen. An unknown gameType returns
	 * early with puzzleView null and no picture loading started.
	 */
	public void startGame(GameActions requester)
	{
		reset();
		loadRequest = requester;
		gameContext = requester.game;
		pictureStore = requester.storage;
		gameContext.albumInfo.files = pictureStore.getImageCount();

		int t = gameContext.gameType;
		if (t == 6)
		{
			puzzleView = new BoardView(context, uiHandler);
		}
		else if (t == 1)
		{
			puzzleView = new TrayBoardView(context, uiHandler);
		}
		else if (t == 3)
		{
			puzzleView = new SimpleBoardView(context, uiHandler);
		}
		else if (t == 4)
		{
			puzzleView = new ClassicBoardView(context, uiHandler);
		}
		else if (t == 5)
		{
			puzzleView = new TurnPuzzleView(context, uiHandler);
		}
		else if (t == 2)
		{
			puzzleView = new HolePuzzleView(context, uiHandler);
		}
		else if (t == 7)
		{
			puzzleView = new SwapPuzzleView(context, uiHandler);
		}
		else if (t == 8)
		{
			puzzleView = new SlidePuzzleView(context, uiHandler);
		}
		else {
			return;
		}

		// Board events: 1 runs the solved flow, 2 posts message 19 to this view's own handler so
		// handleBack runs on a later pass, and 3 clears the edge highlight in the menu.
		puzzleView.set_message_handler(new PuzzleView.MessageListener() {
			@Override
			public void onMessage(int id) {

				switch (id)
				{
					case 1:
						onPuzzleSolved();
						break;

					case 2:
						uiHandler.sendEmptyMessage(19);
						SoundManager.playSound(2);
						break;

					case 3:
						menuView.setShowEdgeHighlight(false);
						break;

					default:
						break;
				}
			}
		});

		puzzleView.setGameContext(gameContext);
		errorCode = 0;
		addView(puzzleView, 0);

		requestFocus();

		// The game mode is kept in lastLevel, the image count becomes the level target, and the
		// attempt count starts at 1, before the first load begins.
		lastLevel = gameContext.gameMode;
		targetCount  = pictureStore.getImageCount();
		attempts = 1;

		// The skip-level button on the load screen is offered only for source type 4.
		if (gameContext.albumInfo.sourceType == 4){
			loadPictureLayout.findViewById(R.id.BtnSkipLevel).setVisibility(View.VISIBLE);
		}
		else
			loadPictureLayout.findViewById(R.id.BtnSkipLevel).setVisibility(View.GONE);

		// Menu items follow flags exposed by the board view, so each board type decides which
		// options the pause menu shows.
		menuView.setArrangeVisible(puzzleView.isDragging);
		menuView.setShowEdgeVisible(puzzleView.isAnimating);
		menuView.setJigsawSettingsVisible(puzzleView.isPaused);
		menuView.setShowEdgeHighlight(false);

		resetPuzzle();
	}

	/**
	 * Returns false when no game is active or the game has no save path, so a null argument never
	 * matches.
	 */
	public boolean isSameSavePath(String path)
	{
		if (gameContext == null)	{
			return false;
		}
		
		if (gameContext.filePath == null) {
			return false;
		}

		return gameContext.filePath.equals(path);
	}

	/**
	 * Rebuilds the level data and then reuses nextLevel with the bitmap already held by the board,
	 * without reloading the picture.
	 */
	public void restartLevel()
	{
		gameContext.setupLevel();
		nextLevel();
	}

	public void nextLevel() {
		puzzleView.startGame();
		hidePictureView();
		requestFocus();

		// Level data and the board's menu are updated only while the board is on screen.
		if (puzzleView.isShown()) {
			puzzleView.setLevel(gameContext.currentLevel, targetCount);
			resumePuzzleView();
		}

		previewImage.setVisibility(View.GONE);
		puzzleView.setEffectsVisible(false);

		elapsedSeconds = 0;
		hintShown = true;
		attempts++;
		// Assigned directly instead of through set_state, so gaming is entered from any phase,
		// including complete.
		gameState =  STATE_GAMING;
		startTimer();
	}

	/**
	 * set_state only moves to complete from gaming. Custom mode then shows a progress screen and
	 * asks the server about the album id. On the last level the score is recorded, the saved game
	 * is deleted and the notice view is built, but the view is shown later by a touch. Otherwise
	 * the score is recorded, the level advances, and the game is saved unless the source type is
	 * 4.
	 */
	public void onPuzzleSolved()
	{
		set_state(STATE_COMPLETE);
		pausePuzzleView();
		puzzleView.setEffectsVisible(true);

		if (loadRequest.isCustomMode())
		{
			if (progressView == null) {
				progressView = new DriftBottleView(context, uiHandler);
			}

			progressView.createView();
			showView(progressView.getRootView());
			String imgId = loadRequest.game.albumInfo.id;
			loadRequest.fetchServerMessage(imgId, uiHandler);
		}
		else if (loadRequest.isLastLevel())
		{
			gameState = STATE_FINISHED;
			gameContext.recordMove(elapsedSeconds, puzzleView.get_moves());
			// localGame is true only for source type 2, while savePuzzle treats type 4 as local;
			// each value is passed on as it stands.
			boolean localGame = gameContext.albumInfo.sourceType == 2;
			gameContext.delete();

			if (noticeView == null)	{
				noticeView = new AllDoneView(context, uiHandler, loadRequest);
			}

			noticeView.createView(localGame);
		}
		else 
		{
			gameContext.recordMove(elapsedSeconds, puzzleView.get_moves());
			gameContext.nextLevel();

			if (gameContext.albumInfo.sourceType != 4) {
				gameContext.save((JSONObject) null);
			}
		}
	}

	private void showNoticeView()
	{
		showView(noticeView.getRootView());
		resumeRequested = false;
	}

	/**
	 * Sends message 80 to the owner before showing the tray; showNextLevel and the stored last and
	 * total scores decide what the tray displays.
	 */
	private void showTray(boolean showNextLevel)
	{
		postMessageWhat(80);

		if (trayView == null) {
			trayView = new LevelDoneView(context, uiHandler, settings);
		}

		int lastScore  = gameContext.lastScore;
		int totalScore = gameContext.totalScore;
		trayView.show(gameContext.gameType, showNextLevel, lastScore, totalScore);
		showView(trayView.getRootView());
	}

	/**
	 * Clears the flipper only when the tray is the view it is currently showing.
	 */
	private void hideTrayIfShown()
	{
		if (trayView != null && isFlipperShowing(trayView.getRootView())) {
			hidePictureView();
		}
	}

	/**
	 * Measures the board so the image source can load a picture that fits. For example, a board
	 * measured at 720 by 960 asks for that size for the current level. The loader's replies come
	 * back through uiHandler into handleMessage.
	 */
	private void resetPuzzle()
	{
		set_state(STATE_RESTING);
		previewImage.setImageBitmap(null);
		puzzleView.updateBounds();
		Point pt = new Point();
		puzzleView.measureSize(pt);
		pictureStore.startLoading(gameContext.currentLevel, pt.x, pt.y, uiHandler);
	}

	/**
	 * Gaming restarts the timer and complete or finished keeps the board menu hidden. Paused
	 * resumes only when no screen is on the flipper and no dialog, preview or progress view is up.
	 */
	public void onResume()
	{
		switch (gameState)
		{
			case STATE_GAMING:
				startTimer();
				break;

			case STATE_COMPLETE:
			case STATE_FINISHED:
				pausePuzzleView();
				break;

			case STATE_PAUSED:
				if (mainFlipper.getCurrentView() == null && !isOverlayVisible()) {
					resumeGame();
				}
				break;

			default:
				break;
		}

		if (puzzleView != null) {
			puzzleView.resume();
		}

		requestFocus();
	}

	/**
	 * Stops the timer and pauses the board first. Progress is written only for a game that is not
	 * in custom mode, has a source type other than 4, and is gaming or paused. A failed screenshot
	 * write that throws is reported as code -3. A successful one sends message 21 with the path to
	 * the owner.
	 */
	public void savePuzzle()
	{
		if (gameState == STATE_GAMING) {
			stopTimer();
		}
		
		if (puzzleView != null) {
			puzzleView.pause();
		}
		
		boolean isLocalGame = gameContext.albumInfo.sourceType == 4;
		boolean isCustomMode = loadRequest.isCustomMode();

		if (puzzleView != null 
				&& !isCustomMode
				&& !isLocalGame
				&& (gameState == STATE_GAMING || gameState == STATE_PAUSED)) {
			
			int errCode = gameContext.save(puzzleView.toJson());
			if (errCode != 0)
			{
				String format = context.getResources().getString(R.string.msg_save_puzzle_file_failed);
				Toast.makeText(context, String.format(format, errCode), Toast.LENGTH_LONG).show();
			}

			String savePath = gameContext.getPreviewPattern();
			try {
				errCode = puzzleView.saveScreenshot(savePath);
			} catch (IOException e) {
				errCode = -3;
			}
			
			if (errCode == 0) {
				postMessage(21, 0, 0, savePath);
			}
			else
			{
				String format = context.getResources().getString(R.string.msg_save_puzzle_img_failed);
				Toast.makeText(context, String.format(format, errCode), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reposts itself every second for as long as it is scheduled, even when not gaming. It shows
	 * the time before counting the second, so the first tick shows 00:00 and then leaves
	 * elapsedSeconds at 1.
	 */
	private Runnable timerTick = new Runnable()
	{
		public void run()
		{
			if (gameState == STATE_GAMING)
			{
				puzzleView.set_game_time(getGameTime());
				elapsedSeconds++;
			}

			uiHandler.postDelayed(timerTick, 1000);
		}
	};
	
	/**
	 * Removing any pending tick first keeps exactly one tick chain running, however often
	 * startTimer is called.
	 */
	private void startTimer() {
		stopTimer();
		uiHandler.postDelayed(timerTick, 1000);
	}
	
	private void stopTimer() {
		uiHandler.removeCallbacks(timerTick);
	}
	
	/**
	 * Codes 0, 1, 2 and 8 are load states. Code 1 also carries the loaded bitmap in obj and starts
	 * play. The other codes come from the menu, tray, notice, progress and dialog screens.
	 */
	private void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 0:
				showLoadState(0);
				break;

			case 1:
				showLoadState(1);
				puzzleView.setBitmap((Bitmap)msg.obj);
				nextLevel();
				break;

			case 2:
				showLoadState(2);
				break;

			case 8:
				showLoadState(8);
				break;

			case 6:
				// Wallpaper, favorites and save replies all show the tray's next-level button
				// again, which was hidden when the request started.
				trayView.setNextLevelVisible(true);
				Toast.makeText(context, R.string.wallpaper_success, Toast.LENGTH_SHORT).show();
				break;

			case 7:
				trayView.setNextLevelVisible(true);
				Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
				break;

			case 4:
			case 30:
				trayView.setNextLevelVisible(true);
				String fn = (String)msg.obj;
				Toast.makeText(context, context.getResources().getString(R.string.msg_save_pic_success) + fn, Toast.LENGTH_LONG).show();
				break;
				
			case 5:
			case 31:
				trayView.setNextLevelVisible(true);
				Toast.makeText(context, R.string.msg_save_pic_failed, Toast.LENGTH_LONG).show();
				break;

			case -1:
				hideFlipperIfShowing();
				showMainMenuConfirm();
				break;

			case 10:
				noticeView.showNameAccepted();
				break;

			case 11:
				noticeView.showRetry();
				break;

			case 12:
				String mapName = (String)msg.obj;
				progressView.showMessage(mapName);
				break;

			case 13:
				Toast.makeText(context, R.string.dlg_dbottle_msg_failed, Toast.LENGTH_SHORT).show();
				break;
				
			case 19:
				handleBack();
				break;

			case 20:
				postMessageWhat(3);
				break;

			case 29:
				hideFlipperIfShowing();
				showSettingsDialog();
				break;

			case 22:
				puzzleView.startAnimation();
				resumeGame();
				break;

			case 14:
				hideFlipperIfShowing();
				showRestartConfirm();
				break;

			case 25:
				postMessageWhat(7);
				break;

			case 26:
				// Cycles the background index through 0 to 4; for example 4 becomes 5 and wraps to
				// 0.
				gameContext.background++;
				if (gameContext.background >= 5) {
					gameContext.background = 0;
				}

				puzzleView.setBackground(gameContext.background);
				break;

			case 32:
				sharePuzzle();
				break;
				
			case 21:
				hideFlipperIfShowing();
				showFadeInPreview();
				break;

			case 15:
				restartLevel();
				break;

			case 16:
				hidePictureView();
				resetPuzzle();
				break;

			case 28:
				menuView.setShowEdgeHighlight(puzzleView.isComplete());
				resumeGame();
				break;

			case 17:
				trayView.setNextLevelVisible(false);
				loadRequest.saveToFavorites(puzzleView.getBitmap(), uiHandler);
				break;

			case 23:
				setAsWallpaper();
				break;

			case 27:
				resumeRequested = true;
				showTray(true);
				break;

			case 18:
				showWallpaperConfirm();
				break;

			default:
				break;
		}
	}

	/**
	 * Allowed moves: resting only to gaming; gaming to anything; complete or finished only to
	 * resting; paused to gaming or resting. Any other request leaves gameState unchanged. Several
	 * methods assign gameState directly and bypass these rules.
	 */
	private void set_state(int newState)
	{
	    switch (gameState)
		{
	    	case STATE_RESTING:
	    		if (newState == STATE_GAMING) {
	    			gameState = STATE_GAMING;
	    		}
				break;

			case STATE_GAMING:
				gameState = newState;
				break;

			case STATE_COMPLETE:
			case STATE_FINISHED:
				if (newState == STATE_RESTING) {
					gameState = STATE_RESTING;
				}
				break;

			case STATE_PAUSED:
				if (newState == STATE_GAMING) {
					gameState = STATE_GAMING;
				}
				if (newState == STATE_RESTING) {
					gameState = STATE_RESTING;
				}
				break;
	    }
	}

	/**
	 * Asks for confirmation instead of leaving when in custom mode, not yet solved, and the
	 * picture has loaded. Otherwise the game is saved and messages 80 then 1 go to the owner.
	 * Unless the game was rated, the rate dialog appears when finished, when runCount is a
	 * multiple of 10 (0 counts), or when attempts exceeds 10.
	 */
	private void requestExit()
	{
		if (loadRequest.isCustomMode()
				&& gameState != STATE_COMPLETE
				&& errorCode == 1)
		{
			showCancelConfirm();
			
			return;
		}
		
		savePuzzle();
		postMessageWhat(80);
		postMessageWithArgs(1, 0, 0);

		if (!settings.ratedGame)
		{
			if (gameState == STATE_FINISHED) {
				showRateDialog();
			}
			else if (settings.runCount % 10 == 0) {
				showRateDialog();
			}
			else if (attempts > 10) {
				showRateDialog();
			}
		}
	}
	
	private void postMessage(int msg, int arg1, int arg2, Object obj)
	{
		Message m = messageHandler.obtainMessage(msg, arg1, arg2, obj);
		messageHandler.sendMessage(m);
	}
	
	private void postMessageWithArgs(int msg, int arg1, int arg2)
	{
		postMessage(msg, arg1, arg2, null);
	}

	private void postMessageWhat(int w)
	{
		postMessage(w, 0, 0, null);
	}

	private void hidePictureView()
	{
		mainFlipper.removeAllViews();
		mainFlipper.setVisibility(View.GONE);
	}

	/**
	 * The flipper holds one screen at a time; showing one also hides the load layout and the
	 * preview.
	 */
	private void showView(View v)
	{
		loadPictureLayout.setVisibility(GONE);
		previewImage.setVisibility(GONE);
		
		mainFlipper.removeAllViews();
		mainFlipper.addView(v);
		mainFlipper.setVisibility(View.VISIBLE);
	}

	/**
	 * The timer stops before the pause menu appears, so paused time is not counted.
	 */
	private void pauseGame()
	{
		stopTimer();
		showPauseView();
		pausePuzzleView();
		gameState = STATE_PAUSED;
	}

	private void resumeGame()
	{
		startTimer();
		hideFlipperIfShowing();
		resumePuzzleView();
		gameState = STATE_GAMING;
	}

	/**
	 * Back or menu, or board event 2, toggles between gaming and paused; other states ignore it.
	 */
	private void handleBack()
	{
		switch (gameState)
		{
			case STATE_PAUSED:
				resumeGame();
				break;

			case STATE_GAMING:
				pauseGame();
				break;
		}
	}

	/**
	 * Clears the flipper only when it is showing the pause menu, so tray, notice or progress
	 * screens stay.
	 */
	private void hideFlipperIfShowing() {
		if (mainFlipper.getCurrentView() == menuView.getRootView()) {
			hidePictureView();
		}
	}

	private void showPauseView() {
		showView(menuView.getRootView());
	}

	private void showFadeInPreview() {
		Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		in.setDuration(250);
		previewImage.setAnimation(in);
		Bitmap bm = puzzleView.getBitmap();
		previewImage.setImageBitmap(bm);
		previewImage.setVisibility(View.VISIBLE);
	}

	private void hideFadeOutPreview() {
		Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		out.setDuration(250);
		previewImage.setAnimation(out);
		previewImage.setVisibility(View.GONE);
	}
	
	/**
	 * A repeat of the current state is ignored while the load layout is visible. State 1 hides the
	 * layout. States 2 and 8 show flipper child 1 with an error text, and the reload button only
	 * for 2. Any other state, such as 0, shows child 0. Every call records the state in errorCode
	 * and hides the flipper and preview.
	 */
	private void showLoadState(int state)
	{
		if (state == errorCode && isLoadViewShown()) {
			return;
		}

		boolean rebuild = true;
		boolean showLoadView = true;

		errorCode = state;
		if (state == 1)
		{
			showLoadView = false;
			rebuild = false;
		}
		else if (state == 2) {
			((TextView)loadFlipper.findViewById(R.id.LoadErrorTips)).setText(R.string.text_load_exception);
			loadFlipper.findViewById(R.id.BtnReload).setVisibility(View.VISIBLE);
		}
		else if (state == 8) {
			((TextView)loadFlipper.findViewById(R.id.LoadErrorTips)).setText(R.string.text_no_picture);
			loadFlipper.findViewById(R.id.BtnReload).setVisibility(View.GONE);
		}
		else {
			rebuild = false;
		}

		hidePictureView();
		previewImage.setVisibility(View.GONE);

		if (rebuild) {
			loadFlipper.setDisplayedChild(1);
		}
		else {
			loadFlipper.setDisplayedChild(0);
		}

		if (showLoadView) {
			loadPictureLayout.setVisibility(View.VISIBLE);
		}
		else {
			loadPictureLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats the elapsed seconds as minutes and seconds through a UTC Time set to epoch milliseconds,
	 * e.g. 125 seconds gives 125000 ms and "02:05". Past 59 minutes the minutes wrap back to 00
	 * because hours are not shown.
	 */
	private String getGameTime()
	{
		clock.set(1000 * elapsedSeconds);
		return clock.format("%M:%S");
	}

	/**
	 * Shows the board menu only after a picture has loaded, that is when errorCode is 1.
	 */
	public void resumePuzzleView()
	{
		if (errorCode != 1) {
			return;
		}

		if (puzzleView != null) {
			puzzleView.setMenuVisible(true);
		}
	}

	public void pausePuzzleView()
	{
		if (puzzleView != null) {
			puzzleView.setMenuVisible(false);
		}
	}

	/**
	 * Dropping every callback and message also stops the timer; the pending load is cancelled
	 * before the board is removed.
	 */
	public void release()
	{
	    uiHandler.removeCallbacksAndMessages(null);
	    
		if (pictureStore != null) {
			pictureStore.cancel();
		}
		
		reset();
	}

	private boolean isLoadViewShown() {
		return loadPictureLayout.isShown();
	}

	/**
	 * Builds the pause menu, the load layout with its three buttons, and the preview image.
	 * Tapping the preview fades it out and resumes play.
	 */
	private void initLoadView()
	{
	   	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
	   	menuView = new GameMenuView(context, uiHandler);
	   	menuView.createView();

    	loadPictureLayout = inflater.inflate(R.layout.load_picture, null, false);
    	loadPictureLayout.setFocusable(false);
    	loadPictureLayout.setClickable(true);
    	
    	Button b = (Button)loadPictureLayout.findViewById(R.id.BtnReload);
    	b.setOnClickListener(buttonListener);
    	b = (Button)loadPictureLayout.findViewById(R.id.BtnMainMenu);
    	b.setOnClickListener(buttonListener);
        b = (Button)loadPictureLayout.findViewById(R.id.BtnSkipLevel);
        b.setOnClickListener(buttonListener);

    	loadFlipper = (ViewFlipper)loadPictureLayout.findViewById(R.id.LoadPictureFlipper);
    	setRandomFlipAnimation(context, loadFlipper);

		previewImage = new ImageView(context);
		previewImage.setLayoutParams( new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) );
		previewImage.setAdjustViewBounds(true);
		previewImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				SoundManager.playSound(2);
				hideFadeOutPreview();
				resumeGame();
			}
		});
    }

    private void showRestartConfirm() {

		showDialog(0);
	}

	private void showWallpaperConfirm() {
		showDialog(1);
	}

	private void showRateDialog() {
		showDialog(2);
	}

	private void showCancelConfirm() {

		showDialog(3);
	}

	private void showMainMenuConfirm() {
		showDialog(4);
	}

	/**
	 * Reopens the existing dialog when it has the same id; otherwise a new one replaces it. Only
	 * the rate dialog (id 2) shows the checkbox and uses a "don't show" label for the negative
	 * button.
	 */
	private void showDialog(int what)
	{
		if (dialog != null && dialog.getDialogId() == what) {
			dialog.show();
			return;
		}

		String strMsg, strTitle;
		boolean cbVisible = false;
		int msgId;
		int noId = android.R.string.no;

		switch (what)
		{
			case 0:
				msgId = R.string.msg_confirm_restart;
				break;

			case 1:
				msgId = R.string.confirm_wallpaper;
				break;

			case 2:
				noId = R.string.btn_dont_show;
				msgId = R.string.confirm_rategame;
				cbVisible = true;
				break;

			case 3:
				msgId = R.string.dlg_dbottle_cancel_msg;
				break;

			case 4:
				msgId = R.string.dlg_return_to_main_menu;
				break;

			default:
				msgId = 0;
				break;
		}

		strTitle = context.getString(R.string.app_name);
		strMsg = context.getString(msgId);

		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
		builder.setTitle( strTitle )
				.setMessage(strMsg)
				.setPositiveButton(android.R.string.yes)
				.setCheckBoxVisible(cbVisible);
		if (noId != 0) {
			builder.setNegativeButton(noId);
		}
		builder.setOnClickListener(dialogListener);

		dialog = builder.create(what);

		dialog.show();
	}

	/**
	 * Reports false while the flipper is hidden, even if v is still its current child.
	 */
	private boolean isFlipperShowing(View v)
	{
		if (mainFlipper.getVisibility() != VISIBLE) {
			return false;
		}

		return mainFlipper.getCurrentView() == v;
	}

	/**
	 * A showing dialog, a visible preview, or the progress screen on the flipper counts as an
	 * overlay; these block resume by touch, back or onResume.
	 */
	private boolean isOverlayVisible()
	{
		if (dialog != null && dialog.isShowing()) {
			return true;
		}

		if (previewImage != null && previewImage.getVisibility() == VISIBLE) {
			return true;
		}

		if (progressView != null && mainFlipper.getCurrentView() == progressView.getRootView()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Always returns true, so every touch is consumed. When solved, a press hides the tray and a
	 * release shows it without the next-level option. When finished, the first release after
	 * nextLevel shows the notice, and later releases show the tray only if resumeRequested is set.
	 * Game types 6 and 1 still pass touches to the board after solving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();

		switch (gameState)
		{
			case STATE_GAMING:
				if (puzzleView != null) {
					puzzleView.handleTouch(event, action, x, y);
				}
				break;

			case STATE_COMPLETE:
				if (isOverlayVisible()) {
					break;
				}

				if (action == MotionEvent.ACTION_DOWN) {
					hideTrayIfShown();
				}
				else if (action == MotionEvent.ACTION_UP) {
					showTray(false);
				}

				if ((gameContext.gameType == 6 || gameContext.gameType == 1)
						&& puzzleView != null) {

					puzzleView.handleTouch(event, action, x, y);
				}
				break;

			case STATE_FINISHED:
				if (isOverlayVisible()) {
					break;
				}

				if (action == MotionEvent.ACTION_DOWN)
				{
					if (resumeRequested) {
						hideTrayIfShown();
					}
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					if (hintShown)
					{
						showNoticeView();
						hintShown = false;
					}
					else if (resumeRequested) {
						showTray(true);
					}
				}

				if ((gameContext.gameType == 6 || gameContext.gameType == 1)
					&& puzzleView != null) {
				
					puzzleView.handleTouch(event, action, x, y);
				}
				break;
				
			case STATE_PAUSED:
				if (action == MotionEvent.ACTION_UP && !isOverlayVisible()) {
					resumeGame();
				}
				break;
		}

		return true;
	}
	
	/**
	 * Menu and back are consumed even while an overlay is up; they only toggle pause when nothing
	 * covers the game.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				if (!isOverlayVisible()) {
					handleBack();
				}
				return true;
		}
		
		return false;
	}

	/**
	 * Picks fade or slide transitions at random, each with even odds, once per call.
	 */
	public static void setRandomFlipAnimation(Context context, ViewFlipper vf) {

		Random rnd = new Random();
		if (rnd.nextBoolean()) {

			vf.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		}
		else {
			vf.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
			vf.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
		}
	}

	/**
	 * Stops the timer, clears the preview and flipper, and releases the board. Afterwards
	 * puzzleView is null until startGame builds a new one.
	 */
	public void reset()
	{
		set_state(STATE_RESTING);
        stopTimer();
		previewImage.setImageBitmap(null);
        previewImage.setVisibility(GONE);
		hidePictureView();
		
		if (puzzleView != null) {
			removeView(puzzleView);
			puzzleView.release();
		}
		
		puzzleView = null;
	}

	/**
	 * Fills the controls from the current settings. A stored tray size mode outside 0 to 2 is
	 * reset to 0, so a value of 3 shows as 0. The dialog is stored as id 5 in the dialog field, so
	 * isOverlayVisible sees it.
	 */
	private void showSettingsDialog()
	{
		Context context = this.context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.jigsaw_settings, null);

		CheckBox cb = (CheckBox)view.findViewById(R.id.cb_pieces_tray);
		cb.setChecked(settings.enablePiecesTray);

		Spinner sp = (Spinner)view.findViewById(R.id.sp_tray_size_modes);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.tray_size_modes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sp.setAdapter(adapter);
		if (settings.traySizeMode < 0 || settings.traySizeMode > 2) {
			settings.traySizeMode = 0;
		}

		sp.setSelection(settings.traySizeMode);

		cb = (CheckBox)view.findViewById(R.id.cb_piece_sort);
		cb.setChecked(settings.enablePieceSort);

		cb = (CheckBox)view.findViewById(R.id.cb_piece_shadow);
		cb.setChecked(settings.enablePieceShadow);
		
		cb = (CheckBox)view.findViewById(R.id.cb_piece_scale);
		cb.setChecked(settings.enablePieceScale);
        cb.setVisibility(GONE);

		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
		builder.setTitle(context.getString(R.string.settings));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only a click reported as 2 copies the controls into the settings. The tray is
				// refreshed only when its size mode changed. Every button still plays the sound
				// and resumes play.
				if (which == 2)
				{
					CheckBox cb = (CheckBox)view.findViewById(R.id.cb_pieces_tray);
	                settings.setEnablePiecesTray(cb.isChecked());

	                cb = (CheckBox)view.findViewById(R.id.cb_piece_shadow);
	                settings.setEnablePieceShadow(cb.isChecked());

	                cb = (CheckBox)view.findViewById(R.id.cb_piece_sort);
	                settings.setEnablePieceSort(cb.isChecked());

	                cb = (CheckBox)view.findViewById(R.id.cb_piece_scale);
	                settings.setEnablePieceScale(cb.isChecked());

	                Spinner sp = (Spinner)view.findViewById(R.id.sp_tray_size_modes);
	                int pos = sp.getSelectedItemPosition();
	                if (settings.traySizeMode != pos)
	                {
		                settings.setTraySizeMode(pos);
		                puzzleView.refreshTray(pos);
	                }

	                puzzleView.onSolved();
				}

				SoundManager.playSound(2);
				resumeGame();
			}
		};

        builder.setPositiveButton(android.R.string.yes);
        builder.setNegativeButton(android.R.string.cancel);
		builder.setOnClickListener(listener);
		builder.setView(view);

		dialog = builder.create(5);
		dialog.show();
	}

	/**
	 * For click 2: id 0 restarts the level, 1 starts the wallpaper request, 2 sends message 7, 3
	 * saves and sends message 1, and 4 runs the exit flow. For click 3: id 2 marks the game rated,
	 * ids 0 and 3 resume, and id 4 resumes only when paused.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			ConfirmDialog d = (ConfirmDialog)dialog;
			SoundManager.playSound(2);

			if (which == 2)
			{
				switch (d.getDialogId())
				{
				case 0:
					hidePictureView();
					restartLevel();
					break;
					
				case 1:
					trayView.setNextLevelVisible(false);
					loadRequest.setWallpaper(puzzleView.getBitmap(), uiHandler);
					break;
					
				case 2:
					postMessageWhat(7);
					break;
					
				case 3:
					savePuzzle();
					postMessageWithArgs(1, 0, 0);
					break;
					
				case 4:
					requestExit();
					break;
				}
			}
			else if (which == 3)
			{
				switch (d.getDialogId())
				{
					case 2:
						settings.setRatedGame(true);
						break;
						
					case 0:
					case 3:
						resumeGame();
						break;

	                case 4:
						if (gameState == STATE_PAUSED) {
							resumeGame();
						}
						break;
				}
			}
		}
	};

	/**
	 * Hides the next-level button until a reply message shows it again, hands the board bitmap to
	 * saveToCollections, and then recycles that bitmap.
	 */
	private void setAsWallpaper() {

		trayView.setNextLevelVisible(false);
		Bitmap bm = puzzleView.getPuzzleBitmap();
		loadRequest.saveToCollections(bm, uiHandler);
		if (bm != null) {
			bm.recycle();
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 to a temp file. The file is exposed through a
	 * FileProvider authority of the package name plus ".provider", and the read-grant flag lets
	 * the chosen app open the content URI.
	 */
	private void sharePuzzle()
	{
		Bitmap bm = puzzleView.getPuzzleBitmap();
		if (bm == null) {
			return;
		}

		try
		{
			File fnx = File.createTempFile("share", ".jpg");

			FileOutputStream fos = new FileOutputStream(fnx);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			bm.recycle();

			String authority = DeviceInfo.packageName + ".provider";
			Uri fn = FileProvider.getUriForFile(context, authority, fnx);

			Intent in = new Intent();
			in.setAction(Intent.ACTION_SEND);
			in.setType("image/jpeg");
			in.putExtra(Intent.EXTRA_STREAM, fn);
			String s = context.getString(R.string.app_name)
					+ "\nhttps://market.android.com/details?id="
					+ DeviceInfo.packageName;
			in.putExtra(Intent.EXTRA_TEXT, s);

			in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			context.startActivity(Intent.createChooser(in, context.getString(R.string.share_with)));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the view only weakly, so queued messages do not keep it alive; a message that arrives
	 * after the view is collected is dropped.
	 */
	private static class UiHandler extends Handler
	{
		private final WeakReference<PuzzleGameView> outer;

		public UiHandler(PuzzleGameView view) {
			outer = new WeakReference<PuzzleGameView>(view);
		}

		@Override
		public void handleMessage(Message msg)
		{
			PuzzleGameView view = outer.get();
			if (view != null) {
				view.handleMessage(msg);
			}
		}
	}

	private View.OnClickListener buttonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			SoundManager.playSound(2);

			switch (v.getId())
			{
				case R.id.BtnReload:
					hidePictureView();
					resetPuzzle();
					break;

				// Advances the level data before reloading, so the picture for the next level is
				// requested instead of the current one.
				case R.id.BtnSkipLevel:
					hidePictureView();
					gameContext.nextLevel();
					resetPuzzle();
					break;

				case R.id.BtnMainMenu:
					hidePictureView();
					requestExit();
					break;
			}
		}
	};
}
