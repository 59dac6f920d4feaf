/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): the error of a failed load.
 * Loads on this stand-in never fill, so every load ends with one of these.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {

    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DOMAIN = "com.google.android.gms.ads";

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The answer of every load here: no ad to fill the request, delivered later on the main thread. */
    public static void deliverNoFill(java.util.function.Consumer<LoadAdError> callback) {
        LoadAdError error = new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show.", DOMAIN);
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(error));
    }
}
