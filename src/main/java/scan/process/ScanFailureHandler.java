package scan.process;

import d.f.b.b.p.d_2;

/**
 * Failure callback that drops the exception, so the OCR callback never hears of a failure.
 */
public class ScanFailureHandler implements d_2 {

    public ScanFailureHandler(CloudOcrClient OCRTask) {
    }

    @Override
    public void b(Exception e) {
        // failures are ignored
    }
}
