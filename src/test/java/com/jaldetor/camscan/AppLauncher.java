/*
 * Runs one Robolectric test as a command-line program so a screen of the app can be looked at
 * outside a test suite. main hands the chosen activity name to start through the launcher.activity
 * system property, because JUnitCore creates the test instance itself and passes it no arguments.
 * start resolves the activity with findActivity, brings it up to a resumed, drawn state, prints
 * its view hierarchy with printTree and renders the decor view into a PNG. The property must be
 * set before JUnitCore runs, since start reads it twice.
 */
package com.jaldetor.camscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its host does: the application from the manifest, then the manifest's
 * MAIN/LAUNCHER activity (or the activity named by the first argument, e.g. "SettingActivity"),
 * idles the main looper, prints the screen's view tree and writes a PNG of it to target/.
 * Run with `mvn -B -q test-compile exec:exec [-Dactivity=NAME]` (see README). Not a test:
 * surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Only a non-blank argument sets the property, and it is trimmed first; with no argument,
        // or one such as "  ", the property stays unset and start falls back to the launcher
        // activity instead of searching for an empty name.
        if (args.length > 0 && !args[0].trim().isEmpty()) {
            System.setProperty("launcher.activity", args[0].trim());
        }
        // Going through JUnitCore lets this class's RobolectricTestRunner, with its Config
        // qualifiers and native graphics mode, build the Android environment; calling start
        // directly would run with no application, looper or resources.
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the single test passed and 1 otherwise, so a shell step can
        // detect a failed launch; the traces are printed first because System.exit ends the JVM.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("application: " + application.getClass().getName());

        // The media-store stand-in is registered here, before the first activity starts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        // The default "" makes findActivity pick the manifest's launcher activity.
        ComponentName component = findActivity(application, System.getProperty("launcher.activity", ""));
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        // Only the launcher activity gets the LAUNCHER category; a named activity receives a plain
        // MAIN intent with an explicit component.
        if (System.getProperty("launcher.activity", "").isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The class name comes from the manifest, so the cast relies on it naming an Activity
        // subclass; Class.forName throws ClassNotFoundException if that class is not on the
        // classpath.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup() runs create, start, post-create, resume and makes the window visible so the
        // views are laid out; idling the main looper then runs work the activity posted before the
        // tree is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        System.out.println("activity: " + component.getClassName());
        printTree(decor, "");

        // The bitmap takes the decor view's laid-out size; if the decor fills the 360x640dp xhdpi
        // screen that is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The picture is named after the activity class, so each activity gets its own file and a
        // rerun overwrites it; FileOutputStream does not create the target directory, so it must
        // already exist.
        File png = new File("target", "screen-" + type.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** The launcher activity of the manifest, or the manifest's activity whose name ends in the given name. */
    private static ComponentName findActivity(Application application, String name) throws Exception {
        PackageManager pm = application.getPackageManager();
        // The loop returns on its first element, so with several launcher activities the one the
        // package manager lists first is used.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(application.getPackageName());
            for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
                return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        ActivityInfo[] activities = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // Matching a suffix after a dot lets "SettingActivity" find the fully qualified class,
            // while ".Activity" cannot match "SettingActivity"; the first match in manifest order
            // wins when two classes share a simple name.
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return new ComponentName(info.packageName, info.name);
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    /**
     * Prints one line per view, indented two spaces per level: class name, id entry name, a flag
     * if not visible, and a TextView's text or, when the text is empty, its hint.
     */
    private static void printTree(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text).append('"');
            } else if (hint != null && hint.length() > 0) {
                line.append(" hint \"").append(hint).append('"');
            }
        }
        System.out.println(line);
        // Children of a GONE group are skipped since they take no space on screen, while an
        // INVISIBLE group's children are still listed.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
