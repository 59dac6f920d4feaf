// Stand-in for OpenCV's org.opencv.android.Utils (org.opencv:opencv, whose natives libopencv_java3
// can't be loaded here): copies pixels between an Android Bitmap and the Mat stand-in (RGBA bytes).
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat with bitmap's pixels as RGBA (the bitmap must be ARGB_8888 or RGB_565). */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes mat's RGBA pixels into bitmap, which must have the matrix's size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            // A size mismatch throws IllegalArgumentException in this stub, where OpenCV throws
            // CvException.
            throw new IllegalArgumentException("Bitmap " + width + "x" + height + " does not match the matrix "
                    + mat.cols() + "x" + mat.rows());
        }
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
