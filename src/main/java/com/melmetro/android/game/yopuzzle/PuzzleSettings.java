/*
 * Holds the game's settings as public fields backed by the default SharedPreferences, with one
 * shared instance. loadSettings copies the known keys into the fields, each with its default, and
 * bumps the stored run count. Each setter commits to storage first and then updates its field, so
 * memory and storage agree after the call. Generic save and get methods reach any key directly
 * without touching the fields.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.melmetro.android.game.yopuzzle.license.DeviceInfo;

public class PuzzleSettings {
    public int adCap;
    public int adMaxCap;
    public int adMinCap;
    public boolean enableAddToFavorites;
    public boolean enableBad;
    public boolean enableIad;
    public boolean enableMusic;
    public boolean enablePieceScale;
    public boolean enablePieceShadow;
    public boolean enablePieceSort;
    public boolean enablePiecesTray;
    public boolean enableRad;
    public boolean enableSavePuzzlePic;
    public boolean enableSetWallpaper;
    public boolean enableSound;
    /**
     * Never read from preferences or changed here; it starts true.
     */
    public boolean enabled = true;

    /**
     * Set only by getInstance(Context); the public constructor builds separate objects that do not
     * replace it.
     */
    private static PuzzleSettings instance;
    private SharedPreferences prefs;
    public boolean ratedGame;

    public long runCount;

    public int screenMode;
    public String masterName;
    public int traySizeMode;

    /**
     * Creates the instance on the first call; the context passed on later calls is ignored.
     */
    public static PuzzleSettings getInstance(Context context) {
        if (instance == null) {
            instance = new PuzzleSettings(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static PuzzleSettings getInstance() {
        return instance;
    }

    public PuzzleSettings(Context context) {
        // Using the application context keeps the long-lived instance from holding an Activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Accepts 1 through 8 only, e.g. 8 passes and 9 fails; the stored default of 0 loaded for
     * screen_mode fails too.
     */
    public static boolean isValidScreenMode(int sm) {
        if (sm <= 0 || sm >= 9) {
            return false;
        }
        return true;
    }

    /**
     * Until this runs, the fields hold Java defaults (false, 0, null), apart from enabled, not the
     * preference defaults used here.
     */
    public void loadSettings() {
        this.enableSound = this.prefs.getBoolean("enable_sound", true);
        this.enableMusic = this.prefs.getBoolean("enable_music", true);
        this.enableAddToFavorites = this.prefs.getBoolean("enable_add_to_favorites", true);
        this.enableSavePuzzlePic = this.prefs.getBoolean("enable_save_puzzle_pic", true);
        this.enableSetWallpaper = this.prefs.getBoolean("enable_set_wallpaper", true);
        this.enablePieceSort = this.prefs.getBoolean("enable_piece_sort", false);
        this.enablePieceShadow = this.prefs.getBoolean("enable_piece_shadow", false);
        this.enablePieceScale = this.prefs.getBoolean("enable_piece_scale", false);
        this.enablePiecesTray = this.prefs.getBoolean("enable_pieces_tray", false);
        this.traySizeMode = this.prefs.getInt("tray_size_mode", 0);
        this.enableBad = this.prefs.getBoolean("enable_bad", true);
        this.enableIad = this.prefs.getBoolean("enable_iad", true);
        this.enableRad = this.prefs.getBoolean("enable_rad", true);
        this.adCap = this.prefs.getInt("ad_cap", 120);
        this.adMinCap = this.prefs.getInt("ad_min_cap", 180);
        this.adMaxCap = this.prefs.getInt("ad_max_cap", 900);
        this.ratedGame = this.prefs.getBoolean("rated_game", false);
        this.masterName = this.prefs.getString("master_name", "");
        this.screenMode = this.prefs.getInt("screen_mode", 0);

        // The field keeps the value read, while storage gets that value plus one. With nothing
        // stored, the field is 1 and 2 is saved, and the next load reads 2. Each call to
        // loadSettings counts once more.
        this.runCount = this.prefs.getLong("run_count", 1);
        incrementRunCount();

        // Forces shadows off in memory only on older devices; the stored preference is left as it
        // was.
        if (!DeviceInfo.isIceCreamSandwichOrLater()) {
            this.enablePieceShadow = false;
        }
    }

    /**
     * Saves runCount + 1 without changing the field.
     */
    private void incrementRunCount() {
        saveLong("run_count", runCount + 1);
    }

    public void setEnableAddToFavorites(boolean flag) {
        saveBoolean("enable_add_to_favorites", flag);
        enableAddToFavorites = flag;
    }

    public void setEnableSavePuzzlePic(boolean flag) {
        saveBoolean("enable_save_puzzle_pic", flag);
        enableSavePuzzlePic = flag;
    }

    public void setEnableSetWallpaper(boolean flag) {
        saveBoolean("enable_set_wallpaper", flag);
        enableSetWallpaper = flag;
    }

    public void setEnablePieceShadow(boolean flag) {
        saveBoolean("enable_piece_shadow", flag);
        enablePieceShadow = flag;
    }

    public void setTraySizeMode(int sizeMode) {
        saveInt("tray_size_mode", sizeMode);
        traySizeMode = sizeMode;
    }

    public void setScreenMode(int screenMode) {
        saveInt("screen_mode", screenMode);
        this.screenMode = screenMode;
    }

    public void setEnableMusic(boolean flag) {
        saveBoolean("enable_music", flag);
        enableMusic = flag;
    }

    public void setEnableSound(boolean flag) {
        saveBoolean("enable_sound", flag);
        enableSound = flag;
    }

    public void setEnablePieceSort(boolean flag) {
        saveBoolean("enable_piece_sort", flag);
        enablePieceSort = flag;
    }

    public void setEnablePiecesTray(boolean flag) {
        saveBoolean("enable_pieces_tray", flag);
        enablePiecesTray = flag;
    }

    public void setEnablePieceScale(boolean flag) {
        saveBoolean("enable_piece_scale", flag);
        enablePieceScale = flag;
    }

    public void setRatedGame(boolean flag) {
        saveBoolean("rated_game", flag);
        ratedGame = flag;
    }

    public void setMasterName(String masterName) {
        saveString("master_name", masterName);
        this.masterName = masterName;
    }

    /**
     * Reads storage on each call; no field or setter here keeps user_name, and null means it was
     * never stored.
     */
    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    /**
     * commit writes synchronously on the calling thread, and each save method commits exactly one
     * key.
     */
    public void saveLong(String key, long value) {
        Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void saveInt(String key, int value) {
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveBoolean(String key, boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveString(String key, String value) {
        Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * These pass straight to storage, with the second argument as the default. They neither read
     * nor update the fields, so a value saved under a field's key through saveInt or the other
     * save methods appears in the field only after loadSettings.
     */
    public int getInt(String key, int value) {
        return prefs.getInt(key, value);
    }

    public boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public String getString(String key, String value) {
        return prefs.getString(key, value);
    }

    public long getLong(String key, long value) {
        return prefs.getLong(key, value);
    }
}
