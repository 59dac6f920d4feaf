/*
 * On a long press of a folder-list row, marks that file active and adds it to the activity's
 * selectedFiles unless it was already active. It then puts the activity into selection mode and
 * refreshes the selection UI, treating the adapter's listener as a MainNavigationListener.
 */
package app.adapter;

import android.view.View;

import app.listener.MainNavigationListener;

public class FolderLongClickListener implements View.OnLongClickListener{

    public final FileListAdapter adapter;
    public final FileListAdapter.ViewHolder holder;
    public final int position;

    public FolderLongClickListener(FileListAdapter adapter, FileListAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        FileListAdapter.ItemListener itemListener = adapter.listener;
        if (itemListener != null) {
            MainNavigationListener mainActivityListener = (MainNavigationListener) itemListener;
            // Checking active first stops a second long press on an already-selected row from
            // adding a duplicate to selectedFiles.
            if (!mainActivityListener.activity.files.get(position).active) {
                mainActivityListener.activity.selectedFiles.add(mainActivityListener.activity.files.get(position));
            }
            mainActivityListener.activity.files.get(position).active = true;
            mainActivityListener.activity.enterSelectionMode();
            mainActivityListener.activity.updateSelectionUi();
        }
        // Returning true consumes the press, so no ordinary click follows it, even when no
        // listener is set.
        return true;
    }
}
