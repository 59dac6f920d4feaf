// Stand-in for Firebase ML Vision's FirebaseVisionText (firebase-ml-vision is not served by the
// registry): the recognised text of one image.
package com.google.firebase.ml.vision.text;

/**
 * Firebase's class also gives the text blocks; this one holds only the text.
 */
public class FirebaseVisionText {
    private final String text;

    public FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
