package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.jaldetor.view.SingleTouchView;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.billing.AdFailureListener;
import app.billing.AdLoadListener;
import app.billing.ListenerForwarder;
import app.filemenu.AppPrefs;
import app.glide.AppRequestManager;
import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

/**
 * The app's static helpers for images, views, ads, page names and time, used from every screen.
 */
public class ImageUtils {

    // ---- keys, time ----

    /**
     * Hex digest (upper case) of the first signing certificate of the package, made with the named
     * algorithm ("SHA1"); null when the package or algorithm is unknown.
     */
    public static String getSignature(Context context, String packageName, String algorithm) {
        // A PackageManager.NameNotFoundException for an unknown package lands in the catch below
        // and gives null.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // A package with no signatures gives null here instead of failing on signatures[0].
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Java's standard name is "SHA-1", so the short form callers pass is mapped; any other
            // name is passed on unchanged.
            String name = algorithm.equalsIgnoreCase("SHA1") ? "SHA-1" : algorithm;
            byte[] digest = MessageDigest.getInstance(name).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking makes the byte an int from 0 to 255, so each byte writes exactly two
                // digits; a 20-byte SHA-1 digest gives 40 characters.
                hex.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored keys are encrypted with the signing certificate of the published build; they stay
     * hidden here: nothing is decoded and the answer is always null, so each caller's failure path
     * runs (no SDK licence, no cloud client, no OCR key).
     */
    public static String decrypt(String cipherText, String key) {
        return null;
    }

    /**
     * Network time in milliseconds, read from the Date header of an HTTPS answer; 0 when the
     * network or the header is missing (callers treat 0 as a failed check).
     */
    public static long getServerTime() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://www.google.com").openConnection();
            // HEAD fetches only the headers; the Date header is all that is read.
            connection.setRequestMethod("HEAD");
            // With both timeouts a call can block for about 20 seconds. On the main thread Android
            // refuses network calls; that exception is caught and 0 comes back.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            // getDate() gives 0 when the answer has no Date header, the same value as a failed
            // connection.
            return connection.getDate();
        } catch (Exception e) {
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The end of the OCR period that holds serverTime, as "yyyyMMddHHmmssSSS" (UTC steps). Periods
     * are one month long (five minutes with MyApplication.istestocr) and run from the subscription
     * start, or, after a free trial, from the end of the trial period already stored in settings.
     * Returns "" when the start is unknown.
     */
    public static String calcPeriodTime(boolean haveTrial, String subscribeAt, long serverTime, AppPrefs settings) {
        // After a trial the periods continue from the stored trial period end, not from the
        // subscription time.
        String start = haveTrial ? settings.getPeriodTime() : subscribeAt;
        if (start == null || start.equals("")) {
            return "";
        }
        // The format has no zone of its own, so parsing and formatting both use the device's
        // default zone and the text in and out agree.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        try {
            GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(format.parse(start).getTime());
            // Steps until the end is strictly after serverTime, so a time exactly on a period end
            // starts the next period. A start already later than serverTime, including serverTime
            // 0, is returned unchanged.
            while (c.getTimeInMillis() <= serverTime) {
                if (MyApplication.istestocr) {
                    c.add(Calendar.MINUTE, 5);
                } else {
                    // Adding a month clamps the day to the month's length: a start on the 31st
                    // moves to the 28th or 29th in February and stays on that day in later months.
                    c.add(Calendar.MONTH, 1);
                }
            }
            return format.format(new Date(c.getTimeInMillis()));
        } catch (ParseException e) {
            return "";
        }
    }

    // ---- texts and names ----

