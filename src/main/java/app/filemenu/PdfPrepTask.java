/*
 * Background job that asks the exporter for one PDF per folder of the menu listener's files, using
 * the saved orientation and password setting. It posts no UI step itself.
 */
package app.filemenu;

import app.pdf2.PdfExporter;

public class PdfPrepTask implements Runnable {
    public final FileMenuItemClickListener menuListener;
    public final PdfExporter exporter;
    public PdfPrepTask(FileMenuItemClickListener listener, PdfExporter exporter) {
        this.menuListener = listener;
        this.exporter = exporter;
    }

    @Override
    public void run() {
        this.exporter.createPdfPerFolder(this.menuListener.files, 1, this.menuListener.owner.settings.getPdfOrientation(), this.menuListener.owner.settings.isPassword());
    }
}
