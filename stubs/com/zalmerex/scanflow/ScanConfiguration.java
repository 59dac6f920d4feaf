/*
 * Stand-in for the zalmerex SDK's scan-flow settings (commercial SDK, not served by any registry),
 * with the isretake flag this app added to it.
 */
package com.zalmerex.scanflow;

import com.zalmerex.core.FilterType;

import java.io.Serializable;
import java.util.EnumSet;

public class ScanConfiguration implements Serializable {

    /** What the post-processing screen offers. */
    public enum Action {
        ROTATE,
        EDIT_FILTER,
        CORRECT_DISTORTION
    }

    /** Filter a page gets when the user has not picked one. */
    public enum Filter {
        NONE(FilterType.NONE),
        BLACK_WHITE(FilterType.BLACK_WHITE),
        MONOCHROME(FilterType.MONOCHROME),
        COLOR(FilterType.COLOR),
        PHOTO(FilterType.PHOTO);

        private final FilterType type;

        Filter(FilterType type) {
            this.type = type;
        }

        public FilterType toFilterType() {
            return type;
        }
    }

    public int highlightColor;
    public boolean multiPage;
    public int jpegQuality;
    /** The flow retakes one page of an open document and returns it to the caller (request 222). */
    public boolean isretake;
    public EnumSet<Action> postProcessingActions = EnumSet.allOf(Action.class);
    public int foregroundColor;
    public int backgroundColor;
    public Filter defaultFilter;
}
