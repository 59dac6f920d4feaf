/*
 * Receives the PDFs produced by PdfExporter, on whatever thread the exporter calls it, and hands
 * them with its dialog to PdfOpenDone on the UI thread.
 */
package app.filemenu;

import android.app.Dialog;

import app.pdf2.PdfExporter;

import java.io.File;
import java.util.ArrayList;

public class PdfCollectListener implements PdfExporter.PdfResultListener{
    public final FileMenuItemClickListener menuListener;
    public final Dialog dialog;
    public PdfCollectListener(FileMenuItemClickListener listener, Dialog dialog){
        this.menuListener=listener;
        this.dialog=dialog;
    }
    @Override
    public void onPdfsReady(ArrayList<File> pdfFiles) {
        menuListener.owner.activity.runOnUiThread(new PdfOpenDone(this,pdfFiles));
    }
}
