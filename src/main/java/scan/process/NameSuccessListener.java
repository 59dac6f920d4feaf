package scan.process;

import app.pdf2.CloudOcr;
import d.f.b.b.p.e_2;
import d.f.e.w.b.f.b_2;

public class NameSuccessListener implements e_2<b_2> {

    public final CloudOcrClient task;

    public NameSuccessListener(CloudOcrClient OCRTask) {
        this.task =OCRTask;
    }

    @Override
    public void a(b_2 faces) {


        // A null text becomes "", so the callback always receives a non-null string.
        String res= faces.b;
        if(res==null) res="";


        CloudOcr.OcrCallback fcbm= task.callback;
        if (fcbm != null) {
            fcbm.onResult(res);

        }

    }
}
