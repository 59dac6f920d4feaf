/*
 * Runnable that hides the FocusImageView passed to its constructor by setting it GONE when run, so
 * it also stops taking layout space.
 */
package app.crop;

import android.view.View;

import com.jaldetor.view.FocusImageView;

/**
 * 描  述：隐藏 FocusImageView
 */

public final class HideFocusTask implements Runnable {
    public final FocusImageView view;

    @Override
    public final void run() {
        // 隐藏 FocusImageView
        view.setVisibility(View.GONE);
    }

    public HideFocusTask(FocusImageView view) {
        this.view = view;
    }
}
