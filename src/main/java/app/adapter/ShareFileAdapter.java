/*
 * Lists apps a file can be shared to, one row per AppItem, showing its title and icon. For users
 * without the gold flag, a row whose subtitle appears in the comma-separated locked list gets a
 * gold badge. Taps go through ShareFileClickListener to the ShareFileListener. setApps swaps in a
 * new list and redraws every row.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.model.AppItem;

import java.util.ArrayList;
import java.util.Objects;

public class ShareFileAdapter extends RecyclerView.Adapter {

    public Activity activity;
    public ArrayList<AppItem> apps = new ArrayList<>();
    public ShareFileListener listener;
    /**
     * Split once in the constructor, so later changes to MyApplication.lockappstring do not reach
     * an existing adapter; isgold, by contrast, is read on every bind.
     */
    public String[] lockedApps;

    public ShareFileAdapter(Activity activity, ArrayList<AppItem> apps) {
        this.activity = activity;
        this.apps = apps;
        lockedApps = MyApplication.lockappstring.split(",");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_sharefile_item, viewGroup, false);
        ShareFileViewHolder holder = new ShareFileViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareFileViewHolder viewHolder = (ShareFileViewHolder) holder;
        AppItem fileItem = apps.get(position);
        // A null item at this position throws a NullPointerException here, before any view is
        // touched.
        Objects.requireNonNull(fileItem);
        boolean contains = false;
        if (!MyApplication.isgold) {
            // Matching is exact and case-sensitive with no trimming. With the locked list "x, y",
            // the subtitle "y" does not match, because the second entry is " y".
            for (int i = 0; i < lockedApps.length; i++) {
                if (lockedApps[i].equals(fileItem.subtitle)) {
                    contains = true;
                    break;
                }
            }
        }
        if (contains) {
            viewHolder.goldIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.goldIcon.setVisibility(View.GONE);
        }
        // The native row is hidden and the app row shown on every bind, so each row in this list
        // displays as an app row.
        viewHolder.nativeRowView.setVisibility(View.GONE);
        viewHolder.appRowView.setVisibility(View.VISIBLE);
        viewHolder.nameView.setText(fileItem.title);
        viewHolder.logoView.setImageDrawable(fileItem.icon);
        holder.itemView.setOnClickListener(new ShareFileClickListener(this, position));

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Keeps the given list itself, not a copy, so later edits to that list show after the next
     * refresh.
     */
    public void setApps(ArrayList<AppItem> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public class ShareFileViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView logoView;
        public RelativeLayout appRowView;
        public RelativeLayout nativeRowView;
        public ImageView goldIcon;

        public ShareFileViewHolder(View v) {
            super(v);
            goldIcon = (ImageView) v.findViewById(R.id.gold_iv);
            nameView = (TextView) v.findViewById(R.id.sharename_tv);
            logoView = (ImageView) v.findViewById(R.id.sharelogo_iv);
            appRowView = (RelativeLayout) v.findViewById(R.id.shareapp_rl);
            nativeRowView = (RelativeLayout) v.findViewById(R.id.native_rl);
        }

    }

    public static interface ShareFileListener {
        public void onItemClick(View view, int position);
    }


}
