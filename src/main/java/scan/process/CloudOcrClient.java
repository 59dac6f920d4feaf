package scan.process;

import android.content.Context;

import app.filemenu.AppPrefs;
import app.pdf2.CloudOcr;

/**
 * Holds the context, the AppPrefs instance, and the callback that OcrSuccessListener reads.
 */
public class CloudOcrClient {
    public Context context;

    public AppPrefs settings;
    public CloudOcr.OcrCallback  callback;
    public CloudOcrClient(Context context, CloudOcr.OcrCallback callback) {
        settings = AppPrefs.getInstance(context);
        this.context=context;
        this.callback=callback;

    }

}
