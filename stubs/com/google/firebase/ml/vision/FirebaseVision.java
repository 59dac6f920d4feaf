// Stand-in for Firebase ML Vision's entry point (com.google.firebase:firebase-ml-vision, not served by
// the registry). Only the cloud text recogniser that CloudOcr asks for is offered; its recognition is
// done on this machine by Tesseract (see FirebaseVisionTextRecognizer).
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    private static FirebaseVision instance;

    private FirebaseVisionTextRecognizer cloudTextRecognizer;

    public static synchronized FirebaseVision getInstance() {
        if (instance == null) {
            instance = new FirebaseVision();
        }
        return instance;
    }

    public synchronized FirebaseVisionTextRecognizer getCloudTextRecognizer() {
        if (cloudTextRecognizer == null) {
            cloudTextRecognizer = new FirebaseVisionTextRecognizer();
        }
        return cloudTextRecognizer;
    }
}
