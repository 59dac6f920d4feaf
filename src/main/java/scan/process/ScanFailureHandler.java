package scan.process;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure callback that tells the OCR callback the recognition failed.
 */
public class ScanFailureHandler implements OnFailureListener {

    public final CloudOcrClient task;

    public ScanFailureHandler(CloudOcrClient OCRTask) {
        this.task = OCRTask;
    }

    @Override
    public void onFailure(Exception e) {
        if (task.callback != null) {
            task.callback.onFailure();
        }
    }
}
