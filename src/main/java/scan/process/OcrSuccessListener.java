/*
 * Forwards the recognized text to the client's OCR callback, if one is set, turning a null result
 * into an empty string so the callback never gets null.
 */
package scan.process;

import app.pdf2.CloudOcr;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

public class OcrSuccessListener implements OnSuccessListener<FirebaseVisionText> {

    public final CloudOcrClient client;

    public OcrSuccessListener(CloudOcrClient client) {
        this.client =client;
    }

    @Override
    public void onSuccess(FirebaseVisionText text) {


        String res= text.getText();
        if(res==null) res="";


        CloudOcr.OcrCallback callback= client.callback;
        if (callback != null) {
            callback.onResult(res);

        }

    }
}
