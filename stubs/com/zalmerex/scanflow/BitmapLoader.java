/*
 * Stand-in for the zalmerex SDK's scan-flow bitmap loader (commercial SDK, not served by any
 * registry): decodes a page image in the background, sampled down to about the screen's size.
 */
package com.zalmerex.scanflow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.concurrent.Callable;

import bolts.Task;

public class BitmapLoader {

    public Task<Bitmap> loadFullScreenBitmap(final String path, WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        final int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        return Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
                    sampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                return BitmapFactory.decodeFile(path, options);
            }
        });
    }
}
