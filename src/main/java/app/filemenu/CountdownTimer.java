/*
 * Timer base holding the countdown state that CountdownTask reads and updates; a startTime of -1
 * means not yet started.
 */
package app.filemenu;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CountdownTimer extends Timer {
    public TimerTask tickTask;
    public long totalMillis = 0;
    public long startOffset = 0;
    public long startTime = -1;
    public boolean resetPending = false;

    public CountdownTimer(long tickerStepMillis, long startOffset, long totalMillis) {
        // Daemon thread, so a running countdown doesn't keep the process alive.
        super("PreciseCountdown", true);
        this.totalMillis = totalMillis;
        this.startOffset = startOffset;
        tickTask = new CountdownTask(this, tickerStepMillis);
    }
}
