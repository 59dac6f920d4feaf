/*
 * Stand-in for the touch listener of the customised imagezoom build the app was made with (that
 * build is not served; the published imagezoom 2.3.0 has neither this type nor
 * ImageViewTouch.setOnTouchListeners). The published ImageViewTouch takes it through the public
 * View.setOnTouchListener: a touch going down on the image calls hideFilterPanel() (the screen
 * showing the image hides its filter panel), and the event still goes on to the view's own
 * zoom and scroll handling.
 */
package it.sephiroth.android.library.imagezoom;

import android.view.MotionEvent;
import android.view.View;

public interface ImageViewTouchListener extends View.OnTouchListener {

    /** Called when a touch goes down on the image. */
    void hideFilterPanel();

    @Override
    default boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            hideFilterPanel();
        }
        return false;
    }
}
