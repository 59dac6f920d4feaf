/*
 * Shows pen colour swatches, one per entry of the colors array, and marks the entry at
 * selectedIndex with a check image. Each bind draws the swatch as a CircleIndicatorView filled
 * with that colour. It also attaches a ColorPickClickListener built from this adapter, the holder
 * and the position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.crop.CircleIndicatorView;

public class ColorAdapter extends RecyclerView.Adapter {

    public Context context;
    public int[] colors;
    /**
     * Zero-based row position of the checked colour; a value outside 0 to colors.length - 1 checks
     * no row.
     */
    public int selectedIndex;
    public ColorSelectListener listener;

    public ColorAdapter(Context context, int[] colors, int selectedIndex) {
        this.context = context;
        this.colors = colors;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_pencoloritem, viewGroup, false);
        ColorViewHolder holder = new ColorViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ColorViewHolder viewHolder = (ColorViewHolder) holder;
        // Both branches set visibility because a recycled holder may still show the check from its
        // earlier row.
        if (position == selectedIndex) {
            viewHolder.checkedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkedView.setVisibility(View.GONE);
        }
        // A new indicator view is added on every bind; a recycled holder's earlier one is removed
        // first, so each row shows one swatch.
        CircleIndicatorView circleIndicatorView = new CircleIndicatorView(context, null, colors[position]);
        viewHolder.colorLayout.removeAllViews();
        viewHolder.colorLayout.addView(circleIndicatorView);
        holder.itemView.setOnClickListener(new ColorPickClickListener(this, viewHolder,position));

    }

    @Override
    public int getItemCount() {
        // The row count follows the array passed to the constructor, so that array must not be
        // null.
        return colors.length;
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout colorLayout;
        public ImageView checkedView;

        public ColorViewHolder(View v) {
            super(v);
            colorLayout = (LinearLayout) v.findViewById(R.id.colorlayout);
            checkedView = (ImageView) v.findViewById(R.id.color_checked);
        }
    }

    public static interface ColorSelectListener {
    }


}
