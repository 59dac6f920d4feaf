/*
 * Rows of ImageOptions items, each with a name and an icon; a tap is handled by a
 * MoveTargetClickListener for that row's position. With useImageLoader the icon is the item's
 * coverPath, loaded through one shared fitCenter request builder. Without it every row shows the
 * same folder icon, indented and vertically centered. A single layout serves all rows.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.model.ImageOptions;
import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.util.ImageUtils;

import java.util.ArrayList;
import java.util.Objects;

public class MoveOrCopyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<ImageOptions> items;
    public Activity activity;
    public int indentPx;
    /**
     * Set in the constructor; imageLoader is built only when it is true and is null otherwise.
     */
    public boolean useImageLoader;
    public SelectionListener listener;
    public AppRequestBuilder<Drawable> imageLoader;

    public MoveOrCopyAdapter(Activity context, ArrayList<ImageOptions> array, boolean imageloader) {
        activity = context;
        items = array;
        useImageLoader = imageloader;
        if (useImageLoader) {
            // Fails fast with this message when the activity is null, before getRequestManager is
            // called.
            Objects.requireNonNull(context,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
            imageLoader = ImageUtils.getRequestManager(context).asDrawable().fitCenter();
        }
        // 16 dp converted to pixels and used as the folder icon's left margin.
        indentPx = ImageUtils.dpToPx(context,16);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        ImageOptions item = items.get(position);

        holder.nameText.setText(item.fileName);
        if (useImageLoader) {
            // The shared builder's model is replaced just before into, the same pattern
            // FileListAdapter uses.
            imageLoader.loadString(item.coverPath);
            imageLoader.into(holder.iconView);
        } else {
            // In folder-icon mode the icon gets a 16-unit left indent, converted to pixels, and is
            // centered vertically.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(indentPx, 0, 0, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.iconView.setLayoutParams(layoutParams);
            holder.iconView.setImageResource(R.mipmap.dialog_folder);
        }
        // The listener captures this bind's position and reads adapter.listener only at click
        // time, so a listener set after binding still takes effect.
        holder.itemView.setOnClickListener(new MoveTargetClickListener(this, holder, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the view RecyclerView layout
        // params without adding it to the parent.
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_moveorcopyitem,parent,false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameText;

        public ViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.imageView);
            nameText = view.findViewById(R.id.textview);
        }
    }

    public interface SelectionListener {

    }
}