    /** Date and time text used for new document names and list rows ("yyyy-MM-dd HH.mm.ss"). */
    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(new Date(time));
    }

    /** Two-digit text of a countdown field, e.g. 5 gives "05". */
    public static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /** The page number label of a list row. */
    public static String formatNumber(int number) {
        return String.valueOf(number);
    }

    /**
     * The three digits that follow the 17-digit time in a page name (the 21st character is the
     * document id): they keep names made in the same millisecond apart.
     */
    public static String getPrefixCode(int index) {
        // Only the last three digits of the index count: 1234 gives "234".
        return getSuffixCode(index % 1000);
    }

    /** The page number part of a page name: three digits, zero-padded (page 7 gives "007"). */
    public static String getSuffixCode(int page) {
        // The format pads but never cuts, so page 1000 and above gives four digits.
        return String.format(Locale.US, "%03d", page);
    }

    // ---- screen, views, keyboard, messages ----

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds positive values to the nearest pixel: 10dp at density 2.625 is 26.25,
        // which gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimen is looked up by name; 0 when it does not exist.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showKeyboard(EditText editText) {
        // The box is made focusable first, because requestFocus does nothing on a view that cannot
        // take focus in touch mode.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** Input rules of a name box: characters a file name can't hold are dropped as they are typed. */
    public static void focusInput(EditText editText) {
        InputFilter nameFilter = (source, start, end, dest, dstart, dend) -> {
            // Called for each edit. Pasted text arrives as one source range, so every character of
            // the range is checked.
            StringBuilder kept = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if ("\\/:*?\"<>|\n".indexOf(c) < 0) {
                    kept.append(c);
                }
            }
            // Returning null keeps the typed text and its spans as they are; a new string is
            // returned only when something was dropped. Pasting "a/b" gives "ab".
            return kept.length() == end - start ? null : kept.toString();
        };
        // This replaces every filter already on the box, such as a length limit.
        editText.setFilters(new InputFilter[]{nameFilter});
    }

    /**
     * Tells the open screens that the document data changed: the main list reloads on its next
     * resume, and the camera and image chooser screens close.
     */
    public static void notifyMainDataChanged() {
        // The event is a plain String, so it reaches every subscriber registered for String
        // events, which then compare the text.
        EventBus.getDefault().post("maindatachanged");
    }

    // ---- Glide and ads ----

    /** The app's Glide request manager for this activity (the generated GlideApp.with). */
    public static AppRequestManager getRequestManager(Activity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    /** Adds a banner to the frame: index 0 is the main list, 1 a folder. */
    public static void loadBanner(Activity activity, int index, FrameLayout frame) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        // Any index other than 1 uses the main list unit.
        adView.setAdUnitId(index == 1 ? MyApplication.ADFOLDERBOTTOM : MyApplication.ADMAINBOTTOM);
        adView.setAdListener(new AdFailureListener());
        // Clearing the frame first means repeated calls leave a single banner.
        frame.removeAllViews();
        frame.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Requests a native ad for the list (index 0 main list, 1 folder); each loaded ad goes to listener. */
    public static void loadNativeAd(Activity activity, int index, AdLoadListener listener) {
        AdLoader adLoader = new AdLoader.Builder(activity, index == 1 ? MyApplication.ADFOLDERNATIVE : MyApplication.ADMAINNAIVE)
                .forNativeAd(new ListenerForwarder(listener))
                .withAdListener(new AdFailureListener())
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    // ---- bitmaps ----

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales the bitmap, keeping its shape, to the largest size that fits width x height. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The smaller ratio wins, so the image fits both sides: 4000x3000 into 1080x1920 gives a
        // scale of 0.27 and a size of 1080x810.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // At least 1 pixel per side, because createScaledBitmap needs positive sizes.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Decodes the file at a power-of-two sample size so that it is not much larger than reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: only the size is read and no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles only while both halved sides still reach the request: 4000x3000 for 1000x1000
        // stops at sample 2, which gives 2000x1500.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Clockwise rotation in degrees that the JPEG's EXIF orientation asks for; 0 when none or unreadable. */
    public static int getExifRotation(String path) {
        try {
            // Mirrored orientations fall to the default case and give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Draws the signature onto a copy of the page: its top left at (dx, dy), turned by the
     * signature view's angle around (centerX, centerY), all in page pixels.
     */
    public static Bitmap mergeSignature(Bitmap target, Bitmap signature, float dx, float dy,
                                        float centerX, float centerY, SingleTouchView signatureView) {
        // The page itself is left untouched; the result is always a mutable ARGB_8888 copy.
        Bitmap result = target.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // save and restore keep the rotation to the signature only.
        canvas.save();
        canvas.rotate(signatureView.degree, centerX, centerY);
        canvas.drawBitmap(signature, dx, dy, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
        return result;
    }

    // ---- document filters (the GPUImage-based filters of the original, done here on the CPU) ----

    /** Luminance (0..255) of every pixel. */
    private static int[] luminance(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Integer weights that add up to 1000, so white gives exactly 255; alpha is ignored.
            px[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
        }
        return px;
    }

    /** Box blur of a w x h plane with the given radius (two passes of running sums). */
    private static int[] boxBlur(int[] src, int w, int h, int r) {
        int[] tmp = new int[w * h];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            long sum = 0;
            int row = y * w;
            // Fills the window for x = 0. Indices before the first and after the last pixel are
            // clamped, so edge pixels count again for the missing neighbours.
            for (int x = -r; x <= r; x++) sum += src[row + Math.min(w - 1, Math.max(0, x))];
            for (int x = 0; x < w; x++) {
                // The divisor is the full window of 2r + 1 values, e.g. 5 for r = 2, which is
                // correct because clamping keeps the window full. r = 0 copies the plane.
                tmp[row + x] = (int) (sum / (2 * r + 1));
                // Slides the window: adds the pixel entering at x + r + 1 and drops the one
                // leaving at x - r, both clamped.
                sum += src[row + Math.min(w - 1, x + r + 1)] - src[row + Math.max(0, x - r)];
            }
        }
        // Second pass runs down the columns of the row-blurred plane, giving a square (2r + 1)
        // box.
        for (int x = 0; x < w; x++) {
            long sum = 0;
            for (int y = -r; y <= r; y++) sum += tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
            for (int y = 0; y < h; y++) {
                out[y * w + x] = (int) (sum / (2 * r + 1));
                sum += tmp[Math.min(h - 1, y + r + 1) * w + x] - tmp[Math.max(0, y - r) * w + x];
            }
        }
        return out;
    }

    private static Bitmap fromGray(int[] gray, int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Clamped because sharpening can push values below 0 or above 255.
            int v = Math.min(255, Math.max(0, gray[i]));
            px[i] = Color.rgb(v, v, v);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Filter 2, black and white: the page background is estimated with a blur of the size the
     * BlurSize step gives, each pixel is divided by it (shadows and uneven light go), and the
     * result is cut to black ink on white paper.
     */
    public static Bitmap applyHdrFilter(Context context, BlurSize blurSize, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] gray = luminance(bitmap);
        int[] background = boxBlur(gray, w, h, blurSize.radiusFor(w, h));
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            // Paper close to its background gives about 255. Max(1) avoids dividing by zero on a
            // black background. Gray 180 on background 200 gives 229, which turns white; gray 150
            // gives 191, which turns black.
            int normalised = Math.min(255, gray[i] * 255 / Math.max(1, background[i]));
            // Anything below 215, about 84% of the local background, becomes ink.
            out[i] = normalised < 215 ? 0 : 255;
        }
        return fromGray(out, w, h);
    }

    /**
     * Filter 4, colour document: each colour channel is divided by the blurred page background of
     * the BlurSize step, which whitens the paper and keeps the colours of the ink, then the contrast
     * is stretched a little.
     */
    public static Bitmap applyBlackFilter(Context context, BlurSize blurSize, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int r = blurSize.radiusFor(w, h);
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] channel = new int[w * h];
        // One channel at a time (shift 16 red, 8 green, 0 blue), to keep the memory use low.
        for (int shift = 16; shift >= 0; shift -= 8) {
            for (int i = 0; i < px.length; i++) {
                channel[i] = (px[i] >> shift) & 0xff;
            }
            int[] background = boxBlur(channel, w, h, r);
            for (int i = 0; i < px.length; i++) {
                // The same division as the black and white filter, done per channel so tinted ink
                // keeps its colour.
                int v = channel[i] * 255 / Math.max(1, background[i]);
                // Stretch: 40 and below goes to 0, 240 and above to 255.
                v = Math.min(255, Math.max(0, (v - 40) * 255 / 200));
                // Clears only this channel's byte before writing, so alpha and the other channels
                // stay.
                px[i] = (px[i] & ~(0xff << shift)) | (v << shift);
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Filter 6, grey: the greyscale page with an unsharp mask, so the text stands out. */
    public static Bitmap applySharpenFilter(Context context, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] gray = luminance(bitmap);
        // Radius 2 is a 5x5 box.
        int[] blurred = boxBlur(gray, w, h, 2);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            // The result is 2 x gray - blurred: gray 100 next to a blurred 120 becomes 80. Values
            // outside 0..255 are clamped in fromGray.
            out[i] = gray[i] + (gray[i] - blurred[i]);
        }
        return fromGray(out, w, h);
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        // The result is grey even when the input is colour; the same is true of every filter here
        // except applyBlackFilter.
        return fromGray(luminance(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /** Reduces the image by factor on each side, each output pixel the mean of its factor x factor block. */
    public static Bitmap shrink(Context context, int factor, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // factor must be at least 1. Trailing rows and columns that do not fill a block are
        // dropped: 1001 wide by 2 gives 500.
        int ow = Math.max(1, w / factor), oh = Math.max(1, h / factor);
        int[] gray = luminance(bitmap);
        int[] out = new int[ow * oh];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int sum = 0, n = 0;
                // The bounds checks matter only when the image is smaller than factor; n then
                // counts the pixels that exist.
                for (int dy = 0; dy < factor && y * factor + dy < h; dy++) {
                    for (int dx = 0; dx < factor && x * factor + dx < w; dx++) {
                        sum += gray[(y * factor + dy) * w + x * factor + dx];
                        n++;
                    }
                }
                out[y * ow + x] = n == 0 ? 0 : sum / n;
            }
        }
        return fromGray(out, ow, oh);
    }

    /**
     * Splits the page from its surroundings: the image is smoothed with a box of the given radius,
     * then cut at the Otsu threshold of the smoothed values (bright side white).
     */
    public static Bitmap binarize(Context context, float radius, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] smooth = boxBlur(luminance(bitmap), w, h, Math.max(1, Math.round(radius)));
        int[] histogram = new int[256];
        // Averages of 0..255 stay in 0..255, so every value is a valid bin.
        for (int v : smooth) histogram[v]++;
        int threshold = otsuThreshold(histogram, smooth.length);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            // Values equal to the threshold go black.
            out[i] = smooth[i] > threshold ? 255 : 0;
        }
        return fromGray(out, w, h);
    }

    /** Otsu's threshold of a 256-bin histogram of total values: the cut that best splits dark from bright. */
    public static int otsuThreshold(int[] histogram, long total) {
        long sumAll = 0;
        // total must equal the sum of the histogram for the foreground counts to be right.
        for (int i = 0; i < 256; i++) sumAll += (long) i * histogram[i];
        long sumBack = 0, countBack = 0;
        double best = -1;
        // Kept when every value sits in one bin: the loop breaks at that bin, and values at or
        // below 127 then all turn black.
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            countBack += histogram[t];
            if (countBack == 0) continue;
            long countFore = total - countBack;
            // Nothing is left above t, so no later cut can split the values.
            if (countFore == 0) break;
            sumBack += (long) t * histogram[t];
            double meanBack = sumBack / (double) countBack;
            double meanFore = (sumAll - sumBack) / (double) countFore;
            // The between-class variance without the division by total squared; the best t is the
            // same. It is computed in double, so large counts do not overflow.
            double between = (double) countBack * countFore * (meanBack - meanFore) * (meanBack - meanFore);
            // best starts at -1, so the first valid t is taken even when its variance is 0.
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /** Removes specks from a black and white image: each pixel takes the majority of its 3x3 neighbourhood. */
    public static Bitmap denoise(Context context, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] gray = luminance(bitmap);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int white = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = y + dy, xx = x + dx;
                        if (yy < 0 || yy >= h || xx < 0 || xx >= w) continue;
                        n++;
                        // Works on any image, but is meant for a two-level one: above 127 counts
                        // as white.
                        if (gray[yy * w + xx] > 127) white++;
                    }
                }
                // Border pixels have fewer neighbours (4 in a corner, 6 on an edge). A tie goes
                // black, e.g. 2 white of 4.
                out[y * w + x] = white * 2 > n ? 255 : 0;
            }
        }
        return fromGray(out, w, h);
    }
}
