/*
 * Lets the user pick an image filter for a scanned page, preview it, rotate it, and save it as a
 * page of a new or existing document. Setup runs through initViews, initData and initListeners.
 * The source bitmap, crop corners and rotation come from the application object, a crop task
 * produces croppedBitmap, and onCropped hands it to the FilterProcessor for the main view and five
 * thumbnails. Images for the main view pass through onBitmapReady, which rotates them into
 * displayBitmap; the save button writes that bitmap with saveDocument, and onFilterSaved decides
 * which screen comes next. filterType, rotation, the measured view size and the blur settings are
 * fields shared by these callbacks, and onProgress and the rotate worker post back to the UI
 * thread before touching views.
 */
package com.jaldetor.camscan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.view.MyShadowContainerBlack;

import app.glide.HomeKeyActivity;
import app.filemenu.AppPrefs;
import app.filemenu.FileUtil;
import scan.process.FilterEnvironment;
import scan.process.ScanProcessor;
import app.pdf2.CropProcessor;
import app.pdf2.FilterProcessor;

import app.util.ImageUtils;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

import org.greenrobot.eventbus.EventBus;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Activity implementing both the crop and the filter callbacks; initListeners constructs the
 * CropProcessor and the FilterProcessor with this activity passed in.
 */
public class FilterImageActivity extends HomeKeyActivity
        implements CropProcessor.CropCallback, FilterProcessor.FilterListener {

    public MyApplication app;
    public Toolbar toolbar;
    public EditText titleEditText;
    public RelativeLayout titleLayout;
    public ImageView titleCancelView;
    public LinearLayout rotateLayout;
    public LinearLayout saveLayout;
    public RelativeLayout originalBackLayout;
    public ImageView originalPreviewView;
    public TextView originalTextView;
    public RelativeLayout bwBackLayout;
    public ImageView bwPreviewView;
    public TextView bwTextView;
    public RelativeLayout colorBackLayout;
    public ImageView colorPreviewView;
    public TextView colorTextView;
    public RelativeLayout grayBackLayout;
    public ImageView grayPreviewView;
    public TextView grayTextView;
    /**
     * Name prefilled in the title box; on save it is compared with the typed name to log whether
     * the user renamed the document.
     */
    public String originalName = "";

    /**
     * Uncropped image taken from the application object; finish is called when none is present,
     * and saveDocument stores it next to a newly added filtered page.
     */
    public Bitmap sourceBitmap;
    /**
     * Result of the crop task; it is the base for every filter run, for the thumbnails and for the
     * original choice.
     */
    public Bitmap croppedBitmap;
    public ImageViewTouch imageView;
    public AppPrefs settings;
    /**
     * Filtered and rotated bitmap currently shown; saveDocument compresses this bitmap to JPEG.
     */
    public Bitmap displayBitmap;

    public CropProcessor imageProcessor;
    /**
     * Selected filter: 1 original, 2 bw, 3 bw2, 4 color, 5 color2, 6 gray, as mapped in
     * updateFilterSelection and onClick.
     */
    public int filterType;
    /**
     * Set from the "recrop" intent extra; together with itemName it makes saveDocument overwrite
     * an existing page instead of adding one.
     */
    public boolean reCrop;
    /**
     * File name of the page being re-cropped; saveDocument parses its prefix and page number from
     * it.
     */
    public String itemName;
    public String savedName;
    /**
     * Crop corners from the application object, passed to the crop task.
     */
    public int[] edgeData;
    /**
     * Measured size of the zoom view; it is zero until the first pre-draw, so onCropped skips the
     * full preview while viewWidth is 0.
     */
    public int viewWidth;
    public int viewHeight;
    public LinearLayout filterLayout;
    public MyShadowContainerBlack filterContainer;
    public ImageView filterIconView;
    /**
     * Whether the filter strip is shown; initialised from the "showdefaultfilter" preference and
     * written back on save.
     */
    public boolean filterVisible = true;
    /**
     * Degrees applied when displaying; the rotate button advances it by 90 modulo 360.
     */
    public int rotation;

    public FilterProcessor filterProcessor;
    /**
     * Blur strength chosen with the seek bar and passed to the filter runs started by clicks and
     * by the seek bar.
     */
    public BlurSize blurSize = BlurSize.BLURSIZE_BASE;
    public RelativeLayout bw2BackLayout;
    public ImageView bw2PreviewView;
    public TextView bw2TextView;
    public RelativeLayout color2BackLayout;
    public ImageView color2PreviewView;
    public TextView color2TextView;
    public SeekBar blurSeekBar;
    /**
     * Level before the latest seek bar change; types 2 and 4 are rerun only when the level
     * changes.
     */
    public int previousLevel;
    public int blurLevel;
    /**
     * Mode before the latest seek bar change; types 3 and 5 are rerun only when the mode flips.
     */
    public int previousMode = 1;
    /**
     * 1 for seek bar progress under 50, 2 otherwise.
     */
    public int blurMode = 2;
    public FirebaseAnalytics analytics;

    @Override
    public int getLayoutId() {
        return R.layout.activity_filterimage;
    }

    /**
     * Binds the views, pulls the source image, corners and rotation from the application object,
     * and hooks up size measurement and touch handling.
     */
    @Override
    public void initViews() {
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setTitle("");
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterImageActivity.this.finish();
            }
        });
        this.titleEditText = findViewById(R.id.title_et);
        this.titleLayout = findViewById(R.id.title_rl);
        this.titleCancelView = findViewById(R.id.title_cancel);
        this.rotateLayout = findViewById(R.id.rorate_rl);
        this.saveLayout = findViewById(R.id.save_rl);
        this.imageView = findViewById(R.id.imageview_filert);
        this.originalBackLayout = findViewById(R.id.original_back_rl);
        this.originalPreviewView = findViewById(R.id.original_preview_iv);
        this.originalTextView = findViewById(R.id.origian_tv);
        this.bwBackLayout = findViewById(R.id.bw_back_rl);
        this.bwPreviewView = findViewById(R.id.bw_preview_iv);
        this.bwTextView = findViewById(R.id.bw_tv);
        this.colorBackLayout = findViewById(R.id.color_back_rl);
        this.colorPreviewView = findViewById(R.id.color_preview_iv);
        this.colorTextView = findViewById(R.id.color_tv);
        this.grayBackLayout = findViewById(R.id.gray_back_rl);
        this.grayPreviewView = findViewById(R.id.gray_preview_iv);
        this.grayTextView = findViewById(R.id.gray_tv);
        this.filterLayout = findViewById(R.id.filter_rl);
        this.filterContainer = findViewById(R.id.showfilter_rl);
        this.filterContainer.init();
        this.bw2BackLayout = findViewById(R.id.bw2_back_rl);
        this.bw2PreviewView = findViewById(R.id.bw2_preview_iv);
        this.bw2TextView = findViewById(R.id.bw2_tv);
        this.color2BackLayout = findViewById(R.id.color2_back_rl);
        this.color2PreviewView = findViewById(R.id.color2_preview_iv);
        this.color2TextView = findViewById(R.id.color2_tv);
        this.blurSeekBar = findViewById(R.id.seekbar);
        this.imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        this.app = MyApplication.getApplication(this);
        // The bitmap comes through the application object; without it there is nothing to filter,
        // so the activity finishes.
        this.sourceBitmap = this.app.getBitmap();
        if (this.sourceBitmap == null) {
            finish();
        }
        this.edgeData = this.app.getEdgedata();
        this.rotation = this.app.getDegree();
        this.filterIconView = findViewById(R.id.filter_iv);
        // The view size is unknown until layout, so a one-shot pre-draw listener records it and,
        // if the crop has already finished, starts the first full-size preview; onCropped covers
        // the case where the crop arrives after measurement.
        this.imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Only the first pass that still sees a zero height records the size.
                if (FilterImageActivity.this.viewHeight == 0) {
                    FilterImageActivity.this.viewHeight = FilterImageActivity.this.imageView.getMeasuredHeight();
                    FilterImageActivity.this.viewWidth = FilterImageActivity.this.imageView.getMeasuredWidth();
                    if (FilterImageActivity.this.croppedBitmap != null && FilterImageActivity.this.filterType != 1) {
                        FilterImageActivity.this.filterProcessor.processPreview(FilterImageActivity.this.croppedBitmap, FilterImageActivity.this.viewWidth, FilterImageActivity.this.viewHeight, BlurSize.BLURSIZE_BASE, FilterImageActivity.this.filterType, FilterImageActivity.this.blurMode);
                    }
                }
                // Removing itself makes the listener run once, and returning false cancels this
                // single draw pass.
                FilterImageActivity.this.imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
        // Any touch on the image collapses an open filter strip; returning false lets the zoom
        // view still handle the gesture.
        this.imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (FilterImageActivity.this.filterContainer != null && FilterImageActivity.this.filterContainer.isShown()) {
                    FilterImageActivity.this.filterVisible = false;
                    FilterImageActivity.this.updateFilterVisibility();
                }
                return false;
            }
        });
    }

    @Override
    public void initData() {
        // All of these views route to onClick below.
        this.titleCancelView.setOnClickListener(this);
        this.rotateLayout.setOnClickListener(this);
        this.saveLayout.setOnClickListener(this);
        this.originalBackLayout.setOnClickListener(this);
        this.bwBackLayout.setOnClickListener(this);
        this.colorBackLayout.setOnClickListener(this);
        this.grayBackLayout.setOnClickListener(this);
        this.bw2BackLayout.setOnClickListener(this);
        this.color2BackLayout.setOnClickListener(this);
        this.filterLayout.setOnClickListener(this);
        // Hides the clear-title button while the title is empty and shows it otherwise.
        this.titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    FilterImageActivity.this.titleCancelView.setVisibility(View.INVISIBLE);
                } else {
                    FilterImageActivity.this.titleCancelView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Maps progress to a blur size, a level and a mode, then reruns the current filter only if
        // the part that filter uses has changed.
        this.blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved first so that the later comparison can tell whether this progress step
                // moved to another level.
                FilterImageActivity.this.previousLevel = FilterImageActivity.this.blurLevel;
                // Progress 0 to 9 gives level 0, and each further band of ten raises the level: 45
                // gives BLURSIZE_2 at level 4, 85 gives BLURSIZE_1L at level 8, and 90 or more
                // gives level 9.
                if (progress < 0 || progress >= 10) {
                    if (progress < 20) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_1M;
                        FilterImageActivity.this.blurLevel = 1;
                    } else if (progress < 30) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_BASE;
                        FilterImageActivity.this.blurLevel = 2;
                    } else if (progress < 40) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_1;
                        FilterImageActivity.this.blurLevel = 3;
                    } else if (progress < 50) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_2;
                        FilterImageActivity.this.blurLevel = 4;
                    } else if (progress < 60) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_2;
                        FilterImageActivity.this.blurLevel = 5;
                    } else if (progress < 70) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_2ML;
                        FilterImageActivity.this.blurLevel = 6;
                    } else if (progress < 80) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_1ML;
                        FilterImageActivity.this.blurLevel = 7;
                    } else if (progress < 50) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_BASEL;
                        FilterImageActivity.this.blurLevel = 7;
                    } else if (progress < 90) {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_1L;
                        FilterImageActivity.this.blurLevel = 8;
                    } else {
                        FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_2L;
                        FilterImageActivity.this.blurLevel = 9;
                    }
                } else {
                    FilterImageActivity.this.blurSize = BlurSize.BLURSIZE_2M;
                    FilterImageActivity.this.blurLevel = 0;
                }
                FilterImageActivity.this.previousMode = FilterImageActivity.this.blurMode;
                // Progress below 50 selects mode 1 and 50 or more selects mode 2, so moving from
                // 49 to 50 flips the mode.
                if (progress < 0 || progress >= 50) {
                    FilterImageActivity.this.blurMode = 2;
                } else {
                    FilterImageActivity.this.blurMode = 1;
                }
                // Types 2 and 4 depend on the level, so only a level change reruns them; dragging
                // within one band of ten starts no work.
                if (FilterImageActivity.this.filterType == 2 || FilterImageActivity.this.filterType == 4) {
                    if (FilterImageActivity.this.previousLevel != FilterImageActivity.this.blurLevel) {
                        FilterImageActivity.this.previousLevel = FilterImageActivity.this.blurLevel;
                        FilterImageActivity.this.filterProcessor.processFilter(FilterImageActivity.this.croppedBitmap, FilterImageActivity.this.viewWidth, FilterImageActivity.this.viewHeight, FilterImageActivity.this.blurSize, FilterImageActivity.this.filterType, FilterImageActivity.this.blurMode);
                    }
                } else if ((FilterImageActivity.this.filterType == 3 || FilterImageActivity.this.filterType == 5) && FilterImageActivity.this.previousMode != FilterImageActivity.this.blurMode) {
                    FilterImageActivity.this.previousMode = FilterImageActivity.this.blurMode;
                    FilterImageActivity.this.filterProcessor.processFilter(FilterImageActivity.this.croppedBitmap, FilterImageActivity.this.viewWidth, FilterImageActivity.this.viewHeight, FilterImageActivity.this.blurSize, FilterImageActivity.this.filterType, FilterImageActivity.this.blurMode);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void initListeners() {
        ImageUtils.hideKeyboard(this.titleEditText);
        this.settings = AppPrefs.getInstance(this);
        // A nonzero default filter preference wins; a zero default falls back to the last filter
        // used.
        if (this.settings.getDefaultProgress() == 0) {
            this.filterType = this.settings.getLastProgress();
        } else {
            this.filterType = this.settings.getDefaultProgress();
        }
        // The strip visibility preference defaults to shown.
        if (this.settings.prefs.getBoolean("showdefaultfilter", true)) {
            this.filterVisible = true;
        } else {
            this.filterVisible = false;
        }
        // Highlights the starting filter's thumbnail before any image exists.
        updateFilterSelection();
        this.reCrop = getIntent().getBooleanExtra("recrop", false);
        this.itemName = getIntent().getStringExtra("itemname");
        // Both processors are created before the crop task starts, and onCropped does nothing
        // without filterProcessor.
        this.imageProcessor = new CropProcessor(this, this);
        this.filterProcessor = new FilterProcessor(this, this);
        // No target document means a new one will be created, so the title box is shown with a
        // suggested free name.
        if (this.app.getDocumentpath() == null || this.app.getDocumentpath().equals("")) {
            this.titleLayout.setVisibility(View.VISIBLE);
            String folderName = this.app.getFoldername();
            Context context = this.filterProcessor.filterContext.context;
            FirebaseAnalytics.getInstance(context);
            // The default name is "Doc " plus the formatted current time, placed under
            // Folders/<folder> when a folder is selected and under Documents otherwise.
            String docName = "Doc " + ImageUtils.formatDate(System.currentTimeMillis());
            String rootPath = context.getExternalFilesDir("").toString();
            String docPath;
            if (folderName != null && !folderName.equals("")) {
                docPath = rootPath + "/CamScan/Folders/" + folderName + "/" + docName;
            } else {
                docPath = rootPath + "/CamScan/Documents/" + docName;
            }
            // append "(n)" until the document name is not taken
            File file = new File(docPath);
            // Counting starts at 1 and the suffix is appended to the base path, not to the
            // previous try: if "Doc A" and "Doc A(1)" exist, the result is "Doc A(2)".
            int index = 1;
            while (file.exists() && index < Integer.MAX_VALUE) {
                file = new File(docPath + "(" + index + ")");
                index++;
            }
            // Only the last path part, the document name, goes into the title box.
            this.titleEditText.setText(file.getName());
            this.titleEditText.setSelectAllOnFocus(true);
            this.titleEditText.setSelection(this.titleEditText.getText().length());
            // Kept so a rename can be detected at save time.
            this.originalName = this.titleEditText.getText().toString();
        } else {
            // Pages added to an existing document need no title.
            this.titleLayout.setVisibility(View.GONE);
        }
        // A new ScanProcessor reuses the context and crop listener of imageProcessor's own,
        // receives the source image and corners, and runs the "getcropimage" task.
        ScanProcessor scanProcessor = this.imageProcessor.scanProcessor;
        ScanProcessor task = new ScanProcessor(scanProcessor.context);
        task.sourceBitmap = this.sourceBitmap;
        task.cropCorners = this.edgeData;
        task.cropListener = scanProcessor.cropListener;
        task.runTask("getcropimage");
        // Applies the visibility read from preferences above.
        updateFilterVisibility();
    }

    /**
     * Receives the cropped image, shows it or starts its filtered preview in the main view, then
     * builds the rotated thumbnails for filters 2 to 6.
     */
    @Override
    public void onCropped(final Bitmap bitmap) {
        this.croppedBitmap = bitmap;
        if (this.filterProcessor != null) {
            // The original filter needs no processing, so the crop goes straight to the display
            // path.
            if (this.filterType == 1) {
                onBitmapReady(bitmap);
            } else if (this.viewWidth != 0) {
                this.filterProcessor.processPreview(bitmap, this.viewWidth, this.viewHeight, this.blurSize, this.filterType, this.blurMode);
            }
            // Thumbnails target 120 by 168 dp, converted to pixels for the screen density.
            int previewWidth = ImageUtils.dpToPx(this, 120.0f);
            int previewHeight = ImageUtils.dpToPx(this, 168.0f);
            Bitmap scaledBase = bitmap != null ? ImageUtils.scaleBitmap(bitmap, previewWidth, previewHeight) : null;
            // Thumbnails are rotated here because they do not pass through onBitmapReady, which
            // rotates only the main image.
            if (!(this.rotation == 0 || scaledBase == null)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(this.rotation);
                scaledBase = Bitmap.createBitmap(scaledBase, 0, 0, scaledBase.getWidth(), scaledBase.getHeight(), matrix, true);
            }
            // One thumbnail per non-original filter; onProgress routes each result to its view by
            // these type numbers.
            int[] previewTypes = {2, 3, 4, 5, 6};
            if (scaledBase != null) {
                if (this.originalPreviewView != null) {
                    // The unfiltered thumbnail serves as the original preview.
                    this.originalPreviewView.setImageBitmap(scaledBase);
                }
                this.filterProcessor.generatePreviews(scaledBase, previewWidth, previewHeight, BlurSize.BLURSIZE_BASE, previewTypes);
            }
        }
    }

    /**
     * Handles the end of a save; with a null path nothing is updated and the activity just
     * finishes.
     */
    @Override
    public void onFilterSaved(String path, String rowId, int index, String name, int quality, int[] levels, boolean crop) {
        this.savedName = name;
        if (path != null) {
            // A re-crop edits a page in place, so a gallery reload event is posted and the cached
            // file list dropped.
            if (this.reCrop) {
                EventBus.getDefault().post("imagegallerydatachanged");
                this.app.setFiles(null);
            } else if (this.app.getDocumentpath() == null || this.app.getDocumentpath().equals("")) {
                Intent intent = new Intent(this, ListImagesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                bundle.putString("name", this.savedName);
                bundle.putBoolean("adnew", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                // A page added to an existing document only invalidates the cached file list.
                this.app.setFiles(null);
            }
            ImageUtils.notifyMainDataChanged();
            // The crop is no longer needed once saved; setting the field to null keeps onDestroy
            // from recycling it again.
            if (this.croppedBitmap != null) {
                this.croppedBitmap.recycle();
                this.croppedBitmap = null;
            }
        }
        finish();
    }

    /**
     * No reaction to a failed filter run; the current image stays on screen.
     */
    @Override
    public void onFilterFailed(String path, String rowId, int index) {
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
    }

    @Override
    public void onReset() {
    }

    /**
     * Writes displayBitmap as a JPEG page into a new or existing document folder, stores the
     * source image under the same prefix for new pages, then reports through the filter context's
     * listener.
     */
    public final void saveDocument(String folderName, String displayName) {
        Bundle bundle = new Bundle();
        bundle.putString("key", "addpage");
        this.analytics.logEvent("actions", bundle);
        String documentPath = this.app.getDocumentpath();
        Bitmap original = this.sourceBitmap;
        Bitmap filtered = this.displayBitmap;
        int pdfSize = this.settings.getDefaultPdfSize();
        FilterEnvironment filterContext = this.filterProcessor.filterContext;
        Context context = filterContext.context;
        FirebaseAnalytics.getInstance(context);
        FilterProcessor.FilterListener listener = filterContext.callback;
        String path = null;
        String name = null;
        try {
            int pageNumber;
            // An existing document gets the page number after its highest one; a new folder is
            // created from the typed name and starts at page 1.
            if (documentPath != null && !documentPath.equals("")) {
                File folder = new File(documentPath);
                path = folder.getPath();
                name = folder.getName();
                pageNumber = FileUtil.getMaxIndex(path) + 1;
            } else {
                File folder = FileUtil.createDocumentDir(context, displayName, folderName);
                path = folder.getPath();
                name = folder.getName();
                pageNumber = 1;
            }
            // when re-cropping, the existing page file is overwritten and renamed
            boolean replace = true;
            String oldPrefix = null;
            // itemName is split into its first 21 characters as the old prefix and the characters
            // between them and the last four as the page number; a 27-character name yields the
            // digits at positions 21 and 22.
            if (reCrop && itemName != null) {
                oldPrefix = itemName.substring(0, 21);
                pageNumber = Integer.parseInt(itemName.substring(21, itemName.length() - 4));
            } else {
                replace = false;
            }
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // The new prefix is a 17-digit millisecond timestamp followed by the page's prefix
            // code and the PDF size setting; the suffix code completes the file name.
            String prefix = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(timestamp) + ImageUtils.getPrefixCode(pageNumber) + pdfSize;
            String fileName = prefix + ImageUtils.getSuffixCode(pageNumber);
            String imagePath = path + "/" + fileName + ".jpg";
            File file;
            // Re-cropping writes into the old file and renames it afterwards, so the old file is
            // reused rather than a second one being left behind.
            if (replace) {
                file = new File(path + "/" + itemName);
            } else {
                file = new File(imagePath);
            }
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            try {
                // JPEG at quality 85; the finally block closes the stream even when compression
                // throws.
                filtered.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            // The page bitmap is released once it has been written.
            filtered.recycle();
            if (replace) {
                // The renamed file carries the new prefix, and the stored image pair with the old
                // prefix is renamed to match.
                file.renameTo(new File(imagePath));
                if (oldPrefix != null) {
                    FileUtil.renameImagePair(context, oldPrefix, prefix);
                }
            } else if (prefix != null) {
                // A new page also stores the unfiltered source under the same prefix.
                FileUtil.saveBitmap(context, original, prefix);
            }
            if (original != null) {
                original.recycle();
            }
        } catch (Exception e) {
            // the page was not saved: the user is told and stays on the screen
            Toast.makeText(this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only on success, since the catch block returns first; the result goes to the
        // listener held by the filter processor's context.
        if (listener != null) {
            listener.onFilterSaved(path, null, 0, name, 0, null, false);
        }
    }

    /**
     * Starts a filter run on the crop at the view size with the current mode, and records the type
     * as the last used filter for the next session.
     */
    public void applyFilter(BlurSize blurSize, int type) {
        this.filterProcessor.processFilter(this.croppedBitmap, this.viewWidth, this.viewHeight, blurSize, type, this.blurMode);
        this.settings.setLastProgress(type);
    }

    /**
     * Resets every thumbnail to a white background with dark text, then highlights the one for
     * filterType; any other value leaves none highlighted.
     */
    public final void updateFilterSelection() {
        this.bwBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.colorBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.grayBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.originalBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.bw2BackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.color2BackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.bwTextView.setTextColor(getResources().getColor(R.color.black1));
        this.bwTextView.setBackgroundColor(getResources().getColor(R.color.white));
        this.colorTextView.setTextColor(getResources().getColor(R.color.black1));
        this.colorTextView.setBackgroundColor(getResources().getColor(R.color.white));
        this.grayTextView.setTextColor(getResources().getColor(R.color.black1));
        this.grayTextView.setBackgroundColor(getResources().getColor(R.color.white));
        this.originalTextView.setTextColor(getResources().getColor(R.color.black1));
        this.originalTextView.setBackgroundColor(getResources().getColor(R.color.white));
        this.bw2TextView.setTextColor(getResources().getColor(R.color.black1));
        this.bw2TextView.setBackgroundColor(getResources().getColor(R.color.white));
        this.color2TextView.setTextColor(getResources().getColor(R.color.black1));
        this.color2TextView.setBackgroundColor(getResources().getColor(R.color.white));
        switch (this.filterType) {
            case 1:
                this.originalBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                this.originalTextView.setTextColor(getResources().getColor(R.color.white));
                this.originalTextView.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                return;
            case 2:
                this.bwBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                this.bwTextView.setTextColor(getResources().getColor(R.color.white));
                this.bwTextView.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                return;
            case 3:
                this.bw2BackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                this.bw2TextView.setTextColor(getResources().getColor(R.color.white));
                this.bw2TextView.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                return;
            case 4:
                this.colorBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                this.colorTextView.setTextColor(getResources().getColor(R.color.white));
                this.colorTextView.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                return;
            case 5:
                this.color2BackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                this.color2TextView.setTextColor(getResources().getColor(R.color.white));
                this.color2TextView.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                return;
            case 6:
                this.grayBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                this.grayTextView.setTextColor(getResources().getColor(R.color.white));
                this.grayTextView.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                return;
            default:
                return;
        }
    }

    /**
     * Shows or hides the filter strip and swaps the filter icon to match.
     */
    public final void updateFilterVisibility() {
        if (this.filterVisible) {
            this.filterContainer.setVisibility(View.VISIBLE);
            this.filterIconView.setImageResource(R.mipmap.filter_selected_iv);
            return;
        }
        this.filterContainer.setVisibility(View.GONE);
        this.filterIconView.setImageResource(R.mipmap.filter_iv);
    }

    /**
     * Applies the current rotation to an image meant for the main view and keeps the result as
     * displayBitmap for saving.
     */
    @Override
    public void onBitmapReady(Bitmap bitmap) {
        if (this.rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(this.rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        this.displayBitmap = bitmap;
        // Reusing the view's display matrix keeps the user's zoom and pan.
        this.imageView.setImageBitmap(bitmap, this.imageView.getDisplayMatrix(), -1.0f, -1.0f);
    }

    /**
     * Dispatch for all the views wired in initData.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each filter thumbnail sets filterType, starts a filter run with the current blur
            // size and refreshes the highlight.
            case R.id.color2_back_rl:
                this.filterType = 5;
                applyFilter(this.blurSize, 5);
                updateFilterSelection();
                return;
            case R.id.rorate_rl:
                // Rotation runs on a worker thread because copying a large bitmap is slow; nothing
                // happens before a first image is shown.
                if (this.displayBitmap != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Rotation steps by 90 and wraps, so 270 becomes 0; displayBitmap
                                // is turned by just 90 because it already carries the earlier
                                // rotation.
                                FilterImageActivity.this.rotation = (FilterImageActivity.this.rotation + 90) % 360;
                                Matrix matrix = new Matrix();
                                matrix.postRotate(90.0f);
                                FilterImageActivity.this.displayBitmap = Bitmap.createBitmap(FilterImageActivity.this.displayBitmap, 0, 0, FilterImageActivity.this.displayBitmap.getWidth(), FilterImageActivity.this.displayBitmap.getHeight(), matrix, true);
                                // Views may only be touched from the UI thread, so the new image
                                // and the rebuilt thumbnails are posted there.
                                FilterImageActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FilterImageActivity.this.imageView.setImageBitmap(FilterImageActivity.this.displayBitmap, FilterImageActivity.this.imageView.getDisplayMatrix(), -1.0f, -1.0f);
                                        int previewWidth = ImageUtils.dpToPx(FilterImageActivity.this, 120.0f);
                                        int previewHeight = ImageUtils.dpToPx(FilterImageActivity.this, 168.0f);
                                        // Thumbnails are rebuilt from the unrotated crop with the
                                        // full new rotation, as in onCropped.
                                        Bitmap scaledBase = FilterImageActivity.this.croppedBitmap != null ? ImageUtils.scaleBitmap(FilterImageActivity.this.croppedBitmap, previewWidth, previewHeight) : null;
                                        if (!(FilterImageActivity.this.rotation == 0 || scaledBase == null)) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(FilterImageActivity.this.rotation);
                                            scaledBase = Bitmap.createBitmap(scaledBase, 0, 0, scaledBase.getWidth(), scaledBase.getHeight(), matrix, true);
                                        }
                                        int[] previewTypes = {2, 3, 4, 5, 6};
                                        if (scaledBase != null) {
                                            if (FilterImageActivity.this.originalPreviewView != null) {
                                                FilterImageActivity.this.originalPreviewView.setImageBitmap(scaledBase);
                                            }
                                            FilterImageActivity.this.filterProcessor.generatePreviews(scaledBase, previewWidth, previewHeight, BlurSize.BLURSIZE_BASE, previewTypes);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    return;
                }
                return;
            case R.id.save_rl:
                // A visible title box means a new document, so the name must be non-empty and
                // unused in the selected folder before saving.
                if (this.titleLayout.isShown()) {
                    if (this.titleEditText.getText().toString().equals("")) {
                        Toast.makeText(this, getResources().getString(R.string.filenameisrequired), Toast.LENGTH_SHORT).show();
                        this.titleEditText.setFocusable(true);
                        return;
                    } else if (this.filterProcessor.nameExists(this.app.getFoldername(), this.titleEditText.getText().toString())) {
                        Toast.makeText(this, getResources().getString(R.string.filealreadyexists), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        this.settings.setShowDefaultFilter(this.filterVisible);
                        Bundle bundle = new Bundle();
                        // Logs whether the user changed the suggested name.
                        if (this.originalName == null || !this.originalName.equals(this.titleEditText.getText().toString())) {
                            bundle.putString("key", "changename");
                        } else {
                            bundle.putString("key", "changenamenot");
                        }
                        this.analytics.logEvent("actions", bundle);
                        saveDocument(this.app.getFoldername(), this.titleEditText.getText().toString());
                        return;
                    }
                }
                // Adding to an existing document skips the name checks.
                this.settings.setShowDefaultFilter(this.filterVisible);
                saveDocument(this.app.getFoldername(), this.titleEditText.getText().toString());
                return;
            case R.id.bw_back_rl:
                this.filterType = 2;
                applyFilter(this.blurSize, 2);
                updateFilterSelection();
                return;
            case R.id.color_back_rl:
                this.filterType = 4;
                applyFilter(this.blurSize, 4);
                updateFilterSelection();
                return;
            case R.id.gray_back_rl:
                this.filterType = 6;
                applyFilter(this.blurSize, 6);
                updateFilterSelection();
                return;
            case R.id.original_back_rl:
                this.filterType = 1;
                // Original shows the crop without a filter run and records type 1 directly,
                // because applyFilter is bypassed.
                onBitmapReady(this.croppedBitmap);
                updateFilterSelection();
                this.settings.setLastProgress(1);
                return;
            case R.id.bw2_back_rl:
                this.filterType = 3;
                applyFilter(this.blurSize, 3);
                updateFilterSelection();
                return;
            case R.id.title_cancel:
                // Clears the title and opens the keyboard for a new one.
                this.titleEditText.setText("");
                this.titleEditText.requestFocus();
                ImageUtils.showKeyboard(this.titleEditText);
                return;
            case R.id.filter_rl:
                // Toggles the filter strip.
                if (this.filterVisible) {
                    this.filterVisible = false;
                } else {
                    this.filterVisible = true;
                }
                updateFilterVisibility();
                return;
            default:
                return;
        }
    }

    /**
     * Releases the bitmaps this screen still holds once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.displayBitmap != null) {
            this.displayBitmap.recycle();
        }
        if (this.croppedBitmap != null) {
            this.croppedBitmap.recycle();
        }
    }

    /**
     * Thumbnail results may arrive off the UI thread, so they are posted there and routed to the
     * preview view of their filter type; any other type is ignored.
     */
    @Override
    public void onProgress(final Bitmap preview, final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 2:
                        if (FilterImageActivity.this.bwPreviewView != null) {
                            FilterImageActivity.this.bwPreviewView.setImageBitmap(preview);
                            return;
                        }
                        return;
                    case 3:
                        if (FilterImageActivity.this.bw2PreviewView != null) {
                            FilterImageActivity.this.bw2PreviewView.setImageBitmap(preview);
                            return;
                        }
                        return;
                    case 4:
                        if (FilterImageActivity.this.colorPreviewView != null) {
                            FilterImageActivity.this.colorPreviewView.setImageBitmap(preview);
                            return;
                        }
                        return;
                    case 5:
                        if (FilterImageActivity.this.color2PreviewView != null) {
                            FilterImageActivity.this.color2PreviewView.setImageBitmap(preview);
                            return;
                        }
                        return;
                    case 6:
                        if (FilterImageActivity.this.grayPreviewView != null) {
                            FilterImageActivity.this.grayPreviewView.setImageBitmap(preview);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        });
    }

    @Override
    public void onCropFinished(Bitmap source, Bitmap scaled, int[] corners, float scale, int position) {
    }
}
