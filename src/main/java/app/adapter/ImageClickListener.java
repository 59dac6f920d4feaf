/*
 * Tapping a thumbnail in the local image chooser opens the full-screen gallery at that position,
 * treating the adapter's listener as the chooser's ImageListener. The current selection reaches
 * the gallery through the activity's media loader rather than the intent. Folder name, tapped
 * position, auto-crop state, default filter and preview size travel as intent extras.
 */
package app.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;
import com.jaldetor.camscan.ui.activity.LocalImageGalleryActivity;

import app.model.MediaStoreData;
import app.pdf2.SelectionHolder;

import java.util.List;

public class ImageClickListener implements View.OnClickListener {
    public final LocalImageAdapter.ViewHolder holder;
    public final int position;
    public final LocalImageAdapter adapter;

    public ImageClickListener(LocalImageAdapter adapter, LocalImageAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        LocalImageAdapter.Listener listener = adapter.listener;
        if (listener != null) {
            LocalImageChooseActivity.Chooser.ImageListener imageListener = (LocalImageChooseActivity.Chooser.ImageListener) listener;

            SelectionHolder selectionHolder = imageListener.chooser.activity.mediaLoader;
            List<MediaStoreData> list = imageListener.chooser.activity.selectedImages;
            // This is a plain reference assignment, so pendingImages and selectedImages name the
            // same list object.
            selectionHolder.selection.pendingImages = list;
            Intent intent = new Intent(imageListener.chooser.activity, LocalImageGalleryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("selectedname", imageListener.chooser.activity.currentFolder);
            // The position captured when this row was bound, matching the adapter's items as they
            // were at that bind.
            bundle.putInt("position", this.position);
            bundle.putBoolean("autocrop", imageListener.chooser.activity.cropCheckBox.isChecked());
            bundle.putInt("defaultfilter", imageListener.chooser.activity.filterIndex);
            bundle.putInt("showwidth", imageListener.chooser.activity.previewWidth);
            bundle.putInt("showheight", imageListener.chooser.activity.previewHeight);
            intent.putExtras(bundle);
            imageListener.chooser.activity.startActivity(intent);
        }
    }
}
