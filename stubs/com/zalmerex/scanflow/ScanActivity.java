/*
 * Stand-in for the zalmerex SDK's scan-flow host activity (commercial SDK, not served by any
 * registry). The real flow checks the SDK's licence, then captures pages, finds their borders and
 * hands each page to its PostProcessingFragment; all of that needs the licence, and no licence is
 * ever validated here (ZalmeRex.init refuses), so the flow shows the licence error and finishes
 * with it as soon as it starts.
 */
package com.zalmerex.scanflow;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalmerex.core.LicenseException;
import com.zalmerex.core.ZalmeRex;

public class ScanActivity extends AppCompatActivity {
    public static final String EXTRA_CONFIGURATION = "scanConfiguration";
    /** Message of the error the flow ended with (result RESULT_CANCELED). */
    public static final String EXTRA_ERROR = "error";

    private ScanConfiguration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanflow_activity);
        configuration = (ScanConfiguration) getIntent().getSerializableExtra(EXTRA_CONFIGURATION);
        try {
            // Capturing a page is the SDK's licensed work: with a licence its camera would open
            // here and hand each page to onPageScanned. The licence never passes here.
            ZalmeRex.checkInitialization();
        } catch (LicenseException e) {
            finishWithError(e);
        }
    }

    /** A captured page goes to the post-processing screen, where the user validates it. */
    public void onPageScanned(Page page) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PostProcessingFragment.newInstance(page, configuration))
                .commit();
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

    /** Shows the error to the user and ends the flow with it. */
    public void finishWithError(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, e.getMessage());
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
