/*
 * Handles the user's pick of a target app in the share dialog. It records whether the chosen app
 * is on a locked list and tells the export callback, then either starts the export or calls
 * openIapActivity. The export runs on a new thread and is picked by fileDialogs.shareType. The
 * launcher carries the email, items, merge flag and dialogs that the worker tasks read back later.
 */
package app.filemenu;

import android.app.Dialog;

import com.jaldetor.camscan.ui.activity.MyApplication;

import app.model.AppItem;
import app.pdf2.PdfExporter;

import java.util.ArrayList;

public class ExportLauncher implements FileDialogs.ShareCallback{
    public final FileDialogs fileDialogs;
    public final FileDialogs.ExportCallback exportCallback;
    public final String email;
    public final String folderPath;
    public final Dialog dialog;
    // Set when pages of one document are shared (needtxt), so they go into one merged PDF.
    public final boolean merge;
    public final ArrayList items;
    public ExportLauncher(FileDialogs dialogs, FileDialogs.ExportCallback exportCallback
            , Dialog dialog, String email, String folderPath, boolean merge, ArrayList items) {
        this.fileDialogs = dialogs;
        this.exportCallback=exportCallback;
        this.dialog=dialog;
        this.email=email;
        this.folderPath=folderPath;
        this.merge=merge;
        this.items=items;
    }
    @Override
    public void onAppChosen(AppItem component) {
        // The chosen app's subtitle is compared exactly, and case-sensitively, with each
        // comma-separated entry; split does not trim, so an entry written as " x" does not match
        // "x".
        String[] adsplit = MyApplication.lockappstring.split(",");
        boolean match=false;
        for(int i=0;i<adsplit.length;i++){
            if(adsplit[i].equals(component.subtitle)){
                match=true;break;
            }
        }
        FileDialogs.ExportCallback exportCallback=this.exportCallback;
        if(exportCallback!=null)
            exportCallback.onExportReady(component.subtitle,match);
        dialog.cancel();
        // Exporting goes ahead for any app not on the list, and for listed apps only when isgold
        // is true; otherwise no loading dialog is shown.
        if (!match || MyApplication.isgold) {
            Dialog pdialog = FileDialogs.createLoadingDialog(fileDialogs.activity, "");
            pdialog.show();
            // 1 runs a PdfExporter through ProcessFileTask, 2 runs JpgExportTask, and 3 runs
            // TxtExportTask, each on its own thread, and each is given the loading dialog so the
            // task can dismiss it later.
            if(fileDialogs.shareType==1) {
                PdfExporter exporter = new PdfExporter(fileDialogs.activity, new ShareFileCallback(this, pdialog, component), fileDialogs.analytics);
                new Thread(new ProcessFileTask(this, exporter)).start();
            }
            else{
                if(fileDialogs.shareType==2){
                    new Thread(new JpgExportTask(this, pdialog, component)).start();
                }
                else if(fileDialogs.shareType==3){
                    new Thread(new TxtExportTask(this, pdialog, component)).start();
                }
            }
        } else {
            fileDialogs.openIapActivity(1);
        }
    }
}
