/*
 * Shows the images of one folder in a swipeable pager, where the user toggles the current page in
 * or out of the selection and can import it. The intent extras supply the folder name, the start
 * page, the auto-crop flag, the filter and the preview size. A single-select SelectionHolder calls
 * onMediaLoaded, which selects the named folder and adopts the holder's pendingImages as the
 * selection. setItems then builds the pager on the UI thread and jumps to the start page, or
 * closes the screen when the list is empty. updatePage keeps the check mark and the "n/total"
 * title matched to the visible page. Import follows the chooser's two paths but uses the extras
 * instead of on-screen controls, and afterwards posts "choosephotook".
 */
package com.jaldetor.camscan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.FilterImagesService;

import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.model.ImageOptions;
import app.model.MediaStoreData;
import app.pdf2.SelectionHolder;
import app.adapter.GalleryPagerAdapter;
import app.filemenu.AppPrefs;
import app.util.ImageUtils;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LocalImageGalleryActivity extends HomeKeyActivity implements SelectionHolder.SelectionListener {


    // MARK: Instances
    public Toolbar toolbar;
    public ViewPager viewPager;
    public RelativeLayout selectedLayout;
    public ImageView checkBox;
    public SelectionHolder mediaLoader;
    public GalleryPagerAdapter pagerAdapter;
    public MenuItem saveMenuItem;
    public MyApplication application;
    public AppPrefs settings;
    public AppRequestManager requestManager;

    // MARK: Primitive Data Types
    public int position, showHeight, showWidth;
    public boolean autoCrop;
    public int filterIndex;

    /**
     * Static and given the activity explicitly, so the page listener and setItems both go through
     * it. For example, page 0 of 12 images shows "1/12". The large check icon depends on whether
     * the image is in selectedImages, as judged by contains.
     */
    public static void updatePage(LocalImageGalleryActivity activity, int position) {
        MediaStoreData image = activity.images.get(position);
        if (activity.selectedImages.contains(image)) {
            activity.checkBox.setImageResource(R.mipmap.check_checkedlarge);
        } else {
            activity.checkBox.setImageResource(R.mipmap.check_unchecklarge);
        }
        if (activity.toolbar != null) {
            activity.toolbar.setTitle((position + 1) + "/" + activity.images.size());
        }
    }

    // MARK: Other Java Types
    public List<MediaStoreData> images = new ArrayList<MediaStoreData>();
    public List<MediaStoreData> selectedImages = new ArrayList<MediaStoreData>();
    public String selectedName;

    @Override
    public int getLayoutId() {
        return R.layout.activity_localimagegallery;
    }

    @Override
    public void initListeners() {
        selectedLayout.setOnClickListener(this);
        // Only page selection matters here. Scroll progress and scroll state are ignored.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePage(LocalImageGalleryActivity.this, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initData() {
        // Reads settings, which initViews assigns, so initViews must run before this method.
        mediaLoader = new SelectionHolder(getApplicationContext(), this);
        mediaLoader.setMultiSelect(false);
        Bundle bundle = getIntent().getExtras();
        selectedName = bundle.getString("selectedname");
        position = bundle.getInt("position");

        autoCrop = bundle.getBoolean("autocrop", false);
        // The fallback order is the saved default filter, then the last-used filter when the
        // default is 0. An explicit "defaultfilter" extra overrides both.
        filterIndex = settings.getDefaultProgress();
        if (filterIndex == 0) {
            filterIndex = settings.getLastProgress();
        }
        filterIndex = bundle.getInt("defaultfilter", filterIndex);

        // When absent, these default to 0 and are passed on to FilterImagesService as they are.
        showWidth = bundle.getInt("showwidth", 0);
        showHeight = bundle.getInt("showheight", 0);
    }

    @Override
    public void initViews() {
        requestManager = ImageUtils.getRequestManager(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        selectedLayout = findViewById(R.id.selected_rl);
        checkBox = findViewById(R.id.checkbox);
        viewPager = findViewById(R.id.viewpager);

        application = MyApplication.getApplication(this);
        settings = AppPrefs.getInstance(this);
    }

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selected_rl) {
            int currentPosition = viewPager.getCurrentItem();
            // Toggles the image on the visible page. Adding it twice is prevented because contains
            // is checked first.
            MediaStoreData image = images.get(currentPosition);
            if (selectedImages.contains(image)) {
                selectedImages.remove(image);
                checkBox.setImageResource(R.mipmap.check_unchecklarge);
            } else {
                selectedImages.add(image);
                checkBox.setImageResource(R.mipmap.check_checkedlarge);
            }
            // The holder's pendingImages is pointed at this same list, so the holder sees each
            // toggle.
            mediaLoader.selection.pendingImages = selectedImages;
            if (selectedImages.size() > 0) {
                if (saveMenuItem != null) {
                    saveMenuItem.setEnabled(true);
                }
                if (saveMenuItem != null) {
                    // For example, two selected images give the import label followed by "(2)".
                    // With none, the plain label is shown and the item is disabled.
                    saveMenuItem.setTitle(getResources().getString(R.string.action_import) +
                            "(" + selectedImages.size() + ")");
                }
            } else {
                if (saveMenuItem != null) {
                    saveMenuItem.setEnabled(false);
                }
                if (saveMenuItem != null) {
                    saveMenuItem.setTitle(getResources().getString(R.string.action_import));
                }
            }
            Log.v("mtest",
                    "selectedaa  " + selectedImages.size());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_localimagechoosemenu, menu);
        saveMenuItem = menu.findItem(R.id.localsave);
        if (saveMenuItem != null) {
            if (selectedImages.size() > 0) {
                saveMenuItem.setEnabled(true);
                if (saveMenuItem != null) {
                    saveMenuItem.setTitle(getResources().getString(R.string.action_import) +
                            "(" + selectedImages.size() + ")");
                }
            } else {
                saveMenuItem.setEnabled(false);
                if (saveMenuItem != null) {
                    saveMenuItem.setTitle(getResources().getString(R.string.action_import));
                }
            }
        }
        // Repeats updatePage's counter, using the start position from the intent and the current
        // images list.
        if (toolbar != null) {
            toolbar.setTitle((position + 1) + "/" + images.size());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.localsave) {
            ArrayList<ImageOptions> fileLists = new ArrayList<>();
            for (MediaStoreData mediaStoreData : selectedImages) {
                ImageOptions imageOptions = new ImageOptions();
                imageOptions.displayName = mediaStoreData.rowId + "";
                imageOptions.tag = mediaStoreData.uri.toString();
                imageOptions.maxHeight = mediaStoreData.orientation;
                fileLists.add(imageOptions);
            }

            if (fileLists.size() > 0) {
                // A single image opens AutoCropActivity, and this screen closes too, unlike the
                // chooser, which stays open.
                if (fileLists.size() == 1) {
                    String path = fileLists.get(0).tag;
                    int degree = fileLists.get(0).maxHeight;

                    Intent autoCropIntent = new Intent(this, AutoCropActivity.class);
                    Bundle autoCropBundle = new Bundle();
                    autoCropBundle.putString("filepath", path);
                    autoCropBundle.putInt("defaultdegree", degree);
                    autoCropIntent.putExtras(autoCropBundle);
                    startActivity(autoCropIntent);
                    finish();
                } else {
                    // Saves the auto-crop flag that came in the extras, since this screen has no
                    // checkbox of its own.
                    settings.setDefaultProgress(filterIndex);
                    settings.prefs.edit().putBoolean("isautocrop", autoCrop).commit();
                    Intent intent = new Intent(LocalImageGalleryActivity.this, FilterImagesService.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("autocrop", autoCrop);
                    bundle.putInt("defaultfilter", filterIndex);
                    bundle.putInt("showwidth", showWidth);
                    bundle.putInt("showheight", showHeight);
                    intent.putExtras(bundle);
                    startService(intent);

                    // The list travels through the application object, as on the chooser screen.
                    application.setFiles(fileLists);

                    Bundle mainBundle = new Bundle();
                    if (application.getDocumentpath() == null || application.getDocumentpath().equals("")) {
                        mainBundle.putBoolean("isnewadd", true);
                    }
                    mainBundle.putInt("defaultfilter", filterIndex);

                    Intent mainIntent = new Intent(LocalImageGalleryActivity.this, MultiImagesActivity.class);
                    mainIntent.putExtras(mainBundle);
                    startActivity(mainIntent);
                    finish();
                }
            }
            // Posted after either branch, and also when nothing was selected. The selection is
            // then emptied.
            EventBus.getDefault().post("choosephotook");
            selectedImages.clear();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMediaLoaded(final List<MediaStoreData> medias, final ArrayList<String> folderNames) {
        // The loader's lists are not read here. The holder is asked to select the folder named
        // selectedName, and the selection is taken from its pendingImages, which onClick keeps
        // writing back.
        mediaLoader.selectByName(selectedName);
        selectedImages = mediaLoader.selection.pendingImages;
    }

    @Override
    public void setItems(final List<MediaStoreData> items) {
        // Assigned on the calling thread, while the pager is built on the UI thread. An empty
        // folder closes the screen immediately.
        this.images = items;
        if (images.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter = new GalleryPagerAdapter(LocalImageGalleryActivity.this, images, requestManager);
                    viewPager.setAdapter(pagerAdapter);
                    // Jumps to the page taken from the "position" extra, then refreshes the check
                    // mark and title by hand, because the listener is not relied on for the
                    // initial page.
                    viewPager.setCurrentItem(position);
                    updatePage(LocalImageGalleryActivity.this, position);
                }
            });
        } else {
            finish();
        }
    }
}
