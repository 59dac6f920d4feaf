package com.jaldetor.camscan.crop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Test pictures: a light page, tilted, on a dark ground; and waiting for background work. */
final class Pictures {
    /**
     * The picture's size; CORNERS and NEAR are in these pixels.
     */
    static final int WIDTH = 600, HEIGHT = 800;
    /** The page's corners: top-left, top-right, bottom-right, bottom-left. */
    static final int[] CORNERS = {120, 110, 480, 150, 450, 700, 90, 660};
    /** How near a corner found must come, in the picture's pixels (6% of its width). */
    static final int NEAR = 36;

    static File page(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Bitmap bitmap() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A dark ground under a light page gives the edges the corner search looks for.
        canvas.drawColor(Color.rgb(40, 38, 36));
        Path path = new Path();
        path.moveTo(CORNERS[0], CORNERS[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(CORNERS[i], CORNERS[i + 1]);
        }
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(236, 232, 222));
        canvas.drawPath(path, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // Eight dark bars, y 250 to 530, stand for lines of text. They lie well inside the page,
        // so they add no outer edge.
        for (int y = 250; y < 560; y += 40) {
            canvas.drawRect(170, y, 400, y + 12, paint);
        }
        return bitmap;
    }

    /** A JPEG file decoded from its bytes (BitmapFactory.decodeFile can't close its stream here). */
    static Bitmap decode(File file) throws Exception {
        byte[] jpg = java.nio.file.Files.readAllBytes(file.toPath());
        return android.graphics.BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
    }

    static int luma(int color) {
        // The weights are in thousandths and sum to 1000, so white gives 255. The ground
        // (40,38,36) gives 38, the page 232 and the bars 30.
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /** Share of the pixels that are neither near black nor near white. */
    static float greyShare(Bitmap bitmap) {
        int grey = 0, n = 0;
        // Every third pixel each way: 200 × 267 = 53400 samples for 600×800. A bitmap with no
        // pixels gives 0/0, which is NaN.
        for (int y = 0; y < bitmap.getHeight(); y += 3) {
            for (int x = 0; x < bitmap.getWidth(); x += 3, n++) {
                int l = luma(bitmap.getPixel(x, y));
                // The drawn colours all fall outside 40..215, so only blended edges and JPEG noise
                // count as grey.
                if (l > 40 && l < 215) grey++;
            }
        }
        return grey / (float) n;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Results posted back by background work run only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
