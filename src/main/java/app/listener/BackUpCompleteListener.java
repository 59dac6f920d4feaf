/*
 * When the Play services task completes, whether it succeeded or not, mode 0 finishes the backup
 * activity and any other mode leaves it open; the task's result is not read.
 */
package app.listener;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jaldetor.camscan.ui.activity.BackUpActivity;

public class BackUpCompleteListener implements OnCompleteListener<Void> {
    public final BackUpActivity activity;
    public final int mode;

    public BackUpCompleteListener(BackUpActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (mode == 0) {
            activity.finish();
        }
    }
}
