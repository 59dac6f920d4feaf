package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.jaldetor.camscan.services.SyncAwsService;
import com.jaldetor.camscan.ui.activity.MainActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.billing.AppOpenAdManager;
import app.filemenu.AppPrefs;
import app.listener.MenuTimeoutRunnable;

/** Ads on the stand-in (never filled) and the cloud sync of purchases (no cloud client here). */
@RunWith(RobolectricTestRunner.class)
public class AdsAndSyncTest {

    /**
     * Static fields and the AppPrefs singleton outlive a test, so they are cleared here. Otherwise
     * a premium plan set by one test would still be in force in the next.
     */
    @Before
    public void freshState() {
        AppPrefs.instance = null;
        MyApplication.isgold = false;
        MyApplication.haspurchase = false;
    }

    /**
     * Runs every task posted to the main looper. Work that the screens and services post does not
     * happen until this is called.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidScreensGetNoFillAndGoldUsersNoAds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs settings = AppPrefs.getInstance(app);
        // The sale is set to showing before the screen starts, so the time check later has a
        // showing sale that it could end.
        settings.setSaleType(1);
        settings.setShowSale(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // start: the sync service is started, the banner is placed and stays empty, the interstitial never loads
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncAwsService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, main.adFrame.getChildCount());
        assertTrue(main.adFrame.getChildAt(0) instanceof AdView);
        assertEquals(0, ((AdView) main.adFrame.getChildAt(0)).getChildCount());
        assertNull(main.interstitialAd);
        // the sale menu's time check: no network time, so the sale is not ended
        Thread check = new Thread(new MenuTimeoutRunnable(main));
        check.start();
        check.join(10000);
        assertTrue(settings.isShowSale());

        // commit writes synchronously, so the flag is stored before the manager reads the prefs.
        settings.prefs.edit().putBoolean("startshowopenid", true).commit();
        AppOpenAdManager openAds = new AppOpenAdManager((MyApplication) app);
        openAds.showAdIfAvailable();
        idle();
        assertFalse(openAds.isAdAvailable());

        // The plan is set before the second screen is built; gold status is read while that screen
        // starts.
        settings.setPremiumPlan(true);
        MainActivity gold = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(MyApplication.isgold);
        assertEquals(0, gold.adFrame.getChildCount());
        assertFalse(gold.isFinishing());
    }

    @Test
    public void theSyncRunsOnItsTimerForPremiumUsersAndEndsInItsCatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs settings = AppPrefs.getInstance(app);
        ServiceController<SyncAwsService> free = Robolectric.buildService(SyncAwsService.class).create().startCommand(0, 1);
        assertNotNull(free.get().timer);
        free.get().timerTask.run();
        assertTrue(free.get().syncAllowed);   // not premium: nothing to sync
        free.destroy();

        settings.setPremiumPlan(true);
        settings.prefs.edit().putString("purchaseToken", "tok-sync").commit();
        ServiceController<SyncAwsService> controller = Robolectric.buildService(SyncAwsService.class).create().startCommand(0, 1);
        SyncAwsService service = controller.get();
        // the timer's first tick starts the sync at once; wait for it to end
        long end = System.currentTimeMillis() + 30000;
        boolean started = false;
        while (!(started && service.syncAllowed) && System.currentTimeMillis() < end) {
            started |= !service.syncAllowed;
            Thread.sleep(50);
            idle();
        }
        assertTrue(started);
        // the identity pool is a hidden string (not decoded): the cloud query fails and the sync ends in
        // the code's own catch; the next tick may sync again
        assertTrue(service.syncAllowed);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mtest");
        // Only the last entry under this tag is checked. Any later log under the same tag would
        // break the assertion.
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("aaaaa 2 "));
        // A failed sync stores no sync time.
        assertFalse(settings.prefs.contains("lastsyncocrtime"));
        controller.destroy();
    }
}
