package scan.process;

import app.pdf2.CloudOcr;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

public class OcrSuccessListener implements OnSuccessListener<FirebaseVisionText> {

    public final CloudOcrClient task;

    public OcrSuccessListener(CloudOcrClient OCRTask) {
        this.task =OCRTask;
    }

    @Override
    public void onSuccess(FirebaseVisionText faces) {


        // A null text becomes "", so the callback always receives a non-null string.
        String res= faces.getText();
        if(res==null) res="";


        CloudOcr.OcrCallback fcbm= task.callback;
        if (fcbm != null) {
            fcbm.onResult(res);

        }

    }
}
