/*
 * Lists backup destinations in a RecyclerView. The constructor fills two parallel lists with one
 * name and one icon per target. Binding shows a check mark on the row that matches selectedIndex.
 * Each bound row gets a BackupTargetClickListener holding this adapter, the holder and the row
 * position, and that listener changes selectedIndex and redraws the list. selectedIndex is
 * one-based, so it matches the activity's backupType rather than row positions.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import java.util.ArrayList;

public class BackupTargetAdapter extends RecyclerView.Adapter {

    public Activity activity;
    /**
     * Parallel to cloudIcons: index i of both lists describes row i. getItemCount uses this list's
     * size, so both lists must grow together.
     */
    public ArrayList<String> cloudNames = new ArrayList<>();
    public ArrayList<Integer> cloudIcons = new ArrayList<>();
    /**
     * One-based: 1 checks row 0, 2 checks row 1, and 0 checks no row.
     */
    public int selectedIndex;
    public BackupListener listener;

    public BackupTargetAdapter(Activity activity,int selectedIndex) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        cloudNames.add(activity.getResources().getString(R.string.googledrive));
        cloudIcons.add(R.mipmap.googledrive_iv);
        cloudNames .add(activity.getResources().getString(R.string.thisdevice));
        cloudIcons.add(R.mipmap.fileback_iv);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = activity.getLayoutInflater().inflate(R.layout.adapter_choosebackitem, viewGroup, false);
        BackupViewHolder holder = new BackupViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BackupViewHolder viewHolder = (BackupViewHolder) holder;
        viewHolder.nameView.setText(cloudNames.get(position));
        viewHolder.iconView.setImageResource(cloudIcons.get(position));
        if (position == selectedIndex-1) {
            viewHolder.checkView.setVisibility(View.VISIBLE);
        }else {
            viewHolder.checkView.setVisibility(View.GONE);
        }
        // A new listener is made on each bind, so a recycled holder always reports the position it
        // was last bound to.
        holder.itemView.setOnClickListener(new BackupTargetClickListener(this, viewHolder, position));
    }

    @Override
    public int getItemCount() {
        return cloudNames.size();
    }

    public class BackupViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView nameView;
        public ImageView checkView;

        public BackupViewHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.cloud_iv);
            nameView = (TextView) v.findViewById(R.id.cloud_tv);
            checkView = (ImageView) v.findViewById(R.id.select_iv);
        }

    }

    public static interface BackupListener {
    }


}
