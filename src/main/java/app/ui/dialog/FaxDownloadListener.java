/*
 * Click listener for the fax-app promotion dialog. The caller fills the public dialog, faxCount
 * and menuHost fields after construction; the constructor only takes preferences and the analytics
 * instance. Cancel dismisses the dialog and logs a cancel event. Download stores a show-fax count
 * of 3, opens the fax app's store page, dismisses the dialog, logs a download event and hides the
 * main activity's fax menu item.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.MainActivity;

import app.filemenu.AppPrefs;

import java.util.List;

/**
 * 下载传真应用点击监听
 */
public class FaxDownloadListener implements View.OnClickListener {
    /**
     * Empty marker type; a non-null menuHost must in fact be a MainActivity.FaxMenuHost, because
     * onClick casts it to that class.
     */
    public interface MenuHost {
    }

    public AlertDialog dialog;
    public Activity activity;
    public AppPrefs preferences;
    public FirebaseAnalytics analytics;
    public MenuHost menuHost;

    public RelativeLayout cancelLayout, downloadLayout;

    /**
     * Appended to the analytics key, so a count of 2 logs "showfaxcancel2" or "showfaxdownload2"
     * under the "actions" event.
     */
    public int faxCount;

    public FaxDownloadListener(Activity activity) {
        this.activity = activity;
        preferences = AppPrefs.getInstance(activity);
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_rl:
                // Dismissal happens only while the dialog is showing, but the cancel event is
                // logged either way.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Bundle cancelBundle = new Bundle();
                cancelBundle.putString("key", "showfaxcancel" + faxCount);
                analytics.logEvent("actions", cancelBundle);
                break;
            case R.id.download_rl:
                preferences.setShowFaxTimes(3);
                PackageManager packageManager = activity.getPackageManager();
                List<android.content.pm.ApplicationInfo> apps = packageManager.getInstalledApplications(0);
                android.content.pm.ApplicationInfo googlePlayStore = null;
                int size = apps.size();
                // Scans every installed application for the Play Store package; if none matches,
                // googlePlayStore stays null.
                for (int i = 0; i < size; i++) {
                    android.content.pm.ApplicationInfo app = apps.get(i);
                    if (app.packageName.equals("com.android.vending")) {
                        googlePlayStore = app;
                    }
                }
                // With the store app present, the store-scheme link is pinned to that package;
                // otherwise a web link is opened by whatever app handles it.
                if (googlePlayStore != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.appll.superfax&hl=en"));
                    intent.setPackage(googlePlayStore.packageName);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.appll.superfax"));
                    activity.startActivity(intent);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Bundle downloadBundle = new Bundle();
                downloadBundle.putString("key", "showfaxdownload" + faxCount);
                analytics.logEvent("actions", downloadBundle);
                // The fax menu item is hidden only when a host is set and its activity's faxItem
                // exists.
                if (menuHost != null) {
                    if (((MainActivity.FaxMenuHost) menuHost).activity.faxItem != null)
                        ((MainActivity.FaxMenuHost) menuHost).activity.faxItem.setVisible(false);
                }
                break;
        }
    }
}
