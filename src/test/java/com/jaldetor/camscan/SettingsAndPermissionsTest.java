/*
 * Drives the settings screen and the main screen's permission prompts under Robolectric, checking
 * what each tap stores in AppPrefs's SharedPreferences and which intent or dialog it opens.
 * Settings taps go through click, which finds a preference's row in the fragment's list and idles
 * the main looper so that posted work and dialogs settle before the asserts. The permission test
 * starts the main screen with MainScreenTest's helpers and passes results straight to
 * onRequestPermissionsResult, because the shadow only records requests. Within a test the steps
 * share one preferences file, so later steps read what earlier taps wrote and their order matters.
 */
package com.jaldetor.camscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.ui.activity.BackUpActivity;
import com.jaldetor.camscan.ui.activity.BackUpChooseActivity;
import com.jaldetor.camscan.ui.activity.MainActivity;
import com.jaldetor.camscan.ui.activity.SettingActivity;
import com.zalmerex.scanflow.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.filemenu.AppPrefs;
import app.settings.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPermissionsTest {

    /**
     * The Robolectric application, which holds the preferences and the package manager the tests
     * stub.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A tap on the preference's row of the settings list. */
    static void click(SettingsFragment f, Preference preference) {
        // android.R.id.list is the id of the ListView that the framework's preference fragment
        // shows.
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are compared by identity with the adapter's items, so the very Preference
            // object must be on the screen.
            if (list.getAdapter().getItem(i) == preference) {
                // The view argument is null; the position alone leads to the preference's click
                // handling here.
                list.performItemClick(null, i, 0);
                // Idling runs the dialogs and summary updates that the click posted, before the
                // caller reads them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A preference that is not listed, for example one hidden for the current user state,
        // fails with its key.
        throw new AssertionError(preference.getKey() + " is not on the screen");
    }

    @Test
    public void theSettingsKeepTheirChoicesAndOpenTheirScreens() {
        SharedPreferences prefs = AppPrefs.getInstance(app).prefs;
        // The expiry is stored before the screen is built, because the expired row's title is set
        // from it while the screen is created.
        prefs.edit().putLong("expirationtime", new GregorianCalendar(2030, Calendar.MARCH, 5, 12, 0).getTimeInMillis()).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is attached to android.R.id.content, the activity's root container.
        SettingsFragment f = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // the stored defaults: filter 3 and PDF size 2 (A4); not a paid user: "expired on"
        assertEquals(f.processNames[2], f.processPref.getSummary().toString());
        assertEquals("A4", f.pdfSizePref.getSummary().toString());
        assertEquals("Premium expired on Mar 05, 2030", f.expiredPref.getTitle().toString());

        // default filter: "Last used" is stored as 0; default PDF size: one-based
        click(f, f.processPref);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so row 6
        // is scrolled in and laid out before it is tapped.
        list.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertEquals(0, prefs.getInt("defaultprogress", -1));
        assertEquals("Last used", f.processPref.getSummary().toString());
        click(f, f.pdfSizePref);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 of the size list is stored as 1, because the size is stored one-based, and shows
        // as Letter.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, prefs.getInt("defaultpdfsize", -1));
        assertEquals("Letter", f.pdfSizePref.getSummary().toString());

        // email to myself
        click(f, f.emailPref);
        androidx.appcompat.app.AlertDialog email = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.edit_tv)).setText("me@example.org");
        // The positive button writes the text to defaultemail and shows it as the row's summary.
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("me@example.org", prefs.getString("defaultemail", ""));
        assertEquals("me@example.org", f.emailPref.getSummary().toString());

        // show page details: the switch as a tap changes it
        assertTrue(f.showPageDetailsPref.isChecked());
        // A tap on the row flips the switch from checked to unchecked, and
        // AppPrefs.isShowPageDetails reads the same stored value back.
        click(f, f.showPageDetailsPref);
        assertFalse(f.showPageDetailsPref.isChecked());
        assertFalse(AppPrefs.getInstance(app).isShowPageDetails());

        // contact: a mail app gets the address; privacy: the policy page; backup: chooser, then the backup screen
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // One resolver is registered for ACTION_SEND with type plain/text, so the contact tap
        // finds a mail app; the compose intent below carries that app's package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);
        click(f, f.contactPref);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the compose intent with the recipient array travels in
        // its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        Intent compose = contact.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", compose.getPackage());
        assertArrayEquals(new String[]{"feedback@support.example"}, compose.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(f, f.privacyPref);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://policy.example/privacy", privacy.getDataString());
        click(f, f.backupPref);
        // With no backupmethod stored, the backup row opens the chooser; once backupmethod is 1,
        // it opens the backup screen directly.
        assertEquals(BackUpChooseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putInt("backupmethod", 1).commit();
        click(f, f.backupPref);
        assertEquals(BackUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsAreAskedOnceTogetherThenOneAtATime() {
        MainActivity a = MainScreenTest.start(MainScreenTest.main());
        // the first launch asks for the missing basic permissions together
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // Code 100 marks the joint first-launch request; the buttons' own requests below use 0 for
        // the camera and 1 for reading storage.
        assertEquals(100, first.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, first.requestedPermissions);

        // granted: the camera button's request goes on to the scan
        a.takePhotoLayout.performClick();
        ShadowActivity.PermissionsRequest camera = shadowOf(a).getLastRequestedPermission();
        assertEquals(0, camera.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        // The grant goes on the application first, so the permission state matches the result
        // array passed to the callback.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(0, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With the camera granted, the pending camera request goes on to start ScanActivity.
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // refused for good: a dialog leads to the app's page of the system settings
        a.choosePhotoLayout.performClick();
        ShadowActivity.PermissionsRequest read = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, read.requestCode);
        // A denied result for code 1 brings up an alert dialog; its positive button opens the
        // settings page, whose package: URI holds the application id.
        a.onRequestPermissionsResult(1, read.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jaldetor.camscan", settings.getDataString());

        // a later launch does not ask again
        MainActivity again = MainScreenTest.start(MainScreenTest.main());
        // A second MainActivity in the same test requests nothing, so the joint request from the
        // first launch is not repeated.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
