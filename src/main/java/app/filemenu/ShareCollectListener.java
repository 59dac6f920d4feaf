/*
 * Receives the PDFs from PdfExporter and posts them, together with its loading dialog, to
 * ShareCollectDone on the UI thread, where they are printed.
 */
package app.filemenu;

import android.app.Dialog;

import app.pdf2.PdfExporter;

import java.io.File;
import java.util.ArrayList;

public class ShareCollectListener implements PdfExporter.PdfResultListener{
    public final FileMenuItemClickListener menuListener;
    public final Dialog dialog;
    public ShareCollectListener(FileMenuItemClickListener listener,Dialog dialog){
        this.menuListener=listener;
        this.dialog=dialog;
    }
    @Override
    public void onPdfsReady(ArrayList<File> pdfFiles) {
        menuListener.owner.activity.runOnUiThread(new ShareCollectDone(this,pdfFiles));
    }
}
