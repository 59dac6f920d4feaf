/*
 * Runnable that hides the FocusImageView given to its constructor by setting it GONE, which also
 * removes it from layout.
 */
package app.crop;

import android.view.View;

import com.jaldetor.view.FocusImageView;

public final class HideFocusRunnable implements Runnable {
    public final FocusImageView view;

    @Override
    public final void run() {
        this.view.setVisibility(View.GONE);
    }

    public HideFocusRunnable(FocusImageView view) {
        this.view = view;
    }
}
