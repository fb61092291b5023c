/*
 * Serves a fixed 100 levels from resources with consecutive ids, level n using the base id plus
 * n-1. The base class's defaults apply for loading state and preloading.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceSource extends ImageSource {
    private Context context;
    public ResourceSource(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap decode(int level, BitmapFactory.Options opt) {
        // level images are consecutive resources starting at this id
        return BitmapFactory.decodeResource(this.context.getResources(),
                2131492874 + level -1, opt);
    }

    @Override
    public int getLevelCount() {
        // Fixed count; the loader stops past this level, so ids beyond the hundredth are never
        // decoded.
        return 100;
    }
}
