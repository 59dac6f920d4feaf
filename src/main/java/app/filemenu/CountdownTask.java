/*
 * Runs each tick of a countdown: it measures elapsed time from the owner's startTime with
 * scheduledExecutionTime and posts the remaining time as hours, minutes and seconds to the owner's
 * activity on the UI thread. On expiry it cancels itself and posts a reset instead. The owner is
 * cast to IapCountdown to reach that activity.
 */
package app.filemenu;

import app.util.ImageUtils;
import app.listener.IapCountdown;
import app.listener.ResetRunnable;
import app.listener.ShowTextRunnable;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {
    public final CountdownTimer owner;
    public final long totalMillis;

    public CountdownTask(CountdownTimer owner, long totalMillis) {
        this.owner = owner;
        this.totalMillis = totalMillis;
    }

    @Override
    public void run() {
        long remainingMillis;
        // A startTime below 0 or a pending reset starts the count afresh at this tick with the
        // full total.
        if (this.owner.startTime < 0 || this.owner.resetPending) {
            this.owner.startTime = scheduledExecutionTime();
            remainingMillis = this.totalMillis;
            this.owner.resetPending = false;
        } else {
            long elapsedMillis = scheduledExecutionTime() - this.owner.startTime;
            remainingMillis = this.totalMillis - elapsedMillis;
            if (remainingMillis <= 0) {
                cancel();
                this.owner.startTime = -1;
                ((IapCountdown) this.owner).activity.runOnUiThread(new ResetRunnable((IapCountdown) this.owner));
                return;
            }
        }
        boolean isAlive = true;
        if (((IapCountdown) this.owner).activity.isDestroyed() || ((IapCountdown) this.owner).activity.isFinishing()) {
            isAlive = false;
        }
        if (isAlive) {
            // For 3725000 ms left: 3725 s gives 1 hour, 2 minutes and 5 seconds.
            int totalSeconds = (int) (remainingMillis / 1000);
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            ((IapCountdown) this.owner).activity.runOnUiThread(new ShowTextRunnable((IapCountdown) this.owner, ImageUtils.twoDigits(hours) + ":" + ImageUtils.twoDigits(minutes) + ":" + ImageUtils.twoDigits(seconds)));
        }
    }
}
