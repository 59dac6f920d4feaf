package scan.process;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure callback that tells the OCR callback the recognition failed.
 */
public class OcrFailureListener implements OnFailureListener {

    public final CloudOcrClient task;

    public OcrFailureListener(CloudOcrClient OCRTask) {
        this.task = OCRTask;
    }

    @Override
    public void onFailure(Exception e) {
        if (task.callback != null) {
            task.callback.onFailure();
        }
    }
}
