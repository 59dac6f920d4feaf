/*
 * Binds each ImageOptions row either to the native ad card or to an image card. The image card
 * shows the thumbnail, OCR and progress markers, a selection check, a page number and an optional
 * date and size strip. adPosition is worked out in the constructor and again in setItems so
 * numbering follows the current list. setItems also decides checkbox visibility and triggers a
 * full rebind. Each bind installs fresh click and long-click listeners carrying that row's
 * position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jaldetor.camscan.R;

import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.model.ImageOptions;
import app.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Grid adapter for a folder's pages. An isAd item renders the native ad card instead of the
 * image card, and at most one ad slot, at index 1, is tracked for page numbering.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {

    /**
     * Bindings index straight into this list, so whenever it changes adPosition must be
     * recomputed, as setItems does.
     */
    public List<ImageOptions> items;
    public Context context;
    public final AppRequestBuilder<Drawable> requestBuilder;
    public Listener listener;
    /**
     * Only setItems assigns this, so checkboxes stay hidden from construction until the first
     * setItems call.
     */
    public boolean showCheckbox;
    /**
     * Picks the tall bottom strip with date and size, or the short strip without them.
     */
    public boolean showDetails;
    /**
     * Index of the ad slot excluded from page numbers, or -1 when there is none. It is only ever
     * set to 1, and only when items.get(1) is an ad.
     */
    public int adPosition = -1;
    /**
     * Pixel heights for the bottom strip, converted once from 36dp (expanded) and 22dp (collapsed)
     * in the constructor.
     */
    public int expandedHeight;
    public int collapsedHeight;

    public interface Listener {
    }

    public ImageListAdapter(Context context, List<ImageOptions> items, AppRequestManager requestManager, boolean showDetails) {
        this.context = context;
        this.items = items;
        // One centerCrop builder is shared by every bind; each bind sets its source and then calls
        // into.
        this.requestBuilder = requestManager.asDrawable().centerCrop();
        this.showDetails = showDetails;
        this.expandedHeight = ImageUtils.dpToPx(context, 36f);
        this.collapsedHeight = ImageUtils.dpToPx(context, 22f);

        adPosition = -1;
        // A list with zero or one item can't hold the ad slot, so numbering is plain position + 1.
        if (items.size() > 1) {
            // Only index 1 is checked, so an ad at any other index gets no slot and is counted in
            // the numbering.
            if (items.get(1).isAd) {
                adPosition = 1;
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageOptions imageOptions = items.get(position);
        if (imageOptions.isAd) {
            //set native ad
            holder.nativeAdCard.setVisibility(View.VISIBLE);
            holder.cardView.setVisibility(View.GONE);
            NativeAd nativeAd = imageOptions.nativeAd;
            // With no nativeAd the ad card is still shown, and its inner views are left untouched.
            if (nativeAd != null) {
                View view = holder.nativeAdCard;
                NativeAdView adView = (NativeAdView) view.findViewById(R.id.native_unadview);
                MediaView mediaView = (MediaView) view.findViewById(R.id.native_media);
                TextView headlineView = (TextView) view.findViewById(R.id.native_tv1);
                TextView bodyView = (TextView) view.findViewById(R.id.native_tv2);
                Button callToActionView = (Button) view.findViewById(R.id.native_button);
                // The asset views are registered on the NativeAdView before setNativeAd so the ad
                // is tied to these views.
                adView.setMediaView(mediaView);
                adView.setHeadlineView(headlineView);
                adView.setBodyView(bodyView);
                adView.setCallToActionView(callToActionView);
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

                // INVISIBLE rather than GONE keeps the space of a missing body or button, so the
                // card layout does not shift.
                if (nativeAd.getBody() == null) {
                    adView.getBodyView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                }
                if (nativeAd.getCallToAction() == null) {
                    adView.getCallToActionView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }
                adView.setNativeAd(nativeAd);
            }
        } else {
            //display normal image
            holder.nativeAdCard.setVisibility(View.GONE);
            holder.cardView.setVisibility(View.VISIBLE);

            // The display name goes into the view tag for whoever reads the tag later. Loading
            // prefers filePath as the source string and falls back to tag when it is null.
            holder.imageView.setTag(imageOptions.displayName);
            if (imageOptions.filePath != null) {
                requestBuilder.loadString(imageOptions.filePath);
                // The holder's current drawable is used as the placeholder, so a recycled view
                // keeps its old picture instead of going blank while loading; dontAnimate skips
                // the transition.
                requestBuilder.dontAnimate().placeholder(holder.imageView.getDrawable()).into(holder.imageView);

            } else {
                requestBuilder.loadString(imageOptions.tag);
                requestBuilder.dontAnimate().placeholder(holder.imageView.getDrawable()).into(holder.imageView);
            }

            // The selected flag drives the OCR icon, enabled drives the progress bar and active
            // drives the check image.
            if (imageOptions.selected) {
                holder.ocrIcon.setVisibility(View.VISIBLE);
            } else {
                holder.ocrIcon.setVisibility(View.GONE);
            }

            if (imageOptions.enabled) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
            if (showCheckbox) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            if (imageOptions.active) {
                holder.checkBox.setImageResource(R.mipmap.check_selected);
            } else {
                holder.checkBox.setImageResource(R.mipmap.check_unselected);
            }

            if (adPosition != -1) {
                //the ad slot at adPosition is not counted in the numbering
                if (position > adPosition) {
                    // Example with adPosition 1: position 0 shows 1, the ad at 1 shows no number,
                    // position 2 shows 2 and position 3 shows 3.
                    holder.numText.setText(ImageUtils.formatNumber(position));
                } else {
                    holder.numText.setText(ImageUtils.formatNumber(position + 1));
                }
            } else {
                holder.numText.setText(ImageUtils.formatNumber(position + 1));
            }

            // A zero timestamp, or a null sizeText, leaves the text empty.
            holder.timeText.setText("");
            if (imageOptions.timestamp != 0) {
                // timestamp is read as epoch milliseconds and formatted with a US-locale pattern,
                // so month names stay English whatever the device language.
                holder.timeText.setText(new SimpleDateFormat("MMM dd, yyyy, HH:mm", Locale.US).format(new Date(imageOptions.timestamp)));
            }

            holder.sizeText.setText("");
            if (imageOptions.sizeText != null) {
                holder.sizeText.setText(imageOptions.sizeText);
            }

            // The strip's layout params are rebuilt on every bind, so a recycled holder never
            // keeps the height from the other mode.
            int lastHeight;

            if (showDetails) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.sizeText.setVisibility(View.VISIBLE);
                lastHeight = expandedHeight;
            } else {
                holder.timeText.setVisibility(View.GONE);
                holder.sizeText.setVisibility(View.GONE);
                lastHeight = collapsedHeight;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lastHeight);
            // Pins the strip to the card bottom; a fresh RelativeLayout.LayoutParams without this
            // rule would place it at the top.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.bottomLayout.setLayoutParams(params);
        }

        // The listeners capture position at bind time and are replaced on each bind to keep it
        // current.
        holder.itemView.setOnClickListener(new ListItemClickListener(this, holder, position));

        holder.itemView.setOnLongClickListener(new ListItemLongClickListener(this, holder, position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_listimagesitem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView sizeText;
        public ImageView imageView;
        public ProgressBar progressBar;
        public ImageView checkBox;
        public TextView numText;
        public RelativeLayout bottomLayout;
        public ImageView ocrIcon;
        public CardView cardView;
        public CardView nativeAdCard;

        public ViewHolder(View view) {
            super(view);
            this.timeText = (TextView) view.findViewById(R.id.time_tv);
            this.sizeText = (TextView) view.findViewById(R.id.size_tv);
            this.imageView = (ImageView) view.findViewById(R.id.imageview);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            this.checkBox = (ImageView) view.findViewById(R.id.checkbox);
            this.numText = (TextView) view.findViewById(R.id.num_tv);
            this.bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_rl);
            this.ocrIcon = (ImageView) view.findViewById(R.id.haveocr_iv);
            this.cardView = (CardView) view.findViewById(R.id.card_rl);
            this.nativeAdCard = (CardView) view.findViewById(R.id.native_rl);
        }
    }

    /**
     * Replaces the list and sets checkbox visibility for every row, recomputing adPosition with
     * the constructor's index-1 rule. Assigning items directly would skip that and leave numbering
     * with an old adPosition.
     */
    public void setItems(List<ImageOptions> items, boolean needCheckbox) {
        this.items = items;
        this.showCheckbox = needCheckbox;

        adPosition = -1;
        if (items.size() > 1) {
            if (items.get(1).isAd) {
                adPosition = 1;
            }
        }

        // A full refresh rebinds the visible rows, which also gives their listeners current
        // positions.
        notifyDataSetChanged();
    }

}
