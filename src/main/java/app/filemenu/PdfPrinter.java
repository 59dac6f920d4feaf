package app.filemenu;

import android.app.Activity;
import android.content.Context;
import android.print.PrintManager;
import android.widget.Toast;

import app.adapter.DocumentPrintAdapter;

import d.g.b.a_2;
import d.g.b.f0;
import d.g.b.g_2;
import d.g.b.s0.s2;
import d.g.b.s0.v1;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PdfPrinter {

    /**
     * Only the first file is printed; an empty list throws before anything else runs.
     */
    public static void printPdf(Activity activity, ArrayList<File> files) {

        f0 document = null;

        String path = files.get(0).getPath();
        int number_of_pages = 0;
        try {
            s2 pdfReader = new s2(path, null);
            document = pdfReader.m(1);
            ArrayList<g_2> writers = new ArrayList<g_2>();
            v1 magic = v1.t1;
            new a_2();

            // The writer list is always empty, so this loop and the close loop below never run.
            for (g_2 writer : writers) {
                writer.d(document);
                writer.e(36.0F, 36.0F, 36.0F, 36.0F);
                writer.b();
            }
            // A second reader is opened just to read the page count.
            pdfReader = new s2(path, null);
            number_of_pages = pdfReader.h();
            if (number_of_pages != 0) {
                for (g_2 writer : writers) {
                    writer.close();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the page count is reset to 0, but printing is still attempted.
            number_of_pages = 0;
        }

        // The job name is the file name with ".pdf" removed, for example "scan.pdf" becomes
        // "scan".
        String jobName = files.get(0).getName().replace(".pdf", "");
        try {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            printManager.print(jobName, new DocumentPrintAdapter(jobName, path, number_of_pages), null);
        } catch (Exception e) {
            Toast.makeText(activity, "Print error!", Toast.LENGTH_SHORT).show();
        }
    }
}
