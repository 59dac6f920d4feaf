/*
 * Click listener for the rate dialog, keyed by the clicked view's id. Cancel only dismisses.
 * Feedback logs an event, builds a subject from the app version, device model and API level, and
 * offers the installed mail-type apps in a chooser. Rate stores a rate count of 3, logs the star
 * count and opens this app's store page, using the Play Store app when installed and a web link
 * otherwise. The caller sets the dialog, the layouts and starCount; the constructor only gets
 * preferences and analytics.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;

import app.filemenu.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class RateDialogListener implements View.OnClickListener {
    public AlertDialog dialog;
    public Activity activity;
    public AppPrefs preferences;
    public FirebaseAnalytics analytics;

    public RelativeLayout backgroundLayout, rateLayout, cancelLayout;
    public ImageView backgroundImage;
    /**
     * Appended to the analytics keys, so 4 stars logs "rateemail4" or "ratestars4" under the
     * "actions" event.
     */
    public int starCount;

    public RateDialogListener(Activity activity) {
        this.activity = activity;
        preferences = AppPrefs.getInstance(activity);
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_rl:
                if (dialog != null)
                    dialog.dismiss();
                break;
            case R.id.feedback_rl:
                if (dialog != null)
                    dialog.dismiss();
                Bundle feedbackBundle = new Bundle();
                feedbackBundle.putString("key", "rateemail" + starCount);
                analytics.logEvent("actions", feedbackBundle);
                String appVersion = "";
                PackageInfo pInfo = null;
                try {
                    PackageManager manager = activity.getPackageManager();
                    pInfo = manager.getPackageInfo(activity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // If the package lookup throws, pInfo stays null when this line reads it.
                appVersion = pInfo.versionName;
                String email = "feedback@mail.example";
                // The subject combines the version name, the device model and the SDK level, for
                // example "(2.1 , Pixel 6 , API 33)".
                String subject = "Camera Scanner Feedback(" + appVersion + " , " + android.os.Build.MODEL + " , API " + android.os.Build.VERSION.SDK_INT + ")";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                List<Intent> emailIntents = new ArrayList<Intent>();
                // Activities are found through a plain-text ACTION_SEND query; when none answer,
                // nothing happens and no toast is shown.
                List<ResolveInfo> availableActivities = activity.getPackageManager().queryIntentActivities(intent, 0);
                if (!availableActivities.isEmpty()) {
                    for (ResolveInfo ri : availableActivities) {
                        // Each candidate gets its own ACTION_SEND_MULTIPLE intent whose "Feedback"
                        // subject is replaced with the full subject only when kept.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        // An activity is kept when its package or activity name contains one of
                        // these lowercase substrings; every other match is dropped.
                        if (ri.activityInfo.packageName.toLowerCase().contains("mail")
                                || ri.activityInfo.name.toLowerCase().contains("mail")
                                || ri.activityInfo.packageName.toLowerCase().contains("inbox")
                                || ri.activityInfo.packageName.toLowerCase().contains("outlook")
                                || ri.activityInfo.name.toLowerCase().contains("blue")) {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.setPackage(ri.activityInfo.packageName);
                            emailIntents.add(emailIntent);
                        }
                    }
                    // The first kept intent becomes the chooser's main target and the rest go in
                    // as initial intents, so three matches give one target and two extra entries.
                    if (emailIntents.size() > 0) {
                        Intent chooseIntent = Intent.createChooser(
                                emailIntents.remove(0),
                                activity.getResources().getString(R.string.feedback));
                        chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                emailIntents.toArray(new Parcelable[]{}));
                        // The chooser starts with request code 3, which the activity's result
                        // handler receives.
                        activity.startActivityForResult(chooseIntent, 3);
                    } else {
                        Toast.makeText(activity, "Can't find mail application",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.rate_rl:
                if (dialog != null)
                    dialog.dismiss();
                // commit writes the rate count synchronously before the store is opened.
                preferences.prefs.edit().putInt("ratetimes", 3).commit();
                Bundle rateBundle = new Bundle();
                rateBundle.putString("key", "ratestars" + starCount);
                analytics.logEvent("actions", rateBundle);
                PackageManager packageManager = activity.getPackageManager();
                List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
                ApplicationInfo googlePlayStore = null;
                int size = apps.size();
                // Same Play Store scan as the fax dialog; it keeps the last matching package.
                for (int i = 0; i < size; i++) {
                    ApplicationInfo app = apps.get(i);
                    if (app.packageName.equals("com.android.vending")) {
                        googlePlayStore = app;
                    }
                }
                // An installed store app gets the store-scheme link pinned to its package;
                // otherwise the web link opens in any handler.
                if (googlePlayStore != null) {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse("market://details?id=com.jaldetor.camscan&hl=en"));
                    storeIntent.setPackage(googlePlayStore.packageName);
                    activity.startActivity(storeIntent);
                } else {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.jaldetor.camscan"));
                    activity.startActivity(storeIntent);
                }
                break;
        }
    }
}
