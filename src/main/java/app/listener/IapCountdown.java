/*
 * Countdown timer that passes its three timing arguments to CountdownTimer and keeps the IAP
 * activity, which ShowTextRunnable and ResetRunnable reach through it.
 */
package app.listener;

import app.filemenu.CountdownTimer;

import com.jaldetor.camscan.ui.activity.IAPActivity;

/**
 * IAP倒计时
 */
public class IapCountdown extends CountdownTimer {
    public final IAPActivity activity;

    public IapCountdown(IAPActivity activity, long duration, long diff, long tickTask) {
        super(duration, diff, tickTask);
        this.activity = activity;
    }

}
