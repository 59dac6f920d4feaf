// Stand-in for com.notebloc.app.PSOpenCV, a proprietary JNI bridge into the native libimageproc
// (with libopencv_java3) that can't be had or loaded here. It does the same two jobs in Java on the
// RGBA matrices of the org.opencv.core.Mat stand-in: the document enhance filters and the
// perspective warp of a page quadrangle to an upright rectangle.
package com.notebloc.app;

import android.content.Context;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class PSOpenCV {

    /**
     * Enhances the document in src into dst (same size). option 2 makes a black and white page
     * (each pixel against the brightness around it), any other option a colour page whose paper is
     * evened out to white. mode is the strength picked on the filter slider: 2 (the upper half) is
     * stronger than 1.
     */
    public static void enhanceDocument(Context context, long srcAddr, long dstAddr, int mode, int option) {
        Mat src = new Mat(srcAddr);
        Mat dst = new Mat(dstAddr);
        int width = src.cols();
        int height = src.rows();
        byte[] rgba = new byte[width * height * 4];
        src.get(0, 0, rgba);

        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = (299 * (rgba[i * 4] & 0xff) + 587 * (rgba[i * 4 + 1] & 0xff) + 114 * (rgba[i * 4 + 2] & 0xff)) / 1000;
        }
        // Mean brightness around each pixel, over a window about a sixteenth of the short side.
        int radius = Math.max(7, Math.min(width, height) / 32);
        int[] background = boxMean(luma, width, height, radius);

        byte[] out = new byte[rgba.length];
        if (option == 2) {
            // A pixel darker than its surroundings by more than this share is ink.
            float share = mode == 2 ? 0.12f : 0.06f;
            for (int i = 0; i < luma.length; i++) {
                byte v = luma[i] < background[i] * (1f - share) ? 0 : (byte) 255;
                out[i * 4] = v;
                out[i * 4 + 1] = v;
                out[i * 4 + 2] = v;
                out[i * 4 + 3] = (byte) 255;
            }
        } else {
            // Each channel is divided by the local paper brightness, then stretched: stronger mode
            // darkens the ink more.
            float gamma = mode == 2 ? 1.6f : 1.25f;
            for (int i = 0; i < luma.length; i++) {
                float paper = Math.max(background[i], 1);
                for (int c = 0; c < 3; c++) {
                    float v = Math.min(1f, (rgba[i * 4 + c] & 0xff) / paper);
                    out[i * 4 + c] = (byte) Math.round(255f * (float) Math.pow(v, gamma));
                }
                out[i * 4 + 3] = (byte) 255;
            }
        }
        dst.create(height, width, CvType.CV_8UC4);
        dst.put(0, 0, out);
    }

    /**
     * Cuts the quadrangle (x1,y1) top left, (x2,y2) top right, (x3,y3) bottom left, (x4,y4) bottom
     * right out of src and warps it into an upright rectangle in dst, as wide as its longer
     * horizontal side and as high as its longer vertical side. limit is the native bridge's
     * parameter; this stand-in does not need it.
     */
    public static void perspectiveTransformRect(Context context, long srcAddr, long dstAddr,
                                                int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
                                                int limit) {
        Mat src = new Mat(srcAddr);
        Mat dst = new Mat(dstAddr);
        int sw = src.cols();
        int sh = src.rows();
        byte[] in = new byte[sw * sh * 4];
        src.get(0, 0, in);

        int width = (int) Math.max(1, Math.round(Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x4 - x3, y4 - y3))));
        int height = (int) Math.max(1, Math.round(Math.max(Math.hypot(x3 - x1, y3 - y1), Math.hypot(x4 - x2, y4 - y2))));

        // Projective map of the unit square onto the quadrangle: (0,0) top left, (1,0) top right,
        // (1,1) bottom right, (0,1) bottom left.
        double[] m = squareToQuad(x1, y1, x2, y2, x4, y4, x3, y3);
        byte[] out = new byte[width * height * 4];
        for (int j = 0; j < height; j++) {
            double v = (j + 0.5) / height;
            for (int i = 0; i < width; i++) {
                double u = (i + 0.5) / width;
                double w = m[6] * u + m[7] * v + 1;
                double x = (m[0] * u + m[1] * v + m[2]) / w;
                double y = (m[3] * u + m[4] * v + m[5]) / w;
                sample(in, sw, sh, x - 0.5, y - 0.5, out, (j * width + i) * 4);
            }
        }
        dst.create(height, width, CvType.CV_8UC4);
        dst.put(0, 0, out);
    }

    /** Coefficients a..h of x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (g u + h v + 1)
     * taking (0,0), (1,0), (1,1), (0,1) to the four points given in that order. */
    private static double[] squareToQuad(double x0, double y0, double x1, double y1,
                                         double x2, double y2, double x3, double y3) {
        double dx1 = x1 - x2, dx2 = x3 - x2, sx = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, sy = y0 - y1 + y2 - y3;
        double g = 0, h = 0;
        if (sx != 0 || sy != 0) {
            double det = dx1 * dy2 - dx2 * dy1;
            if (det != 0) {
                g = (sx * dy2 - dx2 * sy) / det;
                h = (dx1 * sy - sx * dy1) / det;
            }
        }
        return new double[]{
                x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
                y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
                g, h};
    }

    /** Bilinear RGBA sample of in (w x h) at (x, y), clamped to the edges, written to out at o. */
    private static void sample(byte[] in, int w, int h, double x, double y, byte[] out, int o) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        for (int c = 0; c < 4; c++) {
            double top = (in[(y0 * w + x0) * 4 + c] & 0xff) * (1 - fx) + (in[(y0 * w + x1) * 4 + c] & 0xff) * fx;
            double bottom = (in[(y1 * w + x0) * 4 + c] & 0xff) * (1 - fx) + (in[(y1 * w + x1) * 4 + c] & 0xff) * fx;
            out[o + c] = (byte) Math.round(top * (1 - fy) + bottom * fy);
        }
    }

    /** Mean of values over the (2 radius + 1) square around each pixel, cut at the borders. */
    private static int[] boxMean(int[] values, int width, int height, int radius) {
        long[] integral = new long[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            long row = 0;
            for (int x = 0; x < width; x++) {
                row += values[y * width + x];
                integral[(y + 1) * (width + 1) + x + 1] = integral[y * (width + 1) + x + 1] + row;
            }
        }
        int[] mean = new int[values.length];
        for (int y = 0; y < height; y++) {
            int top = Math.max(0, y - radius), bottom = Math.min(height, y + radius + 1);
            for (int x = 0; x < width; x++) {
                int left = Math.max(0, x - radius), right = Math.min(width, x + radius + 1);
                long sum = integral[bottom * (width + 1) + right] - integral[top * (width + 1) + right]
                        - integral[bottom * (width + 1) + left] + integral[top * (width + 1) + left];
                mean[y * width + x] = (int) (sum / ((long) (bottom - top) * (right - left)));
            }
        }
        return mean;
    }
}
