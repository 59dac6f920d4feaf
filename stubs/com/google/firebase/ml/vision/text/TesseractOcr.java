// Part of the Firebase ML Vision stand-in: the OCR engine behind FirebaseVisionTextRecognizer.
// Recognition is done by Debian's tesseract-ocr (packages tesseract-ocr, tesseract-ocr-eng). Until
// Tess4J (net.sourceforge.tess4j:tess4j) is on the classpath, the engine is reached through its
// command line, `tesseract IMAGE stdout`; with Tess4J this one call becomes Tesseract.doOCR(File).
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.firebase.ml.common.FirebaseMLException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class TesseractOcr {
    /** Language of the recognition; "eng" is the trained data that tesseract-ocr-eng installs. */
    static final String LANGUAGE = "eng";

    private TesseractOcr() {
    }

    static String recognize(Bitmap bitmap) throws FirebaseMLException {
        File image = null;
        try {
            image = File.createTempFile("ocr", ".png");
            OutputStream out = new FileOutputStream(image);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", LANGUAGE)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new FirebaseMLException("tesseract exited with " + exit, FirebaseMLException.UNAVAILABLE);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new FirebaseMLException("OCR engine unavailable: " + e.getMessage(), FirebaseMLException.UNAVAILABLE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FirebaseMLException("OCR interrupted", FirebaseMLException.UNAVAILABLE);
        } finally {
            if (image != null) {
                image.delete();
            }
        }
    }
}
