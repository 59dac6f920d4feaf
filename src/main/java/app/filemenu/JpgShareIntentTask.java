/*
 * Runs on the UI thread after JpgExportTask has gathered the JPG files. It dismisses the loading
 * dialog, then builds a send intent for the files, aimed straight at the app the user chose, and
 * starts it through a chooser. When the list is null or empty, it reports failure code 2 to the
 * export callback instead.
 */
package app.filemenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.jaldetor.camscan.R;

import app.model.AppItem;

import java.io.File;
import java.util.ArrayList;

public class JpgShareIntentTask implements Runnable{
    public final JpgExportTask task;
    public final ArrayList files;
    public JpgShareIntentTask(JpgExportTask task,ArrayList files){
        this.task=task;
        this.files=files;
    }
    @Override
    public void run() {
        if(task.dialog!=null&&task.dialog.isShowing())
            task.dialog.dismiss();
        if(files!=null&&files.size()>0){
            ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share;
            final Activity activity = task.launcher.fileDialogs.activity;
            final String email=task.launcher.email;
            final AppItem app=task.appItem;
            if (files != null && files.size() > 0) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < files.size(); i++) {
                    // On API 24 and above, files are exposed as FileProvider content URIs under
                    // the app's authority; older releases get plain file URIs.
                    if (Build.VERSION.SDK_INT >= 24) {
                        uris.add(FileProvider.getUriForFile(activity, "com.jaldetor.camscan.fileProvider", (File) files.get(i)));
                    } else {
                        uris.add(Uri.fromFile((File) files.get(i)));
                    }
                }
                // Two or more URIs need ACTION_SEND_MULTIPLE, and a single one uses ACTION_SEND;
                // the subject set here is replaced just below.
                if (uris.size() > 1) {
                    share = new Intent(
                            Intent.ACTION_SEND_MULTIPLE);
                    share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
                } else {
                    share = new Intent(
                            Intent.ACTION_SEND);
                }
                share.setType("image/*");
                // Within this branch files is never empty, so the subject always becomes the first
                // file's name, for example the first page's name when three pages are sent.
                if (files.size() != 0)
                    share.putExtra(Intent.EXTRA_SUBJECT, ((File) files.get(0)).getName());
                else
                    share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
                // The stream extra has to match the action: one Uri for ACTION_SEND, and the whole
                // list for ACTION_SEND_MULTIPLE.
                if (uris.size() == 1) {
                    share.putExtra(
                            Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    share.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, uris);
                }
                if (email != null)
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                // Uses the chosen app's subtitle as the package and its url as the class name, so
                // the intent goes to that component directly.
                share.setClassName(app.subtitle, app.url);
                targetedShareIntents.add(share);
                // The list holds only this one intent, so removing it leaves EXTRA_INITIAL_INTENTS
                // with an empty array.
                share = Intent.createChooser(
                        targetedShareIntents.remove(0), "Share JPG file");

                share.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                activity.startActivity(share);
            }
        }
        else
        {
            FileDialogs.ExportCallback exportCallback=task.launcher.exportCallback;
            // Code 2 matches shareType 2, the JPG route in ExportLauncher.
            if(exportCallback!=null)
                exportCallback.onExportFailed(2);
        }
    }
}
