/*
 * Lists page sizes, each with a title and an info line, and marks the row at selectedIndex with
 * the checked image. A tap goes to PageSizeClickListener, but only once a listener is set. It then
 * writes the position into selectedIndex of the binding's adapter and into its owner's
 * pageSizeIndex, and redraws the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

public class PageSizeAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Read by the same index as titles, so it needs at least as many entries; the row count comes
     * from titles alone.
     */
    public String[] infoTexts;
    public String[] titles;
    /**
     * Zero-based row position; for example, 2 checks the third row.
     */
    public int selectedIndex;
    public PageSizeListener listener;

    public PageSizeAdapter(Context context, String[] titles,String[] infoTexts,int selectedIndex) {
        this.context = context;
        this.infoTexts = infoTexts;
        this.titles = titles;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_changepagesizeitem, viewGroup, false);
        PageSizeViewHolder holder = new PageSizeViewHolder(v);
        return holder;
    }

    @Override
 public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageSizeViewHolder viewHolder = (PageSizeViewHolder) holder;
        viewHolder.infoView.setText(infoTexts[position]);
        viewHolder.titleView.setText(titles[position]);
        // Every bind sets one of the two images, so a row reused by the recycler never keeps a
        // stale check.
        if(selectedIndex==position){
          viewHolder.checkView.setImageResource(R.mipmap.check_checked);
        }else {
            viewHolder.checkView.setImageResource(R.mipmap.check_unchecked);
        }
        holder.itemView.setOnClickListener(new PageSizeClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public class PageSizeViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView infoView;
        public ImageView checkView;

        public PageSizeViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.page_title_tv);
            infoView = (TextView) v.findViewById(R.id.page_info_tv);
            checkView = (ImageView) v.findViewById(R.id.select_iv);
        }
    }

    public static interface PageSizeListener {
    }


}
