/*
 * Runnable that ShareTask posts to the UI thread once its PDF export returns.
 */
package app.filemenu;

public class ShareTaskDone implements Runnable{
    public ShareTaskDone(ShareTask task){

    }
    @Override
    public void run() {

    }
}
