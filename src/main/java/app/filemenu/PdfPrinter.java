/*
 * Only the first file in the list is printed, and an empty list throws at files.get(0). The PDF is
 * opened with PdfReader to read its page count. That count, the file path and a job name are
 * passed to a DocumentPrintAdapter, which is submitted through the system PrintManager. If reading
 * fails, the count stays 0 and the job is still submitted. Any exception during submission shows a
 * toast instead.
 */
package app.filemenu;

import android.app.Activity;
import android.content.Context;
import android.print.PrintManager;
import android.widget.Toast;

import app.adapter.DocumentPrintAdapter;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PdfPrinter {

    public static void printPdf(Activity activity, ArrayList<File> files) {

        Rectangle pageSize = null;

        String path = files.get(0).getPath();
        int pageCount = 0;
        try {
            // The file is opened twice, once for the first page's size and once for the page
            // count. Each reader is closed straight after use.
            PdfReader pdfReader = new PdfReader(path, null);
            pageSize = pdfReader.getPageSize(1);
            pdfReader.close();
            // A document of the first page's size with 36pt margins is opened; no writer listens to
            // it, so opening and closing it below write nothing.
            Document pdfDocument = new Document(pageSize, 36.0F, 36.0F, 36.0F, 36.0F);
            pdfDocument.open();
            pdfReader = new PdfReader(path, null);
            pageCount = pdfReader.getNumberOfPages();
            pdfReader.close();
            if (pageCount != 0) {
                pdfDocument.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
            pageCount = 0;
        }

        // The job name is the file name with every ".pdf" removed, so "scan.pdf" becomes "scan".
        // The match is case-sensitive, so "SCAN.PDF" stays unchanged.
        String jobName = files.get(0).getName().replace(".pdf", "");
        try {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // Passing null attributes lets the print framework use its default print settings.
            printManager.print(jobName, new DocumentPrintAdapter(jobName, path, pageCount), null);
        } catch (Exception e) {
            Toast.makeText(activity, "Print error!", Toast.LENGTH_SHORT).show();
        }
    }
}
