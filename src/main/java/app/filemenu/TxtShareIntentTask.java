/*
 * Runs on the UI thread after TxtExportTask has written the joined text file. It dismisses the
 * loading dialog, then sends the file, through a chooser, to the app the user picked. When no file
 * was produced because writing failed, it reports failure code 3 to the export callback instead.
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

public class TxtShareIntentTask implements Runnable{
    public final TxtExportTask task;
    public final ArrayList files;
    public TxtShareIntentTask(TxtExportTask task,ArrayList files){
        this.task=task;
        this.files=files;
    }
    @Override
    public void run() {
        if(task.dialog!=null&&task.dialog.isShowing())
            task.dialog.dismiss();
        // TxtExportTask passes an empty list when writing failed, which leads to the else branch.
        if(files!=null&&files.size()>0){
            ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share;
            final Activity activity = task.launcher.fileDialogs.activity;
            final String email=task.launcher.email;
            final AppItem app=task.appItem;
            if (files != null && files.size() > 0) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < files.size(); i++) {
                    // API 24 and above need a FileProvider content URI under the app's authority;
                    // older releases use a file URI.
                    if (Build.VERSION.SDK_INT >= 24) {
                        uris.add(FileProvider.getUriForFile(activity, "com.jaldetor.camscan.fileProvider", (File) files.get(i)));
                    } else {
                        uris.add(Uri.fromFile((File) files.get(i)));
                    }
                }
                // With the single file, this picks ACTION_SEND; the subject is set again below in
                // either case.
                if (uris.size() > 1) {
                    share = new Intent(
                            Intent.ACTION_SEND_MULTIPLE);
                    share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
                } else {
                    share = new Intent(
                            Intent.ACTION_SEND);
                }
                // A text MIME type lets the target app read the stream as plain text.
                share.setType("text/*");
                // Files is non-empty here, so the subject is always the text file's name, for
                // example the parent folder's name followed by ".txt".
                if (files.size() != 0)
                    share.putExtra(Intent.EXTRA_SUBJECT, ((File) files.get(0)).getName());
                else
                    share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
                // The single Uri goes in as EXTRA_STREAM, which ACTION_SEND expects.
                if (uris.size() == 1) {
                    share.putExtra(
                            Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    // TxtExportTask always supplies exactly one file, so this branch is not reached.
                    share.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, uris);
                }
                // The launcher's email, when given, fills the recipient field as a one-element
                // array.
                if (email != null)
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                // The chosen app's subtitle is the package and its url is the class, so the intent
                // skips app resolution and goes to that component directly.
                share.setClassName(app.subtitle, app.url);
                targetedShareIntents.add(share);
                // Removing the only intent leaves the initial-intents extra as an empty array, so
                // the chooser shows only the targeted intent.
                share = Intent.createChooser(
                        targetedShareIntents.remove(0), "Share TXT file");

                share.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                activity.startActivity(share);
            }
        }
        else
        {
            FileDialogs.ExportCallback exportCallback=task.launcher.exportCallback;
            if(exportCallback!=null)
                exportCallback.onExportFailed(3);
        }
    }
}
