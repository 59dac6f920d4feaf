/*
 * Stand-in for the zalmerex scanning SDK (commercial, not served by any registry): the four corners
 * of a page, as fractions (0..1) of the image's width and height, in the order top left, top right,
 * bottom right, bottom left.
 */
package com.zalmerex.core;

public final class Quadrangle {
    private final float[] points;

    /** points: x1, y1 ... x4, y4 in the order above. */
    public Quadrangle(float[] points) {
        if (points.length != 8) {
            throw new IllegalArgumentException("A quadrangle has 8 coordinates");
        }
        this.points = points.clone();
    }

    /** True when no corner was found (all coordinates zero). */
    public boolean isEmpty() {
        for (float p : points) {
            if (p != 0f) {
                return false;
            }
        }
        return true;
    }

    /** A copy of the coordinates x1, y1 ... x4, y4. */
    public float[] getPoints() {
        return points.clone();
    }

    /**
     * The same corners on the image turned by angle, still listed from the new top left: a quarter
     * turn counter-clockwise takes (x, y) to (y, 1 - x), and the old top right becomes the top left.
     */
    public Quadrangle rotate(RotationAngle angle) {
        float[] turned = points.clone();
        for (int t = 0; t < angle.quarterTurnsCcw % 4; t++) {
            float[] next = new float[8];
            for (int corner = 0; corner < 4; corner++) {
                int from = (corner + 1) % 4;
                next[corner * 2] = turned[from * 2 + 1];
                next[corner * 2 + 1] = 1f - turned[from * 2];
            }
            turned = next;
        }
        return new Quadrangle(turned);
    }
}
