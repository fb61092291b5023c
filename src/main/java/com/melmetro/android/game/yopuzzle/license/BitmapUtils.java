/*
 * Static bitmap helpers. decodeSampledBitmap reads a file's dimensions first, uses
 * calculateInSampleSize to pick a reduction factor, then decodes at that reduced size and can
 * scale the result to an exact size. toGrayscale and createCompatibleBitmap each return a newly
 * created bitmap.
 */
package com.melmetro.android.game.yopuzzle.license;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class BitmapUtils {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // No reduction when the image fits both limits; otherwise the smaller of the two rounded
        // ratios is used. For 4000x3000 into 800x600 both ratios are 5. For 1000x500 into 300x300
        // they are 3 and 2, giving 2.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    static public Bitmap decodeSampledBitmap(String path, boolean createBitmap, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels. Both stay
        // -1 when the file can't be decoded, which returns null below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int width = options.outWidth;
        int height = options.outHeight;

        if ((width == -1 || height == -1)) {
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // When asked, the sampled bitmap is stretched to exactly reqWidth x reqHeight and the
        // intermediate one is freed, unless it already had that size and is the result itself.
        if (createBitmap) {
            Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            if (newbmp != bitmap)
                bitmap.recycle();
            bitmap = newbmp;
        }

        return bitmap;
    }

    static public Bitmap toGrayscale(Bitmap imgSrc) {
        int height = imgSrc.getHeight();
        Bitmap bmGrayscale = Bitmap.createBitmap(imgSrc.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns every pixel gray. The source is only read, and the result is
        // ARGB_8888 at the source's size.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(imgSrc, 0, 0, paint);
        return bmGrayscale;
    }

    static public Bitmap createCompatibleBitmap(int reqWidth, int reqHeight) {
        // RGB_565, used before Lollipop, takes two bytes per pixel and has no alpha channel;
        // ARGB_8888 takes four.
        if (DeviceInfo.isLollipopOrLater()) {
            return Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.RGB_565);
    }
}
