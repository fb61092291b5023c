/*
 * Robolectric tests of the game's data: saving and loading a GameState, level sizes, move scores,
 * picture loading from image sources, and saving pictures to favourites, collections and the
 * wallpaper with and without external storage. Code under test reports through handler, which
 * records every message into messages. waitFor runs the main looper until a message with the
 * wanted what shows up.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melmetro.android.game.yopuzzle.source.FavoritesSource;
import com.melmetro.android.game.yopuzzle.source.ImageSource;
import com.melmetro.android.game.yopuzzle.source.ResourceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies each message, because the looper recycles the original after
			// dispatch.
			messages.add(Message.obtain(msg));
		}
	};

	/**
	 * Every game here uses album "album-7" named "Seaside" with 100 files and starts on level 1.
	 * levelTotal is set to 100 by hand, since no picture source is made.
	 */
	private GameState newGame(int type, int mode, CustomSettings custom) {
		GameState game = new GameState(context);
		game.init(type, mode, 1, new Album("album-7", "Seaside", 100, 0, null), custom);
		game.levelTotal = 100;
		return game;
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 s in all. Each round runs the queued
	 * main-looper work, so messages from background threads get delivered. It returns the first
	 * recorded message with that what, in any order, or null on timeout.
	 */
	private Message waitFor(int what) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages)
				if (m.what == what)
					return m;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void savedGameLoadsBackAsSaved() throws Exception {
		CustomSettings custom = new CustomSettings();
		custom.rows = 4;
		custom.cols = 5;
		custom.shape = 12;
		custom.style = 1;
		GameState game = newGame(6, 2, custom);
		game.currentLevel = 3;
		game.levelTime = 40;
		game.background = 2;
		// The 30 here comes back as totalTime after loading.
		game.recordMove(30, 10);
		JSONObject board = new JSONObject().put("Shape", 12).put("Style", 1).put("Rows", 4).put("Cols", 5)
				.put("Distortion", 0).put("Rotation", 0).put("Cut", 0).put("Pieces", new JSONArray("[{\"x\":1}]"));
		// save returns 0 on success. The file must not contain "Seaside" as plain text, yet
		// loading restores the name.
		assertEquals(0, game.save(board));
		assertTrue(game.filePath.endsWith(".yo"));
		assertFalse(new String(Files.readAllBytes(new File(game.filePath).toPath())).contains("Seaside"));

		GameState loaded = new GameState(context);
		assertTrue(loaded.load(game.filePath));
		assertEquals("album-7", loaded.albumInfo.id);
		assertEquals("Seaside", loaded.albumInfo.name);
		assertEquals(100, loaded.albumInfo.files);
		assertEquals(6, loaded.gameType);
		assertEquals(2, loaded.gameMode);
		assertEquals(3, loaded.currentLevel);
		assertEquals(40, loaded.levelTime);
		assertEquals(2, loaded.background);
		assertEquals(game.totalScore, loaded.totalScore);
		assertEquals(30, loaded.totalTime);
		assertEquals(5, loaded.customSettings.cols);
		assertEquals(12, loaded.customSettings.shape);
		// Set by load, unlike for a new game.
		assertTrue(loaded.fromSave);
		assertEquals(1, loaded.pieces.getJSONObject(0).getInt("x"));
	}

	@Test
	public void aFileThatIsNotASaveLoadsAsFalse() throws Exception {
		File damaged = new File(context.getFilesDir(), "damaged.yo");
		try (FileOutputStream out = new FileOutputStream(damaged)) {
			// JSON holding only a TimeStamp fails to load, as does a missing file.
			out.write("{\"TimeStamp\":1}".getBytes());
		}
		assertFalse(new GameState(context).load(damaged.getPath()));
		assertFalse(new GameState(context).load(new File(context.getFilesDir(), "missing.yo").getPath()));
	}

	@Test
	public void levelsGrowWithProgressByTypeAndMode() {
		// Type 6, mode 0 at level 1 gives 3x3 pieces of shape 1 with snap distance 24. Level 8
		// widens this to 3x4, and level 100 reaches 8 rows with rotation 1.
		GameState jigsaw = newGame(6, 0, null);
		jigsaw.setupLevel();
		assertEquals(3, jigsaw.rows);
		assertEquals(3, jigsaw.cols);
		assertEquals(1, jigsaw.shape);
		assertEquals(24, jigsaw.snapDistance);
		jigsaw.currentLevel = 8;
		jigsaw.setupLevel();
		assertEquals(3, jigsaw.rows);
		assertEquals(4, jigsaw.cols);
		jigsaw.currentLevel = 100;
		jigsaw.setupLevel();
		assertEquals(8, jigsaw.rows);
		assertEquals(1, jigsaw.rotation);

		// Type 1, mode 1 at level 3 gives 2x3 with a snap distance of 32.
		GameState kid = newGame(1, 1, null);
		kid.currentLevel = 3;
		kid.setupLevel();
		assertEquals(2, kid.rows);
		assertEquals(3, kid.cols);
		assertEquals(32, kid.snapDistance);

		GameState turn = newGame(5, 0, null);
		turn.setupLevel();
		// Two nextLevel calls from level 1 bring type 5 to shape 2.
		turn.nextLevel();
		turn.nextLevel();
		assertEquals(2, turn.shape);

		CustomSettings custom = new CustomSettings();
		custom.rows = 6;
		custom.cols = 7;
		// Mode 2 takes its rows and columns from the custom settings, here 6x7.
		GameState swap = newGame(3, 2, custom);
		swap.setupLevel();
		assertEquals(6, swap.rows);
		assertEquals(7, swap.cols);
	}

	@Test
	public void moveScoreAddsTimeAndMovesButNeverFallsBelowTheBase() {
		CustomSettings custom = new CustomSettings();
		custom.rows = 4;
		custom.cols = 4;
		GameState game = newGame(3, 2, custom);
		game.setupLevel();
		// base 56, time part 50, time limit 165 for 4x4 at weight 1.0
		game.recordMove(10, 5);
		// The first move, 10 s and 5 moves, scores 22 + 56 + 24 = 102 over the base of 56.
		assertEquals(22 + 56 + 24, game.lastScore);
		// 1000 s with no moves scores only the base 56. That gives totalScore 102 + 56 = 158 and
		// totalTime 10 + 1000 = 1010.
		game.recordMove(1000, 0);
		assertEquals(56, game.lastScore);
		assertEquals(102 + 56, game.totalScore);
		assertEquals(1010, game.totalTime);
	}

	@Test
	public void builtInPicturesDecodeAndLoadScaledToTheBoard() throws Exception {
		// Album id "0" gives the built-in resource source of 100 levels, and level 101 decodes to
		// null.
		ImageSource source = ImageSource.create(context, new Album("0", "Built-in", 100, 0, null));
		assertTrue(source instanceof ResourceSource);
		assertEquals(240, source.decode(1, null).getWidth());
		assertEquals(320, source.decode(100, null).getHeight());
		assertNull(source.decode(101, null));

		// Loading level 1 into 120x200 posts message 0 first, then message 1 with the picture
		// scaled to 120x160.
		source.startLoading(1, 120, 200, handler);
		Bitmap loaded = (Bitmap) waitFor(1).obj;
		assertEquals(0, messages.get(0).what);
		assertEquals(120, loaded.getWidth());
		assertEquals(160, loaded.getHeight());
	}

	@Test
	public void aLevelAskedForWhilePreloadingItStillArrives() throws Exception {
		CountDownLatch preloading = new CountDownLatch(1), downloaded = new CountDownLatch(1);
		// decode always reports 40x40 bounds. Its first decode of level 2, the preload, counts
		// down preloading and then blocks until downloaded is released. isLoaded returning false
		// sends every level through decode.
		ImageSource album = new ImageSource() {
			@Override
			public Bitmap decode(int level, BitmapFactory.Options options) {
				options.outWidth = options.outHeight = 40;
				if (level == 2 && preloading.getCount() > 0) {
					preloading.countDown();
					try {
						downloaded.await();
					} catch (InterruptedException e) {
					}
				}
				return options.inJustDecodeBounds ? null : Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			}

			@Override
			public boolean isLoaded(int level) {
				return false;
			}

			@Override
			public boolean isPreloadEnabled() {
				return true;
			}

			@Override
			public int getLevelCount() {
				return 3;
			}

			@Override
			public String getKey() {
				return "web-album";
			}
		};
		// Loading level 1 starts the preload of level 2, which the preloading latch confirms.
		album.startLoading(1, 40, 40, handler);
		assertNotNull(waitFor(1));
		assertTrue(preloading.await(5, TimeUnit.SECONDS));
		messages.clear();
		// Level 2 is asked for while its preload is blocked; after the release, message 1 must
		// still arrive.
		album.startLoading(2, 40, 40, handler);
		downloaded.countDown();
		assertNotNull(waitFor(1));
	}

	@Test
	public void favoritesSavedByTheGameAreListedAsAnAlbum() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameState game = newGame(3, 0, null);
		// Level 4 of album "Seaside" saves as a file ending in Seaside_4.jpg, and message 4
		// carries its path.
		game.currentLevel = 4;
		GameActions actions = new GameActions(context, game, new ResourceSource(context));
		Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		actions.saveToFavorites(picture, handler);
		assertTrue(((String) waitFor(4).obj).endsWith("Seaside_4.jpg"));

		// This album gives the favourites source, which lists the one saved picture at its
		// 60-pixel width.
		FavoritesSource favorites = (FavoritesSource) ImageSource.create(context, new Album("1", "", 0, 1, null));
		assertEquals(1, favorites.getLevelCount());
		assertEquals(60, favorites.decode(1, null).getWidth());
		assertNull(favorites.decode(2, null));

		actions.saveToCollections(picture, handler);
		// Collections report the saved path in message 30, and the wallpaper call posts message 6.
		// RecordingWallpaperManager keeps the bitmap it was given.
		assertTrue(new File((String) waitFor(30).obj).exists());
		actions.setWallpaper(picture, handler);
		assertNotNull(waitFor(6));
		assertEquals(picture, stubs.RecordingWallpaperManager.wallpaper);
	}

	@Test
	public void withoutExternalStorageSavingFailsAndFavoritesAreEmpty() throws Exception {
		// With storage removed, favourites report failure with message 5 and collections with
		// message 31, and the favourites source lists nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GameActions actions = new GameActions(context, newGame(3, 0, null), new ResourceSource(context));
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		actions.saveToFavorites(picture, handler);
		actions.saveToCollections(picture, handler);
		assertNotNull(waitFor(5));
		assertNotNull(waitFor(31));
		assertEquals(0, new FavoritesSource(context).getLevelCount());
	}
}
