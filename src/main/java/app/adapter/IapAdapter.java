/*
 * Lists purchasable features as rows of icon and title, in one of two sizes. Titles come from the
 * caller and icons from the fixed iconIds array, matched by row position. On every bind, the
 * layout params of the icon and title are rebuilt in code. With largeLayout, the icon gets a 32dp
 * top margin and the title a 12dp gap; otherwise they get 16dp and 6dp. Both sizes center the icon
 * horizontally, place the title below it with 8dp side margins and center the title text.
 */
package app.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

import app.util.ImageUtils;

public class IapAdapter extends RecyclerView.Adapter {

    public Activity activity;
    /**
     * Six icons matched to titles by position; a titles array longer than six throws
     * ArrayIndexOutOfBoundsException when a later row binds.
     */
    public int[] iconIds =
            new int[]{R.mipmap.iap_unlimited, R.mipmap.iap_noads, R.mipmap.iap_shareall,
                    R.mipmap.iap_cloudocr, R.mipmap.iap_signature,R.mipmap.iap_pdfpassword};
    /**
     * Fixed at construction and applied to every row.
     */
    public boolean largeLayout;
    public String[] titles;

    public IapAdapter(Activity activity, String[] titles, boolean largeLayout) {
        this.activity = activity;
        this.titles = titles;
        this.largeLayout = largeLayout;
    }

    @Override
    public int getItemCount() {
        return this.titles.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        IapViewHolder iapViewHolder = (IapViewHolder) viewHolder;

        iapViewHolder.titleView.setText(this.titles[position]);
        iapViewHolder.iconView.setImageResource(this.iconIds[position]);

        if (largeLayout) {
            // Fresh params replace those from the inflated layout on each bind; WRAP_CONTENT keeps
            // the icon at its drawable's own size.
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.setMargins(0, ImageUtils.dpToPx(this.activity, 32.0f), 0, 0);
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iapViewHolder.iconView.setLayoutParams(iconParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleParams.setMargins(ImageUtils.dpToPx(this.activity, 8.0f), ImageUtils.dpToPx(this.activity, 12.0f), ImageUtils.dpToPx(this.activity, 8.0f), 0);
            // The rule refers to the icon's id, so it only works because the icon and title share
            // the same RelativeLayout parent.
            titleParams.addRule(RelativeLayout.BELOW, R.id.iapitem_iv);
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iapViewHolder.titleView.setGravity(Gravity.CENTER);
            iapViewHolder.titleView.setLayoutParams(titleParams);
            // Returning here skips the smaller default layout below.
            return;
        }

        // Default, smaller spacing: the same rules as above but with a 16dp icon margin and a 6dp
        // title gap.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.setMargins(0, ImageUtils.dpToPx(this.activity, 16.0f), 0, 0);
        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iapViewHolder.iconView.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.setMargins(ImageUtils.dpToPx(this.activity, 8.0f), ImageUtils.dpToPx(this.activity, 6.0f), ImageUtils.dpToPx(this.activity, 8.0f), 0);
        titleParams.addRule(RelativeLayout.BELOW, R.id.iapitem_iv);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iapViewHolder.titleView.setGravity(Gravity.CENTER);
        iapViewHolder.titleView.setLayoutParams(titleParams);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the activity as context, so the row uses the activity's theme.
        return new IapViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.adapter_iapshowitem, viewGroup, false));
    }

    public class IapViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;

        public IapViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.iapitem_iv);
            this.titleView = (TextView) view.findViewById(R.id.iapitem_tv);
        }
    }
}
