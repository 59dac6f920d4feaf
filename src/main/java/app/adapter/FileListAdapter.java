/*
 * RecyclerView adapter for a list of ImageOptions shown as folders and files, in either list or
 * grid layout. getItemViewType picks one of four layouts from gridMode and isFolder,
 * onCreateViewHolder inflates it, and the ViewHolder looks up only the views that layout carries.
 * onBindViewHolder fills in names and counts, hides filler folders, binds native ads or loads
 * cover images through one shared request builder, shows selection state, and sets card margins
 * that give the first three positions extra top space. firstFileIndex and foldersFirst must be
 * recomputed whenever items is replaced, as setItems and setItemsWithCheckbox do, because the
 * margin logic reads them.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jaldetor.camscan.R;

import app.model.ImageOptions;
import app.glide.AppRequestBuilder;
import app.glide.AppRequestManager;
import app.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes: each one maps to one layout in onCreateViewHolder and decides which views
     * the ViewHolder looks up.
     */
    private final static int folderlist = 0;
    private final static int filelist = 1;
    private final static int foldergrid = 2;
    private final static int filegrid = 3;

    /**
     * Replace through setItems or setItemsWithCheckbox so that firstFileIndex and foldersFirst
     * stay in step with the list.
     */
    public ArrayList<ImageOptions> items;
    public boolean gridMode;
    public Activity activity;
    public ItemListener listener;
    /**
     * sideMargin is 5 dp and topMargin 11 dp, both converted to pixels; topMargin is used only
     * above the first three positions.
     */
    public int sideMargin;
    public int topMargin;
    /**
     * Index of the first item with isFolder false when the list starts with folder items; otherwise
     * it stays 0. Used only to choose top margins.
     */
    public  int firstFileIndex = 0;
    /**
     * showCheckbox toggles the selection marker on every row. foldersFirst is set by
     * updateFirstFileIndex from whether the first item is a folder.
     */
    public boolean showCheckbox,foldersFirst;
    /**
     * Built once with centerCrop and reused for every cover image.
     */
    public final AppRequestBuilder<Drawable> imageLoader;

    public FileListAdapter(Activity context, ArrayList<ImageOptions> images, boolean gridmode, AppRequestManager requestManager) {
        activity = context;
        items = images;
        gridMode = gridmode;
        imageLoader = requestManager.asDrawable().centerCrop();
        sideMargin = ImageUtils.dpToPx(context,5);
        topMargin = ImageUtils.dpToPx(context,11);
        // Computes firstFileIndex and foldersFirst for the initial list before any bind.
        updateFirstFileIndex();
    }

    @Override
    public int getItemViewType(int position) {
        // An isFolder item is treated as a folder and any other item as a file; gridMode picks the
        // grid or list variant.
        ImageOptions item = items.get(position);
        if (gridMode){
            if (item.isFolder){
                return foldergrid;
            }else {
                return filegrid;
            }
        }else {
            if (item.isFolder){
                return folderlist;
            }else {
                return filelist;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        ImageOptions item = items.get(position);

        holder.nameText.setText(item.fileName);
        // Concatenating with an empty string turns the int sampleSize into text.
        holder.countText.setText(""+item.sampleSize);
        // A filler (isFiller) folder is collapsed to zero size instead of being removed, so positions and
        // firstFileIndex stay valid.
        if (item.isFolder){
            if (item.isFiller){
                holder.setItemVisible(false);
            }else {
                holder.setItemVisible(true);
            }
        }else {
            // An isAd file row holds an ad instead of a file. Only the filegrid holder looks up
            // nativeAdView, so ad items are expected only in grid mode.
            if (item.isAd){
                holder.cardView.setVisibility(View.GONE);
                holder.nativeAdView.setVisibility(View.VISIBLE);
                NativeAd unifiedNativeAd = item.nativeAd;
                View unifiedNative = holder.nativeAdView;
                // With a null nativeAd the ad card is still shown, but none of its views are
                // filled.
                if (unifiedNativeAd!=null){
                    NativeAdView adView = unifiedNative.findViewById(R.id.native_unadview);
                    MediaView mediaView = unifiedNative.findViewById(R.id.native_media);
                    TextView tvTitle = unifiedNative.findViewById(R.id.native_tv1);
                    TextView tvContent = unifiedNative.findViewById(R.id.native_tv2);
                    Button btnAction = unifiedNative.findViewById(R.id.native_button);
                    // The asset views are registered first; setNativeAd at the end ties the ad to
                    // the view with those assets in place.
                    adView.setMediaView(mediaView);
                    adView.setHeadlineView(tvTitle);
                    adView.setBodyView(tvContent);
                    adView.setCallToActionView(btnAction);
                    ((TextView)adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
                    // A missing body or call to action hides that view with INVISIBLE, so it keeps
                    // its space in the layout.
                    if (unifiedNativeAd.getBody()== null){
                        adView.getBodyView().setVisibility(View.INVISIBLE);
                    }else {
                        adView.getBodyView().setVisibility(View.VISIBLE);
                        ((TextView)adView.getBodyView()).setText(unifiedNativeAd.getBody());
                    }
                    if (unifiedNativeAd.getCallToAction() == null){
                        adView.getCallToActionView().setVisibility(View.INVISIBLE);
                    }else {
                        adView.getCallToActionView().setVisibility(View.VISIBLE);
                        ((Button)adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
                    }
                    adView.setNativeAd(unifiedNativeAd);
                }
            }else {
                // List-mode file holders have no nativeAdView, so this null check is required.
                if (holder.nativeAdView != null){
                    holder.nativeAdView.setVisibility(View.GONE);
                }
                holder.cardView.setVisibility(View.VISIBLE);
                // The model is set directly on the shared request builder before loading
                // The shared builder is mutated in place. The model has to be set immediately
                // before into so this bind loads its own file.
                imageLoader.load(new File(item.coverPath));
                imageLoader.into(holder.imageView);
                // A timestamp of 0 leaves the time empty.
                holder.timeText.setText("");
                if (item.timestamp != 0){
                    holder.timeText.setText(ImageUtils.formatDate(item.timestamp));
                }
            }
        }
        // Both the visibility and the selected or unselected image are reset on every bind,
        // because recycled holders keep the previous row's state.
        if (showCheckbox){
            holder.checkBox.setVisibility(View.VISIBLE);
        }else {
            holder.checkBox.setVisibility(View.GONE);
        }
        if (item.active){
            holder.checkBox.setImageResource(R.mipmap.check_selected);
        }else {
            holder.checkBox.setImageResource(R.mipmap.check_unselected);
        }
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ad cards get a fixed height of 160 dp in pixels; file cards wrap their content.
        RelativeLayout.LayoutParams nativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ImageUtils.dpToPx(activity,160));
        // Example: with folders at positions 0 to 4 and files from 5 on, only positions 0, 1 and 2
        // get topMargin, and positions 5, 6 and 7 get sideMargin on every side like the rest.
        if (foldersFirst){
            if (position == 0 || position == 1 || position == 2){
                cardParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
                nativeParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
            }else {
                if (position == firstFileIndex || (firstFileIndex+1)==position || (firstFileIndex+2)==position){
                    cardParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
                    nativeParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
                }else {
                    cardParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
                    nativeParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
                }
            }
        }else {
            // Without leading folders firstFileIndex is 0, so this again picks positions 0, 1 and
            // 2.
            if (position == firstFileIndex || (firstFileIndex+1)==position || (firstFileIndex+2)==position){
                cardParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
                nativeParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
            }else {
                cardParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
                nativeParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
            }
        }
        holder.cardView.setLayoutParams(cardParams);
        // Only filegrid holders look up nativeAdView, so it is null for the other three types.
        if (holder.nativeAdView!=null){
            holder.nativeAdView.setLayoutParams(nativeParams);
        }
        // New listeners are created on each bind and capture this bind's position, so they stay
        // tied to that position until the row is bound again.
        holder.itemView.setOnClickListener(new FolderClickListener(this, holder, position));
        holder.itemView.setOnLongClickListener(new FolderLongClickListener(this, holder, position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView timeText;
        public TextView countText;
        public ImageView checkBox;
        public ImageView imageView;
        public CardView cardView,nativeAdView;

        /**
         * viewType decides which views exist. Folder layouts get no image or time view, list files
         * get the image and time views, and grid files also get the ad card. Fields that are not
         * looked up stay null.
         */
        public ViewHolder(View view,int viewType) {
            super(view);
            nameText = view.findViewById(R.id.name_tv);
            countText = view.findViewById(R.id.num_tv);
            checkBox = view.findViewById(R.id.checkbox);
            cardView = view.findViewById(R.id.card_rl);
            if (viewType == folderlist || viewType == foldergrid){

            }else {
                if (viewType == filelist){
                    imageView = view.findViewById(R.id.imageview);
                    timeText = view.findViewById(R.id.time_tv);
                }else if (viewType == filegrid){
                    imageView = view.findViewById(R.id.imageview);
                    timeText = view.findViewById(R.id.time_tv);
                    nativeAdView = view.findViewById(R.id.native_rl);
                }
            }
        }

        public void setItemVisible(boolean visible) {
            // The cast relies on the item view's params coming from the RecyclerView, as they do
            // when onCreateViewHolder inflates with the parent and attachToRoot false.
            RecyclerView.LayoutParams layoutparams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (visible) {
                layoutparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                // GONE together with zero height and width makes the hidden row take no space;
                // showing it again restores wrap height and full width.
                itemView.setVisibility(View.GONE);
                layoutparams.height = 0;
                layoutparams.width = 0;
            }
            itemView.setLayoutParams(layoutparams);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown viewType returns null; getItemViewType produces only the four known codes.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == foldergrid){
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_mainfoldertypegrid,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }else if (viewType == filegrid){
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_mainfiletypegrid,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }else if (viewType == folderlist){
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_mainfoldertypelist,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }else if (viewType == filelist){
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_mainfiletypelist,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }
        return viewHolder;
    }

    /**
     * Example: folder, folder, file gives foldersFirst true and firstFileIndex 2, while a file
     * first gives foldersFirst false and index 0. A null or empty list resets only firstFileIndex,
     * and foldersFirst keeps its last value.
     */
    public final void updateFirstFileIndex(){
        firstFileIndex = 0;
        if (items != null && items.size()>0 ){
            if (items.get(0).isFolder){
                foldersFirst = true;
                // If every item is a folder, the loop finds nothing and firstFileIndex stays 0.
                for (int i = 0; i < items.size(); i++) {
                    ImageOptions item = items.get(i);
                    if (!item.isFolder){
                        firstFileIndex = i;
                        return;
                    }
                }
            }else {
                foldersFirst = false;
            }
        }
    }

    public void setItems(ArrayList<ImageOptions> array) {
        items = array;
        updateFirstFileIndex();
        // Rebinding every row also reapplies the margins from the new index.
        notifyDataSetChanged();
    }

    public void setItemsWithCheckbox(ArrayList<ImageOptions> array, boolean show) {
        items = array;
        showCheckbox = show;
        updateFirstFileIndex();
        notifyDataSetChanged();
    }

    public interface ItemListener {

    }
}
