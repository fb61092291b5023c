/*
 * Supplies a single image per album. The image is downloaded from the URL that PageKeys builds
 * from the album id into a temporary .webp file, decoded with the caller's options, and then the
 * file is deleted.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.PageKeys;
import com.melmetro.android.game.yopuzzle.license.NetworkUtils;

import java.io.File;

public class BottleSource extends ImageSource {
    private Context context;
    private Album album;
    public BottleSource(Context context, Album album) {
        this.context = context;
        this.album = album;
    }

    @Override
    public Bitmap decode(int level, BitmapFactory.Options opt) {
        String url = PageKeys.resolveUrl(this.album.id, null);
        // Each decode downloads the file again, and that includes the bounds-only pass the loader
        // runs first. A failed download returns null, which the loader reports as status 2.
        File file = NetworkUtils.downloadToTempFile(url, "bottle", ".webp");
        if (file == null)
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        file.delete();
        return bitmap;
    }

    @Override
    public int getLevelCount() {
        return 1;
    }
}
