package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

/**
 * The app's small static helpers for preferences, bundles, strings and drawables.
 */
public class AppUtils {

    // ---- preferences (committed at once, so the value is on disk when the call returns) ----

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** Writes to the app's preference file, the one AppPrefs reads ("<package>_sp"). */
    public static void putBooleanPref(Context context, String key, boolean value) {
        // Mode 0 is MODE_PRIVATE.
        putBoolean(context.getSharedPreferences(context.getPackageName() + "_sp", 0), key, value);
    }

    // ---- bundles ----

    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    // ---- strings ----

    public static StringBuilder newBuilder(String text) {
        // A null text throws NullPointerException.
        return new StringBuilder(text);
    }

    /** A builder holding the text of each part, one after another. */
    public static StringBuilder stringBuilderOf(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // A null part is appended as the text "null".
            builder.append(part);
        }
        return builder;
    }

    /** Appends each part to the builder and returns the whole text. */
    public static String appendAll(StringBuilder builder, String... parts) {
        for (String part : parts) {
            // A null part is appended as the text "null".
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat(String... parts) {
        return appendAll(new StringBuilder(), parts);
    }

    /** The text without its last fromEnd and first fromStart characters ("dir/", 1, 0 gives "dir"). */
    public static String trimChars(String text, int fromEnd, int fromStart) {
        // Throws StringIndexOutOfBoundsException when fromStart + fromEnd exceeds the length;
        // ("ab", 1, 1) gives "".
        return text.substring(fromStart, text.length() - fromEnd);
    }

    // ---- numbers ----

    /** (a - b) / c + d, e.g. the midpoint of b and a when c is 2 and d is b. */
    public static int subtractDivideAdd(int a, int b, int c, int d) {
        // Integer division truncates toward zero: (7 - 2) / 2 + 2 = 4, and (2 - 7) / 2 + 7 = 5.
        return (a - b) / c + d;
    }

    // ---- drawables ----

    /** Gives the pressed shape its corner radii and returns the empty selector the states go into. */
    public static StateListDrawable createSelector(GradientDrawable pressedDrawable, float[] radii) {
        // The pressed drawable is changed in place. The selector comes back with no states; the
        // caller adds them.
        pressedDrawable.setCornerRadii(radii);
        return new StateListDrawable();
    }
}
