/*
 * Print adapter that passes an already rendered file to the Android print framework. onLayout
 * reports a document with the stored name and the page count supplied by the caller, and onWrite
 * copies the file at filePath byte for byte into the output descriptor. The page count is never
 * read from the file itself.
 */
package app.adapter;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentPrintAdapter extends PrintDocumentAdapter {

    public String documentName;
    public int pageCount;
    public String filePath;

    public DocumentPrintAdapter(String filename,String filepath,int count) {
        documentName = filename;
        pageCount = count;
        filePath = filepath;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A cancelled layout reports onLayoutCancelled and builds no document info.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        }
        else {
             PrintDocumentInfo info = new PrintDocumentInfo.Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();

             // true reports the layout as changed on every call, even when the attributes are the
             // same.
             callback.onLayoutFinished(info, true);
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor output, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(new File(filePath));
            out = new FileOutputStream(output.getFileDescriptor());

            // The file is copied in 1024-byte chunks; read returns -1 at end of file, which ends
            // the loop.
            byte[] buf = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            // Success is reported only when the copy finishes; any exception is reported with
            // onWriteFailed.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException e) {
            callback.onWriteFailed(e.toString());
        } catch (Exception e) {
            callback.onWriteFailed(e.toString());
        } finally {
            // Close errors are only printed, because the callback has already been given the
            // result.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
