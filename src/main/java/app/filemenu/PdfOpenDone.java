/*
 * Runs on the UI thread after PdfCollectListener gets the exported PDFs. It dismisses the loading
 * dialog, then offers a chooser of apps to view the first PDF. When there are no files, it calls
 * the share menu callback's onClose instead.
 */
package app.filemenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.jaldetor.camscan.R;

import java.io.File;
import java.util.ArrayList;

public class PdfOpenDone implements Runnable{
    public final PdfCollectListener listener;
    public final ArrayList files;
    public PdfOpenDone(PdfCollectListener listener,ArrayList files){
        this.listener=listener;
        this.files=files;
    }
    @Override
    public void run() {
        if (listener.dialog != null && listener.dialog.isShowing())
            listener.dialog.dismiss();
        if (files != null&&files.size()>0) {
            ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
            final Activity activity = listener.menuListener.owner.activity;
            final int operatingSystemVersion = Build.VERSION.SDK_INT;

            // A URI is built for every file, but only the first one, uris.get(0), is opened.
            ArrayList<Uri> uris=new ArrayList<Uri>();
            for(int i=0;i<files.size();i++){
                // API 24 and above need FileProvider content URIs; older releases accept file
                // URIs.
                if (operatingSystemVersion >= 24) {
                    uris.add(FileProvider.getUriForFile(activity, "com.jaldetor.camscan.fileProvider", (File) files.get(i)));
                }
                else {
                    uris.add(Uri.fromFile((File) files.get(i)));
                }
            }
            final Intent chooserIntent = new Intent(Intent.ACTION_VIEW);
            chooserIntent.setDataAndType(uris.get(0), "application/pdf");
            // The viewing app needs the read and write grants to open a content URI; setFlags
            // replaces any earlier flags rather than adding to them.
            if (operatingSystemVersion >= 24) {
                chooserIntent
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            Intent chooser = Intent.createChooser(chooserIntent, activity.getResources().getString(R.string.action_openin));
            // Request code 3 marks this launch in the activity's result callback.
            activity.startActivityForResult(chooser,3);
        } else {
            // Reached when the exporter returns null or an empty list.
            FileDialogs.ShareMenuCallback shareMenuCallback=listener.menuListener.shareMenuCallback;
            if(shareMenuCallback!=null)
                shareMenuCallback.onClose();
        }
    }
}
