// Stand-in for Firebase ML's FirebaseMLException (com.google.firebase:firebase-ml-common, not served by
// the registry): the error that the text recogniser stand-in fails its task with.
package com.google.firebase.ml.common;

import com.google.firebase.FirebaseException;

public class FirebaseMLException extends FirebaseException {
    /** The recogniser could not run (no OCR engine, or it failed). */
    public static final int UNAVAILABLE = 14;

    private final int code;

    public FirebaseMLException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
