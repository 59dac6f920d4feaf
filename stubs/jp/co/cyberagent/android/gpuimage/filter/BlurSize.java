/*
 * Stand-in for the BlurSize enum of the customised GPUImage build the app was made with (that build
 * is not served; stock GPUImage has no such type). It is the strength step of the document filters
 * (ImageUtils.applyHdrFilter / applyBlackFilter): the seek bars step through the constants in
 * declaration order, weakest first. Each constant carries the radius, as a fraction of the image's
 * shorter side, of the blur that estimates the page background.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public enum BlurSize {
    BLURSIZE_2M(0.010f),
    BLURSIZE_1M(0.015f),
    BLURSIZE_BASE(0.020f),
    BLURSIZE_1(0.025f),
    BLURSIZE_2(0.030f),
    BLURSIZE_2ML(0.040f),
    BLURSIZE_1ML(0.050f),
    BLURSIZE_BASEL(0.060f),
    BLURSIZE_1L(0.070f),
    BLURSIZE_2L(0.080f);

    /** Background-blur radius as a fraction of the shorter image side. */
    public final float radiusFraction;

    BlurSize(float radiusFraction) {
        this.radiusFraction = radiusFraction;
    }

    /** The blur radius in pixels for an image of the given size, at least one pixel. */
    public int radiusFor(int width, int height) {
        return Math.max(1, Math.round(Math.min(width, height) * radiusFraction));
    }
}
