/*
 * UI-thread step for ShareCollectListener: dismisses the loading dialog, then passes the PDFs to
 * PdfPrinter.printPdf. When the list is null or empty, it calls the share menu callback's onClose
 * instead, if one is set.
 */
package app.filemenu;

import java.util.ArrayList;

public class ShareCollectDone implements Runnable{
    public final ShareCollectListener listener;
    public final ArrayList files;
    public ShareCollectDone(ShareCollectListener listener,ArrayList files){
        this.listener=listener;
        this.files=files;
    }
    @Override
    public void run() {
        if (listener.dialog != null && listener.dialog.isShowing())
            listener.dialog.dismiss();
        if (files != null&&files.size()>0) {
            PdfPrinter.printPdf(listener.menuListener.owner.activity, files);
        } else {
            FileDialogs.ShareMenuCallback shareMenuCallback=listener.menuListener.shareMenuCallback;
            if(shareMenuCallback!=null)
            shareMenuCallback.onClose();
        }
    }
}
