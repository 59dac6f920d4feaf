/*
 * Supplies the rows of a filter picker list: each row shows a filter name with a preview icon, and
 * a frame marks the row at selectedIndex. Each bind attaches a FilterClickListener for that row.
 * That listener reads the listener field, updates selectedIndex and calls notifyDataSetChanged, so
 * the frame moves to the tapped row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

public class FilterPreviewAdapter extends RecyclerView.Adapter {
    public Context context;
    public String[] filterNames;
    public FilterCallback listener;
    /**
     * Indexed by the same row position as filterNames, so a row past the sixth icon would throw
     * ArrayIndexOutOfBoundsException during binding.
     */
    public int[] previewIconIds;
    /**
     * Row position that shows the selection frame; the click listener writes it directly.
     */
    public int selectedIndex;

    public FilterPreviewAdapter(
            Context context,
            String[] filterNames,
            int selectedIndex) {
        this.previewIconIds = new int[]{R.mipmap.filteroriginal, R.mipmap.filterbw, R.mipmap.filterbw2, R.mipmap.filtercolor, R.mipmap.filtercolor2, R.mipmap.filtergray};
        this.selectedIndex = 0;
        this.context = context;
        this.filterNames = filterNames;
        this.selectedIndex = selectedIndex;

    }

    @Override
    public int getItemCount() {
        return this.filterNames.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FilterViewHolder holder = (FilterViewHolder) viewHolder;
        holder.nameView.setText(filterNames[position]);
        holder.imageView.setImageResource(previewIconIds[position]);

        // A new listener is made on every bind so it captures this row's current position, because
        // recycled views are rebound to other positions.
        holder.itemView.setOnClickListener(new FilterClickListener(this, holder, position));

        // Both branches set visibility because views are recycled; a reused row that once held the
        // selection would otherwise keep its frame.
        if (this.selectedIndex == position) {
            holder.selectedFrame.setVisibility(View.VISIBLE);
            return;
        }
        holder.selectedFrame.setVisibility(View.GONE);
    }

    /**
     * The picker told of the filter chosen: its 0-based row and its name.
     */
    public interface FilterCallback {
        void filterSelected(int index, String filterName);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params while leaving
        // RecyclerView to attach the view itself.
        return new FilterViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_filterpreviewitem, viewGroup, false));
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public RelativeLayout selectedFrame;

        public FilterViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.item_iv);
            this.nameView = (TextView) view.findViewById(R.id.item_tv);
            this.selectedFrame = (RelativeLayout) view.findViewById(R.id.item_rl);
        }
    }
}
