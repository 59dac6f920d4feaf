/*
 * While the service runs, it polls on a timer and, for a premium plan, starts a purchase uploader
 * sync of the OCR-times type using the stored purchase token.
 */
package com.jaldetor.camscan.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.purchase.PurchaseUploader;
import app.purchase.SyncType;
import app.purchase.SyncListener;
import app.filemenu.AppPrefs;

import java.util.Timer;
import java.util.TimerTask;

public class SyncAwsService extends Service implements SyncListener {

    public Timer timer;
    public TimerTask timerTask;
    public AppPrefs settings;

    /**
     * Set to false before a sync starts, so later ticks skip syncing while it stays false.
     */
    public boolean syncAllowed = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = AppPrefs.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is null if onStart never ran; cancel stops any further ticks.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (settings.prefs.getBoolean("premiumplan", false) && syncAllowed) {
                    syncAllowed = false;
                    PurchaseUploader uploader = new PurchaseUploader(SyncAwsService.this);
                    uploader.listener = SyncAwsService.this;
                    uploader.purchaseToken = settings.getPurchaseToken();
                    uploader.startSync(SyncType.SYNC_OCRTIMES);
                }
            }
        };
        // The daemon timer is created only once: it runs immediately and then every 15000 ms.
        // Later starts build a new task, but the schedule keeps running the first one.
        if (timer == null) {
            timer = new Timer(true);
            timer.schedule(timerTask, 0, 15000);
        }

    }
}
