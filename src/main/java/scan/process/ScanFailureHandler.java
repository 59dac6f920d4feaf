package scan.process;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure callback that drops the exception, so the OCR callback never hears of a failure.
 */
public class ScanFailureHandler implements OnFailureListener {

    public ScanFailureHandler(CloudOcrClient OCRTask) {
    }

    @Override
    public void onFailure(Exception e) {
        // failures are ignored
    }
}
