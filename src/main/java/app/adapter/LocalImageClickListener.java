/*
 * Reacts to a tap on a folder row. It takes the LocalImageChooseActivity and popup window from the
 * adapter's PopupWindowCallback listener and shows the folder name as the title. It then records
 * the name as currentFolder, asks the media loader to select that folder and closes the popup.
 */
package app.adapter;

import android.util.Log;
import android.view.View;

import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;

import app.listener.PopupWindowCallback;

public class LocalImageClickListener implements View.OnClickListener {
    public final FolderAdapter adapter;
    public final int position;

    public LocalImageClickListener(FolderAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // position indexes the activity's folderNames list, so it has to be within that list's
        // range when the tap arrives.
        if (adapter.listener != null) {
            // Show the chosen folder, load its images and close the folder list
            PopupWindowCallback callback = (PopupWindowCallback) adapter.listener;
            LocalImageChooseActivity activity = callback.activity;
            activity.titleText.setText(activity.folderNames.get(position));
            callback.activity.currentFolder = callback.activity.folderNames.get(position);
            Log.v("mtest", "asssa" + callback.activity.folderNames.get(position));
            callback.activity.mediaLoader.selectByName(callback.activity.folderNames.get(position));
            callback.window.dismiss();
        }
    }
}
