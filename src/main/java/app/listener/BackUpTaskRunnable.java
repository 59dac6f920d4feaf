package app.listener;

import com.google.android.gms.tasks.Task;
import com.jaldetor.camscan.ui.activity.BackUpActivity;

import app.drive.DriveHelper;
import app.drive.ListFilesCallable;
import app.drive.ListFilesFailureListener;
import app.drive.ListFilesSuccessListener;

import d.f.b.b.p.e0;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Clears any pending file list, then lists Drive files on a new single-thread executor or asks the
 * user to sign in.
 */
public class BackUpTaskRunnable implements Runnable {
    public final BackUpActivity activity;

    public BackUpTaskRunnable(BackUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DriveHelper manager = activity.backupModel.driveHelper;
        if (manager.pendingFiles != null){
            manager.pendingFiles.clear();
        }
        // A null result from h() leads to the sign-in request instead of a listing.
        if (b.w.a_2.h(manager.context) != null) {
            Task task = d.f.b.b.d.a_2.c(Executors.newSingleThreadExecutor(),
                    new ListFilesCallable(manager));
            ListFilesSuccessListener successListener = new ListFilesSuccessListener(manager);
            e0 taskImpl = (e0) task;
            // Both listeners are registered on the same executor, so success and failure handling
            // run on that executor.
            Executor executor = d.f.b.b.p.i.a;
            taskImpl.d(executor, successListener);
            taskImpl.c(executor, new ListFilesFailureListener(manager));
        } else {
            manager.requestSignIn(manager.context);
        }
    }
}
