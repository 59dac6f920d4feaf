/*
 * Stand-in for the native library libEdgeAutoCrop.so that LibEdgeAutoCrop wrapped (an outside
 * binary that can't be had or loaded here). It does the same job in Java: it reads the JPEG, finds
 * the page as the largest bright region and returns its four corners, on a grid 250 pixels wide as
 * the callers expect (they scale by imageWidth / 250).
 */
package com.jaldetor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.util.ImageUtils;

final class EdgeAutoCrop {

    /** Width of the grid the corners are given on. */
    static final int GRID_WIDTH = 250;

    /** A region smaller than this share of the picture is not taken for a page. */
    private static final float MIN_PAGE_SHARE = 0.05f;

    private EdgeAutoCrop() {
    }

    /**
     * Corners of the page in the JPEG at jpgPath as {tlX, tlY, trX, trY, brX, brY, blX, blY} on the
     * 250-wide grid; all zeros when no page stands out; null when the file can't be decoded.
     */
    static int[] ImgAutoCrop(String jpgPath) {
        // Read the bytes first: BitmapFactory.decodeFile closes its stream through a FileDescriptor
        // hook that Robolectric can't reach on Java 17, so it fails there.
        Bitmap decoded;
        try {
            byte[] jpg = java.nio.file.Files.readAllBytes(new java.io.File(jpgPath).toPath());
            decoded = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        } catch (java.io.IOException e) {
            return null;
        }
        if (decoded == null || decoded.getWidth() == 0 || decoded.getHeight() == 0) {
            return null;
        }
        int w = GRID_WIDTH;
        int h = Math.max(1, Math.round(decoded.getHeight() * (GRID_WIDTH / (float) decoded.getWidth())));
        Bitmap grid = Bitmap.createScaledBitmap(decoded, w, h, true);
        int[] px = new int[w * h];
        grid.getPixels(px, 0, w, 0, 0, w, h);

        int[] histogram = new int[256];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            histogram[px[i]]++;
        }
        int threshold = ImageUtils.otsuThreshold(histogram, px.length);

        // Largest 4-connected region brighter than the threshold.
        int[] label = new int[w * h];
        int[] queue = new int[w * h];
        int bestLabel = 0, bestSize = 0, next = 0;
        for (int start = 0; start < px.length; start++) {
            if (px[start] <= threshold || label[start] != 0) continue;
            next++;
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w, y = p / w;
                if (x > 0) tail = visit(p - 1, px, label, queue, tail, threshold, next);
                if (x < w - 1) tail = visit(p + 1, px, label, queue, tail, threshold, next);
                if (y > 0) tail = visit(p - w, px, label, queue, tail, threshold, next);
                if (y < h - 1) tail = visit(p + w, px, label, queue, tail, threshold, next);
            }
            if (tail > bestSize) {
                bestSize = tail;
                bestLabel = next;
            }
        }
        int[] corners = new int[8];
        if (bestSize < MIN_PAGE_SHARE * w * h) {
            return corners;
        }

        // The extreme points along the two diagonals are the corners of the region.
        int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE;
        int minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
        for (int p = 0; p < label.length; p++) {
            if (label[p] != bestLabel) continue;
            int x = p % w, y = p / w;
            if (x + y < minSum) { minSum = x + y; corners[0] = x; corners[1] = y; }
            if (x - y > maxDiff) { maxDiff = x - y; corners[2] = x; corners[3] = y; }
            if (x + y > maxSum) { maxSum = x + y; corners[4] = x; corners[5] = y; }
            if (x - y < minDiff) { minDiff = x - y; corners[6] = x; corners[7] = y; }
        }
        return corners;
    }

    private static int visit(int q, int[] px, int[] label, int[] queue, int tail, int threshold, int id) {
        if (px[q] > threshold && label[q] == 0) {
            label[q] = id;
            queue[tail++] = q;
        }
        return tail;
    }
}
