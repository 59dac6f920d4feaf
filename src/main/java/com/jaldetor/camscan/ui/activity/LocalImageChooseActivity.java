/*
 * Shows the device's local images in a three-column grid so the user can pick several to import,
 * switch folders through a drop-down popup, and choose a filter and an auto-crop option. A
 * SelectionHolder built in multi-select mode reports back through onMediaLoaded (folder names plus
 * the first media list) and setItems (a replacement list), and both move onto the UI thread before
 * touching views. The selectedImages list is handed to LocalImageAdapter when the grid is built.
 * onResume and updateImportButton keep the import menu item's enabled state, its count in the
 * title, and the visibility of the filter/crop bar in step with that list. On import, one image
 * opens AutoCropActivity, while two or more go to FilterImagesService and MultiImagesActivity
 * through the application object. The screen also closes itself when certain EventBus strings
 * arrive.
 */
package com.jaldetor.camscan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.FilterImagesService;

import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.model.ImageOptions;
import app.model.MediaStoreData;
import app.pdf2.SelectionHolder;
import app.adapter.FilterPreviewAdapter;
import app.adapter.FolderAdapter;
import app.adapter.LocalImageAdapter;
import app.callback.SelectionCallback;
import app.listener.PopupDismissListener;
import app.listener.PopupWindowCallback;
import app.listener.RecyclerPreDrawListener;
import app.filemenu.AppPrefs;
import app.util.ImageUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择本地图片
 */
public class LocalImageChooseActivity extends HomeKeyActivity implements SelectionHolder.SelectionListener, SelectionCallback {

    // MARK: Primitive Data Types
    public boolean autoCrop;

    // MARK: Instances
    public Toolbar toolbar;
    public AppPrefs settings;
    public FirebaseAnalytics analytics;
    public LocalImageAdapter adapter;
    public RelativeLayout backdrop;
    public MenuItem saveMenuItem;
    public RecyclerView recyclerView;
    public SelectionHolder mediaLoader;
    public MyApplication application;
    public AppRequestManager requestManager;

    // MARK: Other Java Types
    public List<MediaStoreData> selectedImages = new ArrayList<MediaStoreData>();
    public String currentFolder;
    public ArrayList<String> folderNames = new ArrayList<>();

    public int listHeight;
    public RelativeLayout titleLayout;
    public TextView titleText;

    public RelativeLayout filterTypeLayout;
    public RelativeLayout bottomLayout;
    public CheckBox cropCheckBox;
    public TextView filterTypeText;
    public LinearLayout filterPanel;
    public RecyclerView filterRecycler;
    public String[] filterNames;
    public int filterIndex;
    public ImageView filterArrow;
    public int previewHeight, previewWidth;

    @Override
    public int getLayoutId() {
        return R.layout.activity_localimagechoose;
    }

    @Override
    public void initData() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // Preview area handed to FilterImagesService on import: screen height minus two 56dp bars,
        // two 10dp gaps and the status bar. For example, if dpToPx gives 168 for 56 and 30 for 10,
        // and the status bar is 72 px on a 1920 px screen, the result is 1920 - 336 - 60 - 72 =
        // 1452.
        int height = metrics.heightPixels - ImageUtils.dpToPx(this, 56) * 2 -
                ImageUtils.dpToPx(this, 10) * 2 - ImageUtils.getStatusBarHeight(this);

        previewHeight = height;
        previewWidth = width;

        // Uses toolbar and titleText, so initViews must already have run to assign them.
        setSupportActionBar(toolbar);
        titleText.setText(getResources().getString(R.string.all));
        toolbar.setNavigationIcon(R.mipmap.toolbar_cancel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This activity is the loader's listener and receives onMediaLoaded and setItems.
        // Multi-select lets several images be picked across the grid.
        mediaLoader = new SelectionHolder(getApplicationContext(), this);
        mediaLoader.setMultiSelect(true);
    }

