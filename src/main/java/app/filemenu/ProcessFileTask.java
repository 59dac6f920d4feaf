/*
 * Builds the PDFs for an export from inside run(), either from one folder path or from a list of
 * items. With folderPath set, it creates a single PDF in a temporary folder under the external
 * directory, applying the password and text options from settings. It then hands the file to the
 * exporter's listener itself. Otherwise it calls createMergedPdf or createPdfPerFolder on the
 * exporter with the items.
 */
package app.filemenu;

import com.jaldetor.camscan.ui.activity.MyApplication;

import app.pdf2.PdfExporter;

import java.io.File;
import java.util.ArrayList;

class ProcessFileTask implements Runnable {
        private final ExportLauncher owner;
        private final PdfExporter pdfExporter;

        ProcessFileTask(ExportLauncher owner, PdfExporter pdfExporter) {
            this.owner = owner;
            this.pdfExporter = pdfExporter;
        }

        @Override
        public void run() {

            // Both stay empty unless the matching option is on and MyApplication.isgold is true;
            // createPdf receives them as its last two arguments.
            String passPhrase = "";
            String passText = "";

            if (owner.folderPath != null) {
                String fileName = owner.folderPath;
                int exportSize = owner.fileDialogs.exportSize;
                owner.fileDialogs.settings.getPdfOrientation();
                boolean isPassword = owner.fileDialogs.settings.isPassword();

                if (isPassword && MyApplication.isgold)
                    passPhrase = pdfExporter.settings.getPdfPassword();
                if (pdfExporter.settings.isAntiTheft() && MyApplication.isgold)
                    passText = pdfExporter.settings.getPdfAntiTheft();

                // A page size of -1 is passed on as 0.
                int pageSize = pdfExporter.settings.getPdfPageSize();
                if (pageSize == -1)
                    pageSize = 0;
                // createPdf returns the path of the file it produced, which replaces fileName. The
                // output goes to the temporary subfolder of the app folder in the external
                // directory.
                fileName = pdfExporter.pdfConverter.createPdf(fileName, FileUtil.getExternalDir(pdfExporter.context) + "/" + "CamScan" + "/temporary/", exportSize, pageSize, false, pdfExporter.settings.getPdfOrientation(), passText, passPhrase);

                ArrayList<File> pdfFiles = new ArrayList<>();
                pdfFiles.add(new File(fileName));
                // The single file is wrapped in a one-element list to match onPdfsReady's list
                // parameter.
                if (pdfExporter.listener != null) {
                    pdfExporter.listener.onPdfsReady(pdfFiles);
                }
            } else {
                // merge picks one combined PDF over one PDF per folder. Both calls take
                // exportSize, the orientation and the password flag from fileDialogs.settings.
                if (owner.merge) {
                    pdfExporter.createMergedPdf(owner.items, owner.fileDialogs.exportSize, owner.fileDialogs.settings.getPdfOrientation(), owner.fileDialogs.settings.isPassword());
                } else
                    pdfExporter.createPdfPerFolder(owner.items, owner.fileDialogs.exportSize, owner.fileDialogs.settings.getPdfOrientation(), owner.fileDialogs.settings.isPassword());
            }
        }
    }
