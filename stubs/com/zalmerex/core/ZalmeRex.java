/*
 * Stand-in for the zalmerex scanning SDK's entry point (commercial, not served by any registry).
 * Its licence check stays in force: no licence can be validated here, so init always refuses, and every
 * call that needs a licensed SDK refuses too.
 */
package com.zalmerex.core;

import android.content.Context;

import java.io.IOException;

public final class ZalmeRex {

    private ZalmeRex() {
    }

    /** Refuses whatever key it is given: the licence server of the SDK can't be reached or replaced. */
    public static void init(Context context, String licenseKey) throws LicenseException {
        throw new LicenseException("The SDK licence could not be validated");
    }

    /** What the SDK's screens check before their licensed work: init never validated a licence, so it
     * refuses. */
    public static void checkInitialization() throws LicenseException {
        throw new LicenseException("The SDK is not initialized with a valid licence");
    }

    /** Turning an image is an SDK operation, so it needs the licence that init never grants: refuses. */
    public static void rotateImage(String inputPath, String outputPath, RotationAngle angle)
            throws ProcessingException, IOException {
        throw new ProcessingException("Cannot rotate " + inputPath,
                new LicenseException("Image processing needs a licensed SDK"));
    }
}
