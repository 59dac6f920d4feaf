/*
 * Receives the PDFs the exporter produced, as called from the export's run(), and moves the
 * sharing step to the UI thread through ShareIntentTask. The loading dialog and the target app
 * travel with it.
 */
package app.filemenu;

import android.app.Dialog;

import app.model.AppItem;
import app.pdf2.PdfExporter;

import java.io.File;
import java.util.ArrayList;

class ShareFileCallback implements PdfExporter.PdfResultListener {
        final ExportLauncher owner;
        final Dialog dialog;
        final AppItem app;

        ShareFileCallback(ExportLauncher owner, Dialog dialog, AppItem app) {
            this.owner = owner;
            this.dialog = dialog;
            this.app = app;
        }

        @Override
        public void onPdfsReady(ArrayList<File> files) {
            owner.fileDialogs.activity.runOnUiThread(new ShareIntentTask(this, files));
        }
    }
