/*
 * Stand-in for the zalmerex scanning SDK (commercial, not served by any registry): the turns that
 * ZalmeRex.rotateImage and Quadrangle.rotate take.
 */
package com.zalmerex.core;

public enum RotationAngle {
    ROTATION_90_CCW(1);

    /** Quarter turns counter-clockwise. */
    public final int quarterTurnsCcw;

    RotationAngle(int quarterTurnsCcw) {
        this.quarterTurnsCcw = quarterTurnsCcw;
    }
}
