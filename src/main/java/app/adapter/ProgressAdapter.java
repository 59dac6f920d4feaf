/*
 * Presents text options as radio-button rows and checks the one at selectedIndex. Each row gets a
 * ProgressClickListener, which passes the row view and position to the ProgressListener if one is
 * set. This adapter never changes selectedIndex after construction. Moving the check therefore
 * needs outside code to assign it and refresh the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

public class ProgressAdapter extends RecyclerView.Adapter {

    public Context context;
    public String[] items;
    public int selectedIndex;
    public ProgressListener listener;

    public ProgressAdapter(Context context, String[] items,int selectedIndex) {
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_settingprogress, viewGroup, false);
        ProgressViewHolder holder = new ProgressViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgressViewHolder viewHolder = (ProgressViewHolder) holder;
        viewHolder.titleView.setText(items[position]);
        // The radio button is set both ways on every bind because holders are reused across rows.
        if (selectedIndex==position){
            viewHolder.radioButton.setChecked(true);
        }else {
            viewHolder.radioButton.setChecked(false);
        }
        // The icon is always hidden and the title always shown, so the layout's icon slot never
        // appears in this list.
        viewHolder.iconView.setVisibility(View.GONE);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        holder.itemView.setOnClickListener(new ProgressClickListener(this, viewHolder, position));
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public RadioButton radioButton; // RadioButton
        public ImageView iconView;

        public ProgressViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.progress_tv);
            radioButton = (RadioButton) v.findViewById(R.id.progress_rb);
            iconView = (ImageView) v.findViewById(R.id.pagesize_iv);
        }
    }

    public static interface ProgressListener {
        public void onItemClick(View v, int position);
    }


}
