/*
 * Serves search results as levels. Level n downloads the page URL that the album's SearchProvider
 * gives for result n-1 into a temporary .jpg, decodes it and deletes the file.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.SearchProvider;
import com.melmetro.android.game.yopuzzle.license.NetworkUtils;

import java.io.File;

public class NetworkSource extends ImageSource {
    private Context context;
    private SearchProvider searchProvider;
    public NetworkSource(Context context, Album album) {
        this.context = context;
        this.searchProvider = album.searchProvider;
    }

    @Override
    public Bitmap decode(int level, BitmapFactory.Options opt) {
        // Without a provider there are zero levels, so startLoading sends only status 8.
        if (this.searchProvider == null)
            return null;
        // Levels count from 1 and provider results from 0, so level 1 fetches result 0. Each
        // decode, the bounds-only pass included, downloads the file again.
        File file = NetworkUtils.downloadToTempFile(
                this.searchProvider.getPageUrl(level -1),
                "net", ".jpg");
        if (file == null)
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        // The temporary file is removed once decoded, so nothing is kept between the bounds pass
        // and the full decode.
        file.delete();
        return bitmap;
    }

    @Override
    public int getLevelCount() {
        if (this.searchProvider == null)
            return 0;
        return this.searchProvider.getResultCount();
    }
}
