/*
 * Lists image folders, each row showing the folder name with its image count and a thumbnail of
 * its first image. The folders list fixes the row order. folderImages maps each folder name to its
 * MediaStoreData entries. A single request builder, made once with thumbnail options, is reused
 * for every row. Taps on a row go to a LocalImageClickListener given the adapter and row position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.MediaStoreData;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FolderAdapter extends RecyclerView.Adapter {
    public Context context;
    public ArrayList<String> folders;
    /**
     * Keyed by the strings in folders; a folder absent from this map, or mapped to an empty list,
     * gets no title or thumbnail set.
     */
    public Map<String,List<MediaStoreData>> folderImages;
    public final AppRequestBuilder<Drawable> imageRequest;
    public FolderCallback listener;

    public FolderAdapter(Context context, ArrayList<String> folders, Map<String, List<MediaStoreData>> folderImages, AppRequestManager requestManager) {
        this.context = context;
        this.folders = folders;
        this.folderImages = folderImages;
        // Built once and shared by all rows; each bind swaps in a new URI before loading into that
        // row's view.
        this.imageRequest=requestManager.asDrawable().withThumbnailOptions();
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FolderViewHolder folderViewHolder = (FolderViewHolder)viewHolder;
        String str = this.folders.get(position);
        List<MediaStoreData> list = this.folderImages.get(str);
        // With a null or empty list the title and thumbnail are left untouched, so a recycled view
        // keeps whatever it showed before.
        if (list != null && list.size() > 0) {

            // The title is the folder name followed by the count in parentheses, for example a
            // folder with 12 images shows its name then "(12)".
            folderViewHolder.titleView.setText(AppUtils.stringBuilderOf(str,"(").append(list.size()).append(")").toString());
            // The first image of the folder's list serves as its thumbnail.
            this.imageRequest.loadUri(list.get(0).uri);
            this.imageRequest.into(folderViewHolder.thumbView);
        }
        // The click listener is set whether or not the folder has images.
        folderViewHolder.containerView.setOnClickListener(new LocalImageClickListener(this,position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_choosefolderitem, parent, false));
    }

    public interface FolderCallback {

    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout containerView;
        public ImageView thumbView;
        public TextView titleView;

        public FolderViewHolder(View view) {
            super(view);
            this.thumbView = (ImageView)view.findViewById(R.id.imageView);
            this.titleView = (TextView)view.findViewById(R.id.textview);
            this.containerView = (LinearLayout)view.findViewById(R.id.all_lin);
        }
    }
}
