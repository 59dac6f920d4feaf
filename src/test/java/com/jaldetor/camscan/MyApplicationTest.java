/*
 * Checks under Robolectric that the manifest starts MyApplication and that its onCreate sets up
 * the preferences and the ad manager. The test takes the running application and reads AppPrefs's
 * SharedPreferences. It then reads the appOpenManager field by reflection and moves a plain
 * Activity through create, start and stop to watch the manager follow the lifecycle.
 */
package com.jaldetor.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.billing.AppOpenAdManager;
import app.filemenu.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void theApplicationStartsFromTheManifest() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MyApplication);
        MyApplication app = (MyApplication) application;
        // The static getter must hand back the same instance that the runtime created, not a new
        // one.
        assertSame(app, MyApplication.getApplication(app));

        // onCreate ran: the preferences exist and the SDK's licence was refused
        AppPrefs prefs = AppPrefs.getInstance(app);
        assertNotNull(prefs.prefs);
        assertTrue(prefs.prefs.contains("initsdkok"));
        // The fallback is true, so this passes only when a stored false exists; the contains check
        // above makes sure the key was written.
        assertFalse(prefs.prefs.getBoolean("initsdkok", true));

        // the ad manager is registered for the activities' lifecycle
        Field field = MyApplication.class.getDeclaredField("appOpenManager");
        // getDeclaredField with setAccessible reads the field whatever its access modifier.
        field.setAccessible(true);
        AppOpenAdManager manager = (AppOpenAdManager) field.get(app);
        assertNotNull(manager);
        // One started activity becomes the manager's current activity and sets the count to 1;
        // stopping it brings the count back to 0.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        assertSame(controller.get(), manager.currentActivity);
        assertEquals(1, manager.startedActivityCount);
        controller.stop();
        assertEquals(0, manager.startedActivityCount);
    }
}
