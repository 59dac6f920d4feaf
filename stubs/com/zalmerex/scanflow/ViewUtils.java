/*
 * Stand-in for the zalmerex SDK's scan-flow view helper (commercial SDK, not served by any registry):
 * paints the flow's controls in the configured colours.
 */
package com.zalmerex.scanflow;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** foreground colours the icon or text, background the control behind it. */
    public static void applyColor(View view, int foreground, int background) {
        view.setBackgroundTintList(ColorStateList.valueOf(background));
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(foreground));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(foreground);
        }
    }

    public static void applyColor(ProgressBar progressBar, int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
