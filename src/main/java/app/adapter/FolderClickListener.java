package app.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jaldetor.camscan.ui.activity.ListImagesActivity;
import com.jaldetor.camscan.ui.activity.MainActivity;

import app.listener.MainNavigationListener;
import app.model.ImageOptions;

/**
 * Folder list tap: in selection mode it toggles the item. Otherwise a folder entry opens a nested
 * MainActivity and any other entry opens its image list.
 */
public class FolderClickListener implements View.OnClickListener{

    public final FileListAdapter.ViewHolder holder;
    public final int position;
    public final FileListAdapter adapter;

    public FolderClickListener(FileListAdapter adapter, FileListAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        FileListAdapter.ItemListener itemListener = adapter.listener;
        if (itemListener != null) {
            // It assumes the listener is a MainNavigationListener and reads activity.files by the
            // position captured at bind.
            MainNavigationListener mainActivityListener = (MainNavigationListener) itemListener;
            ImageOptions imageOptions = mainActivityListener.activity.files.get(position);
            if (mainActivityListener.activity.isSelectionMode) {
                // The active flag and the selectedFiles list are kept in step. Both are changed
                // together so that neither goes stale.
                if (imageOptions.active) {
                    Log.v("mtest", "aaaaaa remove");
                    mainActivityListener.activity.selectedFiles.remove(imageOptions);
                    imageOptions.active = false;
                } else {
                    mainActivityListener.activity.selectedFiles.add(imageOptions);
                    imageOptions.active = true;
                }
                mainActivityListener.activity.updateSelectionUi();
            } else if (imageOptions.isFolder) {
                Intent intent = new Intent(mainActivityListener.activity, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("foldername", imageOptions.fileName);
                bundle.putBoolean("fromfolder", true);
                intent.putExtras(bundle);
                mainActivityListener.activity.startActivity(intent);
            } else {
                Intent intent = new Intent(mainActivityListener.activity, ListImagesActivity.class);
                Bundle bundle = new Bundle();
                // filePath is passed as the path extra and fileName as the name extra.
                bundle.putString("path", imageOptions.filePath);
                bundle.putString("name", imageOptions.fileName);
                intent.putExtras(bundle);
                mainActivityListener.activity.startActivity(intent);
            }
        }
    }
}
