/*
 * Dialog click listener that finishes the camera activity for any button, because onClick ignores
 * both the dialog and the which argument.
 */
package app.listener;

import android.content.DialogInterface;

import com.jaldetor.camscan.ui.activity.CameraActivity;

/**
 * 结束相机会话点击监听
 */
public class FinishClickListener implements DialogInterface.OnClickListener {
    public final CameraActivity activity;

    public FinishClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
