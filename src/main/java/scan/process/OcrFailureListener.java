package scan.process;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure callback that tells the OCR callback the recognition failed.
 */
public class OcrFailureListener implements OnFailureListener {

    public final CloudOcrClient client;

    public OcrFailureListener(CloudOcrClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is dropped; with no callback set, a failure is ignored without any report.
        if (client.callback != null) {
            client.callback.onFailure();
        }
    }
}