    @Override
    public void initListeners() {
        titleLayout.setOnClickListener(this);
        filterTypeLayout.setOnClickListener(this);
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.all);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_title_rl:
                // Skips building a popup once the activity is destroyed, because a PopupWindow
                // needs a live window to anchor to.
                if (!isDestroyed()) {
                    final View popupWindowView = LayoutInflater.from(this).inflate(
                            R.layout.dialog_popupmemu_layout, null);
                    final PopupWindow popupWindow = new PopupWindow(popupWindowView,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    popupWindow.update();
                    popupWindow.setTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setAnimationStyle(R.style.popup_menu_animstyle);

                    RecyclerView recyclerView = popupWindowView.findViewById(R.id.recyclerview);
                    // onMediaLoaded replaces folderNames with whatever list the loader passes, so
                    // an empty list is created here if that was null, giving FolderAdapter
                    // something to show.
                    if (folderNames == null) {
                        folderNames = new ArrayList<>();
                    }

                    final FolderAdapter folderAdapter = new FolderAdapter(this, folderNames,
                            mediaLoader.selection.buckets, requestManager);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(folderAdapter);
                    // PopupWindowCallback receives the popup so a folder tap can act on this
                    // screen and then on the window itself.
                    folderAdapter.listener = new PopupWindowCallback(LocalImageChooseActivity.this, popupWindow);

                    // Registered before the popup is shown so that it is in place for the list's
                    // first draw pass.
                    recyclerView.getViewTreeObserver().addOnPreDrawListener(new
                            RecyclerPreDrawListener(LocalImageChooseActivity.this, recyclerView));
                    popupWindow.showAsDropDown(titleLayout);
                    popupWindow.setOnDismissListener(new PopupDismissListener(LocalImageChooseActivity.this));
                    // The dark backdrop is toggled each time the popup opens. PopupDismissListener
                    // gets the activity so it can react when the popup closes.
                    if (backdrop.isShown()) {
                        backdrop.setVisibility(View.GONE);
                    } else {
                        backdrop.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.filtetype_rl:
                // Tapping the filter row opens or closes the filter grid. A filter pick also
                // closes it, in the listener set in initViews.
                if (filterPanel.isShown()) {
                    filterPanel.setVisibility(View.GONE);
                } else {
                    filterPanel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void initViews() {
        analytics = FirebaseAnalytics.getInstance(this);
        // Filter names are indexed from zero, while filterIndex counts from one, so filterIndex 1
        // maps to filterNames[0].
        filterNames = getResources().getStringArray(R.array.filterpreviewname);
        requestManager = ImageUtils.getRequestManager(this);
        settings = AppPrefs.getInstance(this);
        EventBus.getDefault().register(this);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerview);
        titleLayout = findViewById(R.id.main_title_rl);
        titleText = findViewById(R.id.main_title_tv);
        backdrop = findViewById(R.id.blackback);
        bottomLayout = findViewById(R.id.bottom_rl);
        cropCheckBox = findViewById(R.id.crop_cb);
        filterTypeLayout = findViewById(R.id.filtetype_rl);
        filterTypeText = findViewById(R.id.filtetype_tv);
        filterPanel = findViewById(R.id.showfilter_lin);
        filterRecycler = findViewById(R.id.recycler_view);
        filterArrow = findViewById(R.id.filtedown_iv);
        filterArrow.setRotation(180);

        application = MyApplication.getApplication(this);
        // Display height minus 220dp. For example, 1920 px minus 660 px at density 3 gives 1260.
        listHeight = getWindow().getWindowManager().getDefaultDisplay().
                getHeight() - ImageUtils.dpToPx(this, 220);

        // A stored default of 0 means none has been set, so the last-used filter is taken instead.
        // For example, default 0 and last 3 give filterIndex 3: the label shows filterNames[2] and
        // the preview adapter marks position 2.
        filterIndex = settings.getDefaultProgress();
        if (filterIndex == 0) {
            filterIndex = settings.getLastProgress();
        }
        FilterPreviewAdapter filterPreviewAdapter = new FilterPreviewAdapter(this, filterNames, filterIndex - 1);

        filterRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        filterRecycler.setAdapter(filterPreviewAdapter);

        // Read from the same "isautocrop" key that the multi-image import writes, so the checkbox
        // starts where the user left it.
        autoCrop = settings.prefs.getBoolean("isautocrop", false);
        cropCheckBox.setChecked(autoCrop);

        filterTypeText.setText(filterNames[filterIndex - 1]);
        // The adapter reports a zero-based index, which is stored back as one-based. For example,
        // a tap on the first preview gives index 0 and filterIndex 1, and the label and filter
        // panel are updated at once.
        filterPreviewAdapter.listener = new ChooseActivityListener(this, filterPreviewAdapter) {
            @Override
            public void filterSelected(int index, String filterName) {
                filterIndex = index + 1;
                filterTypeText.setText(filterName);
                filterPanel.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onMediaLoaded(final List<MediaStoreData> medias, final ArrayList<String> folderNames) {
        // Stored on the calling thread, before the UI work is posted, so the folder popup uses the
        // new names even before the grid is rebuilt.
        this.folderNames = folderNames;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no folders the grid is left empty. The title switches to the folder name
                // only when there is exactly one folder; otherwise it keeps the "all" text set in
                // initData.
                if (folderNames.size() != 0 && !isDestroyed()) {
                    if (folderNames.size() == 1) {
                        titleText.setText(folderNames.get(0));
                    }
                    currentFolder = folderNames.get(0);
                    // The adapter receives selectedImages itself, together with the request
                    // manager used for loading the thumbnails.
                    adapter = new LocalImageAdapter(LocalImageChooseActivity.this, medias, selectedImages, requestManager);
                    // Tapping an image reaches this screen through Chooser and its ImageListener.
                    adapter.listener = new Chooser.ImageListener(new Chooser(LocalImageChooseActivity.this));
                    adapter.selectionCallback = LocalImageChooseActivity.this;
                    recyclerView.setLayoutManager(new GridLayoutManager(LocalImageChooseActivity.this, 3));
                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public void setItems(final List<MediaStoreData> items) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This assumes onMediaLoaded has already created the adapter. The new list
                // replaces the old one wholesale, followed by a full redraw.
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_localimagechoosemenu, menu);
        // Kept so that onResume and updateImportButton can change it later. It stays disabled
        // until at least one image is selected.
        saveMenuItem = menu.findItem(R.id.localsave);
        if (saveMenuItem != null) {
            if (selectedImages.size() > 0) {
                saveMenuItem.setEnabled(true);
            } else {
                saveMenuItem.setEnabled(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.localsave) {
            // Each selection becomes an ImageOptions: tag holds the content URI as text,
            // displayName holds the row id as text, and maxHeight carries the orientation in
            // degrees, which the single-image branch sends as "defaultdegree".
            ArrayList<ImageOptions> fileLists = new ArrayList<>();
            for (MediaStoreData mediaStoreData : selectedImages) {
                ImageOptions imageOptions = new ImageOptions();
                imageOptions.tag = mediaStoreData.uri.toString();
                imageOptions.displayName = mediaStoreData.rowId + "";
                imageOptions.maxHeight = mediaStoreData.orientation;
                fileLists.add(imageOptions);
            }

            if (fileLists.size() > 0) {
                // A single image goes straight to AutoCropActivity without the filter or crop
                // settings, and this screen stays open.
                if (fileLists.size() == 1) {
                    String path = fileLists.get(0).tag;
                    int degree = fileLists.get(0).maxHeight;

                    Intent autoCropIntent = new Intent(LocalImageChooseActivity.this, AutoCropActivity.class);
                    Bundle autoCropBundle = new Bundle();
                    autoCropBundle.putString("filepath", path);
                    autoCropBundle.putInt("defaultdegree", degree);
                    autoCropIntent.putExtras(autoCropBundle);
                    startActivity(autoCropIntent);
                } else {
                    // With two or more images, the chosen filter and checkbox state are saved
                    // first, so they become the defaults the next time either screen opens.
                    settings.setDefaultProgress(filterIndex);
                    boolean isautocrop = cropCheckBox.isChecked();
                    settings.prefs.edit().putBoolean("isautocrop", isautocrop).commit();
                    Intent intent = new Intent(LocalImageChooseActivity.this, FilterImagesService.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("autocrop", cropCheckBox.isChecked());
                    bundle.putInt("defaultfilter", filterIndex);
                    bundle.putInt("showwidth", previewWidth);
                    bundle.putInt("showheight", previewHeight);
                    intent.putExtras(bundle);
                    startService(intent);

                    // The list is handed over through the application object rather than the
                    // intent; it is set before MultiImagesActivity starts.
                    application.setFiles(fileLists);

                    Bundle actionBundle = new Bundle();
                    // The event key joins the filter number to its prefix. For example,
                    // filterIndex 3 logs "defaultfilter3".
                    actionBundle.putString("key", "defaultfilter" + filterIndex);
                    analytics.logEvent("actions", actionBundle);
                    Bundle actionBundleAuto = new Bundle();
                    if (cropCheckBox.isChecked()) {
                        actionBundleAuto.putString("key", "autocheck");
                    } else {
                        actionBundleAuto.putString("key", "autouncheck");
                    }
                    analytics.logEvent("actions", actionBundleAuto);

                    Bundle mainBundle = new Bundle();
                    // "isnewadd" is sent only when the application holds no document path, whether
                    // null or empty. Otherwise the extra is absent.
                    if (application.getDocumentpath() == null || application.getDocumentpath().equals("")) {
                        mainBundle.putBoolean("isnewadd", true);
                    }
                    mainBundle.putInt("defaultfilter", filterIndex);

                    Intent mainIntent = new Intent(LocalImageChooseActivity.this, MultiImagesActivity.class);
                    mainIntent.putExtras(mainBundle);
                    startActivity(mainIntent);
                    finish();
                }
            }
            // The selection is cleared after every import press, including one with nothing
            // selected.
            selectedImages.clear();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning to this screen, the import item is rebuilt from the current selection.
        // For example, three selected images give the import label followed by "(3)".
        if (selectedImages.size() > 0) {
            if (saveMenuItem != null) {
                saveMenuItem.setEnabled(true);
            }
            if (saveMenuItem != null) {
                saveMenuItem.setTitle(getResources().getString(R.string.action_import) + "(" + selectedImages.size() + ")");
            }
        } else {
            if (saveMenuItem != null) {
                saveMenuItem.setEnabled(false);
            }
            if (saveMenuItem != null) {
                saveMenuItem.setTitle(getResources().getString(R.string.action_import));
            }
        }
        // The grid is redrawn only after onMediaLoaded has created its adapter.
        if (mediaLoader != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The filter/crop bar appears only for two or more images, because the single-image import
        // ignores both settings.
        if (selectedImages.size() != 0 && selectedImages.size() > 1) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * enable and nums drive the menu item, but the bottom bar is still decided by the size of
     * selectedImages.
     */
    public void updateImportButton(boolean enable, int nums) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enable);
        }
        if (enable) {
            if (saveMenuItem != null) {
                saveMenuItem.setTitle(getResources().getString(R.string.action_import) + "(" + nums + ")");
            }
        } else {
            if (saveMenuItem != null) {
                saveMenuItem.setTitle(getResources().getString(R.string.action_import));
            }
        }
        if (selectedImages.size() != 0 && selectedImages.size() > 1) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in initViews, so no further events reach this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        selectedImages = null;
        // Clears the loader's pending selection along with this screen's list.
        mediaLoader.selection.pendingImages = null;
    }

    @Subscribe
    public void onEvent(String msg) {
        switch (msg) {
            case "maindatachanged":
                finish();
                break;
            case "filtercancel":
                finish();
                break;
        }
    }

    /**
     * Listener of the filter picker; FilterClickListener reaches this screen and the picker's
     * adapter through it.
     */
    public abstract static class ChooseActivityListener implements FilterPreviewAdapter.FilterCallback {
        public final LocalImageChooseActivity activity;
        public final FilterPreviewAdapter adapter;

        /**
         * Only keeps both references. filterSelected is supplied by the anonymous subclass created
         * in initViews.
         */
        public ChooseActivityListener(LocalImageChooseActivity activity, FilterPreviewAdapter adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }
    }

    /**
     * The image grid of this screen; a tapped image opens in LocalImageGalleryActivity through
     * its ImageListener.
     */
    public static class Chooser {
        public final LocalImageChooseActivity activity;

        public Chooser(LocalImageChooseActivity activity) {
            // Gives ImageListener access to this screen through the wrapper.
            this.activity = activity;
        }

        /**
         * Listener of the grid's adapter; ImageClickListener reaches the screen through chooser.
         */
        public static class ImageListener implements LocalImageAdapter.Listener {
            public final Chooser chooser;

            public ImageListener(Chooser chooser) {
                this.chooser = chooser;
            }
        }
    }
}
