/*
 * Serves the files in a favorites folder on external storage as levels numbered from 1, in the
 * order listFiles returns them. The folder is listed once, in the constructor.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.melmetro.android.game.yopuzzle.license.FileUtils;

import java.io.File;

public class FavoritesSource extends ImageSource {
    private Context context;
    private File[] files = null;
    private String favoritesDir = null;
    public FavoritesSource(Context context) {
        this.context = context;
        files = null;

        this.favoritesDir =
                Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "YoPuzzle2/favorites/";
        if (FileUtils.isExternalReadable()) {
            // The folder is listed only when external storage is readable; otherwise files stays
            // null and the level count is 0.
            files = (new File(this.favoritesDir)).listFiles();
        }
    }

    @Override
    public Bitmap decode(int level, BitmapFactory.Options opt) {
        if (files == null)
            return null;
        // Level n reads files[n-1], so level 1 is the first listed file; a level past the end
        // returns null.
        if (level > files.length)
            return null;
        return BitmapFactory.decodeFile(
                files[level-1].getAbsolutePath(), opt);
    }

    @Override
    public int getLevelCount() {
        if (files == null)
            return 0;
        return files.length;
    }
}
