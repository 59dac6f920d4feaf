/*
 * Stand-in for the zalmerex SDK's scan-flow entry point (commercial SDK, not served by any
 * registry). It starts the flow's ScanActivity for a result; as the SDK's licence is never validated
 * here (ZalmeRex.init refuses), the flow ends at once with the SDK's licence error.
 */
package com.zalmerex.scanflow;

import android.app.Activity;
import android.content.Intent;

public final class ScanFlow {

    /** Request code of the flow's result; MultiImagesActivity takes a retaken page under it. */
    public static final int SCAN_REQUEST_CODE = 222;

    private ScanFlow() {
    }

    public static void scanWithConfiguration(Activity activity, ScanConfiguration configuration) {
        Intent intent = new Intent(activity, ScanActivity.class);
        intent.putExtra(ScanActivity.EXTRA_CONFIGURATION, configuration);
        activity.startActivityForResult(intent, SCAN_REQUEST_CODE);
    }
}
