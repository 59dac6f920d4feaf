// Stand-in for Firebase ML Vision's cloud text recogniser (firebase-ml-vision is not served by the
// registry, and its cloud service can't be reached). processImage runs off the calling thread and
// hands the image to Tesseract (TesseractOcr); the returned GMS Task succeeds with the recognised
// text or fails with a FirebaseMLException.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseVisionTextRecognizer {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "cloud-text-recognizer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs Tesseract locally; Firebase's cloud recogniser instead sends the image to Google Cloud
     * Vision.
     */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        final Bitmap bitmap = image.getBitmap();
        return Tasks.call(executor, new Callable<FirebaseVisionText>() {
            @Override
            public FirebaseVisionText call() throws FirebaseMLException {
                return new FirebaseVisionText(TesseractOcr.recognize(bitmap));
            }
        });
    }
}
