/*
 * Runs on the UI thread once the PDFs are ready. It closes the loading dialog, builds a send
 * intent aimed at the chosen app with the files as streams, and starts it through a chooser. A
 * null or empty file list is reported as onExportFailed(1) instead.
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
import java.util.List;

class ShareIntentTask implements Runnable {
        private final ShareFileCallback owner;
        private final ArrayList files;

        ShareIntentTask(ShareFileCallback owner, ArrayList files) {
            this.owner = owner;
            this.files = files;
        }

        @Override
        public void run() {
            if (owner.dialog != null && owner.dialog.isShowing())
                owner.dialog.dismiss();
            if (files != null && files.size() > 0) {
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                Activity activity = owner.owner.fileDialogs.activity;
                String email = owner.owner.email;
                Intent shareIntent;
                AppItem app = owner.app;

                if (files != null && files.size() > 0) {

                    ArrayList<Uri> fileUris = new ArrayList<>();
                    for (int i = 0; i < files.size(); i++) {
                        // From API 24 on, files are exposed through the FileProvider authority,
                        // since plain file URIs raise FileUriExposedException there; older
                        // versions use Uri.fromFile.
                        if (Build.VERSION.SDK_INT >= 24) {
                            fileUris.add(FileProvider.getUriForFile(activity, "com.jaldetor.camscan.fileProvider", ((File) files.get(i))));
                        } else {
                            fileUris.add(Uri.fromFile((File) files.get(i)));
                        }
                    }

                    // Several files need ACTION_SEND_MULTIPLE with a URI list in EXTRA_STREAM; a
                    // single file uses ACTION_SEND with one URI.
                    if (files.size() > 1) {
                        shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    } else {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUris.get(0));
                    }
                    shareIntent.setType("application/pdf");

                    // The subject is set to the first file's name.
                    if (files.size() != 0)
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ((File) files.get(0)).getName());
                    else
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
                    // email, when set, fills the recipient list.
                    if (email != null) {
                        String[] recipients = {email};
                        shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                    }
                    // setClassName aims the intent at a single activity, using subtitle as the
                    // package name and url as the class name.
                    shareIntent.setClassName(app.subtitle, app.url);
                    targetedShareIntents.add(shareIntent);
                    // The targeted intent is wrapped in a chooser; after remove(0), the
                    // initial-intents array passed here is empty.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share PDF file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    activity.startActivity(chooserIntent);
                }
            } else {
                if (owner.owner.exportCallback != null) {
                    owner.owner.exportCallback.onExportFailed(1);
                }
            }
        }

    }
