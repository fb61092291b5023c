/*
 * Decodes levels of a gallery album by asking GalleryQuery for the file path of image number level
 * in album id. The level count comes from the album record.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.license.GalleryQuery;

public class GallerySource extends ImageSource {
    private Context context;
    private final Album album;
    public GallerySource(Context context, Album album) {
        this.context = context;
        this.album = album;
    }

    @Override
    public Bitmap decode(int level, BitmapFactory.Options opt) {
        String file = GalleryQuery.getImagePath(
                this.context.getContentResolver(),
                this.album.id, level);
        // A null path yields a null bitmap, which the loader reports as a decode failure.
        if (file == null)
            return null;
        return BitmapFactory.decodeFile(file, opt);
    }

    @Override
    public int getLevelCount() {
        // Taken from the album record, not queried again.
        return this.album.files;
    }
}
