/*
 * Runnable that makes the IAP activity's up-to-off text view visible and sets its text, doing
 * nothing when that view is null.
 */
package app.listener;

import android.view.View;

/**
 * 显示文本任务
 */
public class ShowTextRunnable implements Runnable {
    public final IapCountdown iapCountdown;
    public final String text;

    public ShowTextRunnable(IapCountdown iapCountdown, String text) {
        this.iapCountdown = iapCountdown;
        this.text = text;
    }

    @Override
    public void run() {
        if (iapCountdown.activity.uptoOffTextView != null) {
            iapCountdown.activity.uptoOffTextView.setVisibility(View.VISIBLE);
            // Concatenating with "" turns a null text into the string "null" rather than failing.
            iapCountdown.activity.uptoOffTextView.setText("" + text);
        }
    }
}
