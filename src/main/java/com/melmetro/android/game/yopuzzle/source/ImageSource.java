/*
 * Base class and factory for puzzle image sources. Levels are numbered from 1; subclasses override
 * decode and getLevelCount. startLoading hands the work to a background LoaderThread. The thread
 * decodes the target level, scaled to fit the given width and height, and posts it to a Handler.
 * When the source allows preloading, it then walks the following levels with bounds-only decodes.
 * A running loader with the same key and level is reconfigured rather than replaced. handlerLock
 * guards the handler, size and target shared with the caller, and quitLock guards the quit flag.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.license.BitmapUtils;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageSource {
    /**
     * Source types 0 to 5 map to subclasses; any other type returns null.
     */
    public static ImageSource create(Context context, Album album) {
        ImageSource ret;
        switch(album.sourceType) {
        case 0:
            ret = new ResourceSource(context);
            break;
        case 1:
            ret = new FavoritesSource(context);
            break;
        case 2:
            ret = new WebSource(context, album);
            break;
        case 3:
            ret = new GallerySource(context, album);
            break;
        case 4:
            ret = new NetworkSource(context, album);
            break;
        case 5:
            ret = new BottleSource(context, album);
            break;
        default:
            ret = null;
            break;
        }
        return ret;
    }
    public Bitmap decode(int level, BitmapFactory.Options opt) {
        return null;
    }
    /**
     * The defaults report every level as loaded (so the loader never preloads) and a null key (so
     * a loader is never reused).
     */
    public boolean isLoaded(int level) {
        return true;
    }
    public String getKey() {
        return null;
    }
    public boolean isPreloadEnabled() {
        return false;
    }
    public boolean isCacheable() {
        return true;
    }
    public int getLevelCount() {
        return 0;
    }
    public int getImageCount() {
        return getLevelCount();
    }
    /**
     * Counts levels 1 through getLevelCount that isLoaded reports; with the defaults this equals
     * the level count.
     */
    public int getCachedCount() {
        int count = 0;
        int pageCount = getLevelCount();
        for(int i = 1; i <= pageCount; i++){
            if(isLoaded(i))
                count++;
        }
        return count;
    }
    /**
     * At most one loader is referenced per source; a replaced loader is only asked to quit, not
     * waited for.
     */
    private LoaderThread loader = null;

    /**
     * Message what codes sent: 8 when there are no levels (and nothing is loaded), 0 at start, 1
     * with a bitmap, 2 when decoding fails.
     */
    public void startLoading(int level, int width, int height, Handler handler) {
        // With no levels only 8 is sent and no thread starts.
        if (getLevelCount() <= 0) {
            handler.sendEmptyMessage(8);
            return;
        }

        // A level of 0 or below is treated as the first level.
        if (level <= 0)
            level = 1;
        // Sent before the reuse check, so the handler gets a start message even when a running
        // loader is only reconfigured.
        handler.sendEmptyMessage(0);
        // check if we can reuse the last loader.
        if (this.loader != null && this.loader.isAlive()         ) {
            String key = this.loader.getAlbumKey();
            if (this.loader.getCurrentLevel() == level &&
                    key != null &&
                    key.equals(getKey()) &&
                    this.loader.configure(handler, level, width, height)) {
                return;
            }

            this.loader.requestQuit();
            this.loader = null;
        }
        // The key is captured at construction, so later reuse checks compare against the key this
        // loader started with.
        this.loader = new LoaderThread(this, getKey());
        this.loader.configure(handler, level, width, height);
        this.loader.start();
        return;
    }

    /**
     * Only sets the quit flag. A decode already running still completes, but its bitmap is
     * recycled rather than sent.
     */
    public void cancel() {
        if (this.loader != null) {
            this.loader.requestQuit();
            this.loader = null;
        }
    }

    final class LoaderThread extends Thread {
        private boolean quitRequested = false;
        private ImageSource source = null;
        private Handler handler = null;
        /**
         * handlerLock guards size, handler, target and the pending and finished flags; quitLock
         * guards quitRequested alone.
         */
        private Lock handlerLock = new ReentrantLock();
        private Lock quitLock = new ReentrantLock();

        // configure
        private String albumKey;
        private int width;
        private int height;
        private int targetLevel;

        private int currentLevel;
        /**
         * Passes since the last target was set; preloading stops once this exceeds 10.
         */
        private int loadedCount = 0;
        // set by configure until the target is sent, and set for good when the loop has ended
        private boolean targetPending = false;
        /**
         * Once true, the loop looks for no more targets, so configure returns false and
         * startLoading starts a fresh thread.
         */
        private boolean finished = false;

        LoaderThread(ImageSource src, String albumKey) {
            this.source = src;
            this.albumKey = albumKey;
        }

        public int getCurrentLevel() {
            return this.currentLevel;
        }

        public String getAlbumKey() {
            return this.albumKey;
        }

        public void requestQuit() {
            Log.d("AlbumSourceAdapter", String.format("[%d] Require to quit thread.", this.getId()));
            this.quitLock.lock();
            this.quitRequested = true;
            this.quitLock.unlock();
        }

        /**
         * False when the loop has already ended, so the caller needs a new loader.
         */
        public boolean configure(Handler handler, int targetLevel, int width, int height) {
            // The size and handler are swapped under the lock, so the thread's next send or size
            // read uses the new values.
            this.handlerLock.lock();
            this.width = width;
            this.height = height;
            this.handler = handler;
            this.targetLevel = targetLevel;
            // Moving currentLevel to the target makes the next pass decode it. For example, a call
            // made while preloading level 7 with target 3 sends the loop back to level 3.
            this.currentLevel = this.targetLevel;
            this.targetPending = true;
            boolean accepted = !this.finished;
            this.handlerLock.unlock();
            return accepted;
         }

        /**
         * Moves on to the next level, or, when configure gave a target that is not sent yet, stays
         * on it with a fresh pass count. Returns false, marking the loop finished, when ending
         * and no such target waits.
         */
        private boolean nextPass(boolean ending) {
            // Three cases. A pending target keeps the current level and resets the pass count. An
            // ending pass with nothing pending marks the loop finished. Otherwise the loop
            // advances one level and counts one more pass.
            this.handlerLock.lock();
            boolean more = true;
            if (this.targetPending) {
                this.loadedCount = 0;
            } else if (ending) {
                this.finished = true;
                more = false;
            } else {
                this.currentLevel++;
                this.loadedCount++;
            }
            this.handlerLock.unlock();
            return more;
        }

        /**
         * Clearing targetPending marks the target as handled, so the next nextPass moves on
         * instead of staying.
         */
        private void sendStatus(int status) {
            this.handlerLock.lock();
            this.targetPending = false;
            if (this.handler != null)
                this.handler.sendEmptyMessage(status);
            this.handlerLock.unlock();
        }

        private boolean isQuitRequested() {
            this.quitLock.lock();
            boolean ret = this.quitRequested;
            this.quitLock.unlock();
            return ret;
        }

        /**
         * Sends message what 1 with the bitmap in obj, and clears targetPending as sendStatus
         * does.
         */
        private void sendBitmap(Bitmap bitmap) {
            this.handlerLock.lock();
            this.targetPending = false;
            if (this.handler != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = bitmap;
                this.handler.sendMessage(msg);
            }
            this.handlerLock.unlock();
        }

        @Override
            public void run() {
            Bitmap bitmap;
            BitmapFactory.Options options;
            this.loadedCount = 0;
            // Each pass checks for quit, then the pass limit, then the last level. It then fully
            // decodes the target or preloads another level, and ends through nextPass. Without
            // preloading, nextPass(true) stops the loop after the target unless a new target is
            // pending.
            while(true) {
                if (isQuitRequested()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Required quit.", this.getId()));
                    break;
                }

                // More than 10 passes after the last target ends the walk, unless configure has
                // set a new target.
                if (this.loadedCount > 10) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Reached max limit.", this.getId()));
                    if (nextPass(true))
                        continue;
                    break;
                }
                // Past the last level: with 100 levels, level 101 ends the loop unless a pending
                // target lies inside 1 to 100.
                if (this.currentLevel > this.source.getLevelCount()) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] All levels has loaded.", this.getId()));
                    // a target past the last level cannot be loaded either
                    if (nextPass(true) && this.currentLevel <= this.source.getLevelCount())
                        continue;
                    break;
                }
                // Only the target level is decoded to pixels and sent; every other level is
                // preloaded.
                if (this.currentLevel == this.targetLevel) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Load album:%s level:%d", this.getId(),
                            this.albumKey, this.currentLevel));
                    options = new BitmapFactory.Options();
                    // The first decode reads dimensions only; a source that downloads still
                    // fetches the file for it.
                    options.inJustDecodeBounds = true;
                    bitmap = this.source.decode(this.currentLevel, options);
                    // An unreadable target sends 2 and ends the thread.
                    if (options.outWidth < 1 || options.outHeight < 1) {
                        sendStatus(2);
                        break; // unable to decode the target.
                    }
                    // Fits the image inside width by height while keeping its aspect ratio. For
                    // 800x600 and a 1600x1600 image: r1=0.5, r2=0.375, r1>r2, so the target is
                    // 600x600. For a 2000x1000 image: r1=0.4, r2=0.6, so the target is 800x400.
                    float r1, r2, t1, t2;
                    this.handlerLock.lock();
                    // The size is copied under the lock because configure can change it from
                    // another thread.
                    int width = this.width, height = this.height;
                    this.handlerLock.unlock();
                    r1 = (float)width / (float)options.outWidth;
                    r2 = (float)height / (float)options.outHeight;
                    t1 = (float)width;
                    t2 = (float)options.outHeight * r1;
                    if (r1 > r2) {
                        t1 = (float)options.outWidth * r2;
                        t2 = (float)height;
                    }

                    // calculate sample size
                    options.inSampleSize =
                            BitmapUtils.calculateInSampleSize(options, (int) t1, (int) t2);
                    // The sample size from BitmapUtils shrinks the decode toward t1 by t2 before
                    // the exact scaling below.
                    options.inJustDecodeBounds = false;
                    // Before Lollipop the decode uses RGB_565, 16 bits per pixel with no alpha.
                    if (!DeviceInfo.isLollipopOrLater())
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = this.source.decode(this.currentLevel, options);
                    if (bitmap == null) {
                        sendStatus(2);
                        break; // unable to decode the target.
                    }
                    // A decoded size that differs from the fitted target, for example 1000x500
                    // against a target of 800x400, is scaled to the target exactly.
                    if (bitmap.getWidth() != t1 || bitmap.getHeight() != t2) {
                        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) t1, (int) t2, true);
                        // the scaled bitmap may be the source itself when the size is unchanged
                        if (newBitmap != null && newBitmap != bitmap) {
                            bitmap.recycle();
                            bitmap = newBitmap;
                        }
                    }
                    // A quit requested during the decode recycles the bitmap instead of sending
                    // it; the next pass then sees the quit and ends.
                    if (isQuitRequested()) {
                        if (bitmap != null)
                            bitmap.recycle();
                    } else {
                        sendBitmap(bitmap);
                    }
                } else {
                    // preload levels that aren't loaded yet
                    if (!this.source.isLoaded(this.currentLevel)) {
                        Log.d("AlbumSourceAdapter", String.format("[%d] Preload album:%s level:%d", this.getId(),
                                this.albumKey, this.currentLevel));
                        // Runs only a bounds-only decode for levels the source reports as not
                        // loaded; no pixels are decoded and nothing is sent.
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        this.source.decode(this.currentLevel, options);
                    }
                }

                // check if we can pre-load the next one; a target that configure gave during this
                // pass is loaded next instead of being skipped.
                if (!nextPass(!this.source.isPreloadEnabled())) {
                    Log.d("AlbumSourceAdapter", String.format("[%d] Pre-load is disable.", this.getId()));
                    break;
                }
            }

            Log.d("AlbumSourceAdapter", String.format("[%d] Thread has stop.", this.getId()));
        }
    }
}
