/*
 * Background job that builds PDFs from the menu listener's files, using the saved orientation and
 * no password, then posts ShareTaskDone to the UI thread.
 */
package app.filemenu;

import app.pdf2.PdfExporter;

public class ShareTask implements Runnable{
    public final FileMenuItemClickListener menuListener;
    public final PdfExporter exporter;

    public ShareTask(FileMenuItemClickListener listener, PdfExporter exporter) {
        this.menuListener = listener;
        this.exporter = exporter;
    }

    @Override
    public void run() {
        // In folder mode all files go into one merged PDF; otherwise one PDF is made per folder.
        if (this.menuListener.folderMode) {
            this.exporter.createMergedPdf(this.menuListener.files, 1, this.menuListener.owner.settings.getPdfOrientation(), false);
        } else {
            this.exporter.createPdfPerFolder(this.menuListener.files, 1, this.menuListener.owner.settings.getPdfOrientation(), false);
        }
        menuListener.owner.activity.runOnUiThread(new ShareTaskDone(this));
    }
}
