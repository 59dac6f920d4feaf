/*
 * Handles a tap on a page row of a document's image list, in one of two modes. In select mode, it
 * toggles the tapped file in the activity's selection and refreshes the selection UI. That covers
 * the file's timestamp prefix in selectedNames, the file object in selectedFiles and its active
 * flag. Otherwise, unless the activity is processing, it opens ImagesGalleryActivity with the
 * document path and a gallery position corrected for an ad row. Before the gallery starts, the
 * activity's files are renumbered.
 */
package app.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaldetor.camscan.ui.activity.ImagesGalleryActivity;
import com.jaldetor.camscan.ui.activity.ListImagesActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.filemenu.FileUtil;

public class ListItemClickListener implements View.OnClickListener {
    public final ImageListAdapter owner;
    public final ImageListAdapter.ViewHolder holder;
    public final int position;

    public ListItemClickListener(ImageListAdapter adapter, ImageListAdapter.ViewHolder holder, int position) {
        this.owner = adapter;
        this.holder = holder;
        this.position = position;
    }
    @Override
    public void onClick(View view) {
        ImageListAdapter.Listener listener = owner.listener;
        if (listener != null) {
            int i;
            // The cast requires the adapter's listener to be a ListImagesActivityListener; any
            // other Listener throws ClassCastException.
            ListImagesActivity.ListImagesActivityListener listImagesActivityListener = (ListImagesActivity.ListImagesActivityListener)listener;
            if (listImagesActivityListener.activity.selectMode) {
                // Rows at or past the end of files are ignored, so the get calls below stay in
                // range.
                if (position < listImagesActivityListener.activity.files.size()) {
                    // selectedNames is toggled on the prefix alone, separately from selectedFiles,
                    // which is toggled on the file object.
                    String prefix = FileUtil.getTimestampPrefix(listImagesActivityListener.activity.files.get(position).fileName);
                    if (listImagesActivityListener.activity.selectedNames.contains(prefix)) {
                        listImagesActivityListener.activity.selectedNames.remove(prefix);
                    } else {
                        listImagesActivityListener.activity.selectedNames.add(prefix);
                    }
                    // The file's active flag decides whether it leaves or joins selectedFiles, and
                    // is flipped to match, keeping flag and list in step.
                    if (listImagesActivityListener.activity.files.get(position).active) {
                        listImagesActivityListener.activity.selectedFiles.remove(listImagesActivityListener.activity.files.get(position));
                        listImagesActivityListener.activity.files.get(position).active = false;
                    } else {
                        listImagesActivityListener.activity.selectedFiles.add(listImagesActivityListener.activity.files.get(position));
                        listImagesActivityListener.activity.files.get(position).active = true;
                    }
                    listImagesActivityListener.activity.updateSelectionUi();
                }
            } else if(!listImagesActivityListener.activity.processing) {
                Intent intent = new Intent(listImagesActivityListener.activity, ImagesGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("path", listImagesActivityListener.activity.documentPath);
                // Without gold, items after the first ad entry shift down by one in the gallery.
                if (!MyApplication.isgold) {
                    i = 0;
                    while (true) {
                        // Finds the first ad row; -1 means none was found.
                        if (i >= listImagesActivityListener.activity.files.size()) {
                            i = -1;
                            break;
                        } else if (listImagesActivityListener.activity.files.get(i).isAd) {
                            break;
                        } else {
                            i++;
                        }
                    }
                } else {
                    // With gold, no ad row is looked for, so the list position is passed
                    // unchanged.
                    i = -1;
                }
                // For example, with the first ad row at index 2, tapping position 5 opens
                // gallery position 4, while position 2 opens gallery position 2.
                if (i == -1 || position <= i) {
                    bundle.putInt("position", position);
                } else {
                    bundle.putInt("position", position - 1);
                }
                intent.putExtras(bundle);
                // Runs before the gallery starts, after the position has been read from the
                // current order of files.
                listImagesActivityListener.activity.renumberFiles();
                listImagesActivityListener.activity.startActivity(intent);
            }
        }

    }
}
