/*
 * Folder-adapter callback that keeps the image-chooser activity and its popup window in final
 * fields set at construction and declares no methods itself.
 */
package app.listener;

import android.widget.PopupWindow;

import app.adapter.FolderAdapter;

import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;

/**
 * 弹出窗口回调
 */
public class PopupWindowCallback implements FolderAdapter.FolderCallback {
    public final LocalImageChooseActivity activity;
    public final PopupWindow window;

    public PopupWindowCallback(LocalImageChooseActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

}
