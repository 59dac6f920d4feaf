// Stand-in for OpenCV's CvType (org.opencv:opencv, whose Java classes need the native libopencv_java3
// that can't be loaded here): the one element type the Mat stand-in holds.
package org.opencv.core;

public final class CvType {
    /** 8-bit unsigned, 4 channels (RGBA): what Utils.bitmapToMat makes. */
    public static final int CV_8UC4 = 24;

    private CvType() {
    }
}
