/*
 * Ad host that only keeps a final reference to the main activity.
 */
package app.listener;

import app.billing.AdHost;

import com.jaldetor.camscan.ui.activity.MainActivity;

public class MainCallback implements AdHost {
    public final MainActivity activity;

    public MainCallback(MainActivity activity) {
        this.activity = activity;
    }

}
