/*
 * Merges the selected folders into one under a typed name when the confirm button is tapped. The
 * name is checked on the UI thread, and the merge then runs on a new thread. That thread picks a
 * destination folder and moves the page images of every other selected folder into it, continuing
 * the numbering after its highest index. It deletes each source folder whose pages all moved, and
 * finally renames the destination. Completion is posted to the UI thread to close the loading
 * dialog and call onConfirmed.
 */
package app.filemenu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.jaldetor.camscan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.util.AppUtils;
import androidx.appcompat.app.AlertDialog;
import app.util.ImageUtils;
import app.model.ImageOptions;

/**
 * 合并文件夹并重命名的点击监听
 */
public class RenameFileClickListener implements View.OnClickListener {
    public final FileDialogs owner;
    public final EditText nameInput;        // 名称输入框
    public final ArrayList<String> existingNames; // 已有名称列表
    public final AlertDialog dialog;
    public final ArrayList files;
    public final FileDialogs.ConfirmListener callback;

    public RenameFileClickListener(FileDialogs dialogs, EditText editText,
                                   ArrayList<String> existingNames, AlertDialog appDialog,
                                   ArrayList files, FileDialogs.ConfirmListener listener) {
        this.owner = dialogs;
        this.nameInput = editText;
        this.existingNames = existingNames;
        this.dialog = appDialog;
        this.files = files;
        this.callback = listener;
    }

    @Override
    public void onClick(View view) {
        final String name = nameInput.getText().
                toString();
        // An empty name, or one equal to any entry in existingNames, shows a toast and returns
        // with the dialog still open.
        if (name == null || name.equals("")) {
            ImageUtils.showToast(owner.activity,
                    owner.activity.getResources().
                            getString(R.string.filenameisrequired));
            return;
        }
        boolean exists = false;
        if (existingNames != null && existingNames.size() > 0) {
            for (int i = 0; i < existingNames.size(); i++) {
                if (existingNames.get(i).equals(name)) {
                    exists = true;
                }
            }
        }
        if (exists) {
            ImageUtils.showToast(owner.activity,
                    owner.activity.getResources().
                            getString(R.string.nameexist));
            return;
        }
        dialog.dismiss();
        final Dialog loadingDialog = FileDialogs.createLoadingDialog(owner.activity, "");
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = owner.activity;
                ArrayList<ImageOptions> items = files;
                final String externalPath = context.getExternalFilesDir("").toString();
                // The destination defaults to the first entry. If an entry already carries the new
                // name, that entry becomes the destination instead, so its folder keeps its name.
                String destinationPath = items.get(0).filePath;
                String originalName = items.get(0).fileName;
                int fileIndex = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).fileName.equals(name)) {
                        fileIndex = i;
                        destinationPath = items.get(i).filePath;
                        originalName = items.get(i).fileName;
                        break;
                    }
                }
                // New pages are numbered after the destination's highest index, and totalPages
                // keeps counting across all source folders. For example, with basePageCount 3 and
                // sources of 2 and 1 pages, the moved pages get suffix codes for 4, 5 and 6.
                final int basePageCount = FileUtil.getMaxIndex(destinationPath); // 基础页码计数
                int totalPages = 0; // 总页数计数
                for (int i = 0; i < items.size(); i++) {
                    if (i != fileIndex) {
                        final File folder = new File(items.get(i).filePath);
                        File[] fileArray = folder.listFiles(new FileUtil.JpgNameFilter());
                        // Sorting by page number keeps each source's pages in their original order
                        // within the merged sequence.
                        Arrays.sort(fileArray, FileUtil.fileNumberComparator);
                        boolean allMoved = true;
                        for (int j = 0; j < fileArray.length; j++) {
                            final File source = new File(fileArray[j].getPath());
                            // The first 21 characters of the source name are kept, and the rest,
                            // including the extension, is replaced by the new page suffix and
                            // .jpg.
                            String mergedName = source.getName().substring(0, 21) +
                                    ImageUtils.getSuffixCode(basePageCount + totalPages + 1) + ".jpg";
                            File dest = new File(AppUtils.appendAll(AppUtils.newBuilder(destinationPath), File.separator, mergedName));
                            // renameTo returns false on failure; the source folder is then kept
                            // below, so the page that did not move is not lost.
                            allMoved &= source.renameTo(dest);
                            totalPages++;
                        }
                        // 删除原文件夹
                        if (allMoved)
                            FileUtil.deleteFile(context, folder);
                    }
                }
                // The destination folder is renamed last, within its parent, so the moves above
                // still use its old path.
                if (!name.equals(originalName)) {
                    File nameFolder = new File(destinationPath);
                    nameFolder.renameTo(new File(nameFolder.getParentFile().getPath() + "/" + name));
                }
                // onConfirmed runs on the UI thread after the loading dialog closes, whether or
                // not every rename succeeded.
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (callback != null) {
                            callback.onConfirmed();
                        }
                    }
                });
            }
        }).start();
    }
}
