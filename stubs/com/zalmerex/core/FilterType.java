/*
 * Stand-in for the zalmerex scanning SDK (commercial, not served by any registry): the enhancement
 * filters a scanned page can get.
 */
package com.zalmerex.core;

public enum FilterType {
    NONE,
    BLACK_WHITE,
    MONOCHROME,
    COLOR,
    PHOTO
}
