/*
 * Stand-in for the zalmerex scanning SDK's document detector (commercial, not served by any
 * registry). Detection needs a licensed SDK and no licence can be validated here (ZalmeRex.init
 * always refuses), so detectDocument refuses with the SDK's licence error; the callers then fall back
 * to their own edge detection (LibEdgeAutoCrop).
 */
package com.zalmerex.core;

import android.content.Context;
import android.graphics.Bitmap;

public final class DocumentDetector {

    public enum Mode {
        FAST
    }

    private DocumentDetector() {
    }

    public static DocumentDetector create(Context context, Mode mode) {
        return new DocumentDetector();
    }

    public Quadrangle detectDocument(Bitmap bitmap) throws LicenseException {
        throw new LicenseException("Document detection needs a licensed SDK");
    }
}
