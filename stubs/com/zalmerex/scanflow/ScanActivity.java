/*
 * Stand-in for the zalmerex SDK's scan-flow host activity (commercial SDK, not served by any
 * registry). The real flow captures pages, finds their borders and enhances them, all of which need
 * the SDK's licence; no licence is ever validated here (ZalmeRex.init refuses), so the flow finishes
 * with the licence error as soon as it starts.
 */
package com.zalmerex.scanflow;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalmerex.core.LicenseException;

public class ScanActivity extends AppCompatActivity {
    public static final String EXTRA_CONFIGURATION = "scanConfiguration";
    /** Message of the error the flow ended with (result RESULT_CANCELED). */
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishWithError(new LicenseException("The scan flow needs a licensed SDK"));
    }

    /** Hands the validated page back: its original capture ("filepath") and whether a document was
     * found on it ("isauto"), so the caller cuts it out itself. */
    public void onPostProcessingFragmentFinished(Page page) {
        Intent data = new Intent();
        data.putExtra("filepath", new ImageStore(this).getOriginalImage(page).getPath());
        data.putExtra("isauto", page.getQuadrangle() != null);
        setResult(RESULT_OK, data);
        finish();
    }

    public void finishWithError(Exception e) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, e.getMessage());
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
