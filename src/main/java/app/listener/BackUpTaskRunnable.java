/*
 * Starts a Drive file listing for the backup screen: it empties the manager's pending file list,
 * then, if a Google account is signed in, runs ListFilesCallable on a new single-thread executor
 * and reports success or failure through listeners on the main thread.
 */
package app.listener;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.jaldetor.camscan.ui.activity.BackUpActivity;

import app.drive.DriveBackupManager;
import app.drive.ListFilesCallable;
import app.drive.ListFilesFailureListener;
import app.drive.ListFilesSuccessListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackUpTaskRunnable implements Runnable {
    public final BackUpActivity activity;

    public BackUpTaskRunnable(BackUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DriveBackupManager manager = activity.backupModel.driveHelper;
        // The pending list may be null, so it is only cleared when present.
        if (manager.pendingFiles != null){
            manager.pendingFiles.clear();
        }
        // No signed-in account leads to the sign-in request instead of a listing.
        if (GoogleSignIn.getLastSignedInAccount(manager.context) != null) {
            Task task = Tasks.call(Executors.newSingleThreadExecutor(),
                    new ListFilesCallable(manager));
            ListFilesSuccessListener successListener = new ListFilesSuccessListener(manager);
            // The listing runs off the main thread, while its success and failure listeners are
            // queued onto it.
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, successListener);
            task.addOnFailureListener(executor, new ListFilesFailureListener(manager));
        } else {
            manager.requestSignIn(manager.context);
        }
    }
}
