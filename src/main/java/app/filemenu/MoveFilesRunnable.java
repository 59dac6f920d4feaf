/*
 * Performs the move or copy set up in a MoveTargetSelectionListener, reading isMove, files,
 * targets and folderMode from it and taking the destination from the entry at index. The file work
 * runs on whichever thread calls run. Only the finish is posted to the UI thread, where the
 * loading dialog closes and onDone fires.
 */
package app.filemenu;

import android.app.Dialog;

import app.model.ImageOptions;

/**
 * 移动或复制文件的异步任务
 */
public class MoveFilesRunnable implements Runnable {
    public final MoveTargetSelectionListener task;
    public final int index;
    public final Dialog dialog;

    public MoveFilesRunnable(MoveTargetSelectionListener setup, int pos, Dialog loadingDialog) {
        this.task = setup;
        this.index = pos;
        this.dialog = loadingDialog;
    }

    @Override
    public void run() {
        if (task.isMove) {
            // The target directory path is held in the filePath field of the chosen entry; index
            // must be inside targets.
            String target = ((ImageOptions) task.targets.get(index)).filePath;
            FileUtil.moveFiles(task.files, target, task.folderMode);
        } else {
            // Copy takes the activity as a context, which the move call does not.
            FileUtil.copyItems(task.fileDialogs.activity, task.files,
                    ((ImageOptions) task.targets.get(index)).filePath,
                    task.folderMode);
        }
        task.fileDialogs.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (task.onDone != null) {
                    task.onDone.onDone();
                }
            }
        });
    }
}
