/*
 * Shows an app-open ad each time the app comes to the foreground, unless the user is gold or the
 * stored preference leaves it off. The constructor registers the manager for activity lifecycle
 * callbacks. Those callbacks keep a count of started activities and track the current activity.
 * When the count rises to one, showAdIfAvailable runs. It displays an ad loaded by loadAd that is
 * still fresh enough, or starts a new load, and dismissing a shown ad triggers another load.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jaldetor.camscan.ui.activity.MyApplication;

import app.filemenu.AppPrefs;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenAdManager implements Application.ActivityLifecycleCallbacks {

    public final MyApplication application;
    public AppPrefs settings;
    public AppOpenAd appOpenAd = null;
    public long loadTime = 0;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, so it is zero while no
     * activity is started.
     */
    public int startedActivityCount;
    /**
     * Set on every start and resume and cleared on any destroy; the ad is shown over this
     * activity.
     */
    public Activity currentActivity;

    public AppOpenAdManager(MyApplication myApplication) {
        application = myApplication;
        application.registerActivityLifecycleCallbacks(this);
        settings = AppPrefs.getInstance(myApplication);
    }

    public void loadAd() {
        // A fresh ad already held is kept rather than replaced by a new request.
        if (isAdAvailable()) {
            return;
        }
        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;

                // Milliseconds since the epoch; isAdAvailable compares it with the current time to
                // age the ad.
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        };
        AdRequest request = new AdRequest.Builder().build();
        // Loading is asynchronous, so appOpenAd stays null until onAdLoaded runs; a failed load
        // leaves it unchanged.
        AppOpenAd.load(
                application, "ca-app-pub-0000000000000000/0000000000", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);

    }

    public boolean isAdAvailable() {
        // A loaded ad is used for at most four hours.
        return appOpenAd != null && (new Date()).getTime() - loadTime < 14400000L;
    }

    /**
     * Static, so the flag is shared by every manager instance.
     */
    public static boolean isShowingAd;

    public void showAdIfAvailable() {
        if (MyApplication.isgold) {
            return;
        }
        // The key defaults to false, so no ad is shown until it has been stored as true.
        if(settings.prefs.getBoolean("startshowopenid",false) == false){
            return;
        }
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;
                            // Starts loading the next ad right away, since the shown one was just
                            // discarded.
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // While true, further calls to showAdIfAvailable neither show nor
                            // load.
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);

        } else {
            // Reached when an ad is showing or none is fresh; the load prepares one for the next
            // foregrounding.
            loadAd();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;

        // Moving between two activities starts the new one (count 2) before the old stops (back to
        // 1), so only a return from zero reaches the ad.
        startedActivityCount++;

        // Only when the app comes to the foreground
        if (startedActivityCount == 1) {

            String activityname = activity.getLocalClassName();
            // With the limit off any activity may show the ad; otherwise the local class name must
            // contain one of five names, matched as substrings.
            if(!settings.isLimitDoc()){
                showAdIfAvailable();

            }else {
                if(activityname.contains("MainActivity")){
                    showAdIfAvailable();
                }else if(activityname.contains("ListImagesActivity")){
                    showAdIfAvailable();
                }else if(activityname.contains("ImagesGalleryActivity")){
                    showAdIfAvailable();
                }
                else if(activityname.contains("MultiImagesActivity")){
                    showAdIfAvailable();
                }else if(activityname.contains("PdfViewActivity")){
                    showAdIfAvailable();
                }
            }

        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }
}
