/*
 * Shows a set of scanned page images in a ViewPager and lets the user filter, tune, rotate, crop,
 * retake, delete, name and save them before opening the document's page list. The pages live in an
 * ArrayList of ImageOptions. That list is taken from the application object, or it is first built
 * from images shared into the app: those are copied into the CamScan/PIC folder and handed to
 * FilterImagesService. Work runs on a fixed thread pool or on single threads, and results come
 * back through updatePagePath, the filter preview callbacks and local broadcasts caught by
 * resultReceiver. The processing flag is set when work is queued and cleared as results report
 * back; while it is set, most buttons are blocked. Filter types are the numbers 1 to 6, shared by
 * the six filter tiles, the highlight code and the preview stages.
 */
package com.jaldetor.camscan.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zalmerex.scanflow.ScanConfiguration;
import com.zalmerex.scanflow.ScanFlow;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.FilterImagesService;
import com.jaldetor.view.MyShadowContainerBlack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.pdf2.FilterProcessor;
import app.pdf2.ImageEditor;
import app.model.ImageOptions;
import scan.process.FilterContext;
import scan.process.FilterEnvironment;
import scan.process.PerspectiveCropTask;
import scan.process.ScanProcessor;
import app.adapter.LocalImagePagerAdapter;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.filemenu.FileUtil;
import app.listener.ImageAddRunnable;
import app.listener.ImageInsertRunnable;
import app.listener.RotateImageRunnable;
import app.listener.RotateRunnable;
import app.util.ImageUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouchListener;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the listener for filter preview bitmaps, for finished page processing and for touches on
 * the zoomable page views. It is also passed to setOnClickListener for the bottom buttons and
 * filter tiles, so all their taps arrive in onClick.
 */
public class MultiImagesActivity extends HomeKeyActivity implements FilterProcessor.FilterListener, ImageEditor.ActivityCallback, ImageViewTouchListener{

    public ViewPager viewPager;
    public LocalImagePagerAdapter pagerAdapter;
    public TextView pagesNumText;
    public ImageView filterIcon,titleCancel,originalPreviewImage,bwPreviewImage,colorPreviewImage,grayPreviewImage,bw2PreviewImage,color2PreviewImage;
    public TextView originalText,bwText,colorText,grayText,bw2Text,color2Text;
    /**
     * One entry per pager page, in pager order. An index here is also the index passed to
     * processing tasks and to updatePagePath, which is why removing entries is followed by a new
     * adapter.
     */
    public ArrayList<ImageOptions> pages = new ArrayList<>();
    public RelativeLayout originalBackLayout,bwBackLayout,colorBackLayout,grayBackLayout,bw2BackLayout,color2BackLayout,titleLayout;

    /**
     * Index of the page shown in the pager. onPageSelected keeps it current, and it steps back
     * after deletes; most buttons act on pages.get(currentPosition).
     */
    public int currentPosition;
    public SeekBar seekBar;
    public MyShadowContainerBlack filterShadowContainer;
    /**
     * Slider bucket from 0 to 9, one per ten steps of progress. The previous value is kept so that
     * moving within one bucket starts no work.
     */
    public int previousBlurLevel;
    public int blurLevel;
    /**
     * Mode chosen by the slider: 1 below progress 50, 2 from 50 up. It is written to a page's mode
     * field and compared with it in applyFilterToAll.
     */
    public int previousFilterType = 1;
    public int filterType = 2;
    /**
     * Blur size picked by the slider. It is copied onto pages when a filter is applied and
     * compared with theirs in applyFilterToAll.
     */
    public BlurSize blurSize = BlurSize.BLURSIZE_BASE;
    public LinearLayout saveLayout,retakeLayout,rotateLayout,filterLayout,cropLayout,deleteLayout;
    /**
     * Fallback for the defaultfilter extra. A filter value of 0 makes highlightFilter take the
     * stored default instead.
     */
    public static final int noneValue = 0;
    public int defaultFilter;
    /**
     * True while page work is queued or running. While it is set, save, retake, rotate, crop,
     * delete, filter taps, the apply-all switch and back are refused with a toast.
     */
    public boolean processing = false;
    public ProgressBar progressBar;
    public AppRequestManager requestManager;
    /**
     * Guards the rotate button, so a second tap does not start another rotation thread while one
     * is already running.
     */
    public boolean rotating = false;
    /**
     * Pool sized from the maxThread setting. Tasks beyond that many threads wait in its queue.
     */
    public ExecutorService executor;
    public EditText titleEdit;
    public FirebaseAnalytics analytics;
    /**
     * Whether the filter strip is shown. It is restored from the showdefaultfilter preference and
     * saved back when the user saves.
     */
    public  boolean filterPanelVisible = true;
    public Toolbar toolbar;
    public String documentName;
    public String documentPath;
    /**
     * Screen width and usable preview height in pixels. Both are passed as the target size when a
     * retaken page is processed.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Set when the crop result queues tasks. updatePagePath then keeps processing true until every
     * page reports visible again.
     */
    public boolean pendingTasks;
    public ImageEditor filterPresenter;
    public MyApplication app;
    public Switch applyAllSwitch;
    public AppPrefs settings;
    /**
     * When true, tapping a filter applies it to every page instead of only the current one. It is
     * mirrored in the applyall preference.
     */
    public boolean applyAll = false;
    public Dialog rotateDialog;
    /**
     * True for a freshly added or shared set of pages. Only then is the title row shown and a name
     * required on save.
     */
    public boolean isNewAdd;
    public FilterProcessor imageProcessor;
    public LocalBroadcastManager broadcastManager;
    public Dialog progressDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the discard confirmation. Returning true consumes the key, so the
        // activity is not finished directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmDiscard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_multiimage;
    }

    @Override
    public void initViews() {
        // Analytics instance used for the addpages, changename, changenamenot and multicrop action
        // events.
        analytics = FirebaseAnalytics.getInstance(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });
        // Application object holding the shared page list, document name, path, folder and the
        // dealall flag read throughout this screen.
        app =  MyApplication.getApplication(this);

        // All three actions are delivered to resultReceiver. The same receiver instance is
        // unregistered in onDestroy.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("filterimageok");
        actionFilter.addAction("startexecute");
        actionFilter.addAction("createdocument");
        broadcastManager.registerReceiver(resultReceiver, actionFilter);

        settings = AppPrefs.getInstance(this);

        filterIcon = findViewById(R.id.filter_iv);
        applyAllSwitch = findViewById(R.id.applytoall);
        titleEdit = findViewById(R.id.title_et);
        titleLayout = findViewById(R.id.title_rl);
        titleCancel = findViewById(R.id.title_cancel);
        requestManager = ImageUtils.getRequestManager(this);
        viewPager = findViewById(R.id.viewpager);
        pagesNumText = findViewById(R.id.pages_num_tv);
        saveLayout = findViewById(R.id.save_rl);
        retakeLayout = findViewById(R.id.retake_rl);
        rotateLayout = findViewById(R.id.rorate_rl);
        filterLayout = findViewById(R.id.filter_rl);
        cropLayout = findViewById(R.id.crop_rl);
        deleteLayout = findViewById(R.id.delete_rl);
        filterShadowContainer = findViewById(R.id.showfilter_rl);
        filterShadowContainer.init();
        progressBar = findViewById(R.id.progress_bar);

        originalBackLayout = findViewById(R.id.original_back_rl);
        originalPreviewImage = findViewById(R.id.original_preview_iv);
        originalText = findViewById(R.id.origian_tv);
        bwBackLayout = findViewById(R.id.bw_back_rl);
        bwPreviewImage = findViewById(R.id.bw_preview_iv);
        bwText = findViewById(R.id.bw_tv);
        colorBackLayout = findViewById(R.id.color_back_rl);
        colorPreviewImage = findViewById(R.id.color_preview_iv);
        colorText = findViewById(R.id.color_tv);
        grayBackLayout = findViewById(R.id.gray_back_rl);
        grayPreviewImage = findViewById(R.id.gray_preview_iv);
        grayText = findViewById(R.id.gray_tv);
        filterLayout = findViewById(R.id.filter_rl);
        bw2BackLayout = findViewById(R.id.bw2_back_rl);
        bw2PreviewImage = findViewById(R.id.bw2_preview_iv);
        bw2Text = findViewById(R.id.bw2_tv);
        color2BackLayout = findViewById(R.id.color2_back_rl);
        color2PreviewImage = findViewById(R.id.color2_preview_iv);
        color2Text = findViewById(R.id.color2_tv);

        seekBar = findViewById(R.id.seekbar);

        // Created before any handler can queue work. Tasks from the slider, apply-all and the crop
        // and retake results all share this pool.
        executor = Executors.newFixedThreadPool(settings.getMaxThread());
    }

    @Override
    public void initData() {
        titleCancel.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        retakeLayout.setOnClickListener(this);
        rotateLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        cropLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        originalBackLayout.setOnClickListener(this);
        bwBackLayout.setOnClickListener(this);
        colorBackLayout.setOnClickListener(this);
        grayBackLayout.setOnClickListener(this);
        bw2BackLayout.setOnClickListener(this);
        color2BackLayout.setOnClickListener(this);

        // Flips applyAll and keeps the switch's checked state in step with it. Turning it on while
        // processing is refused and reverted; otherwise the current page's filter is at once
        // pushed to every page. The preference stores the final state, so a refused attempt is
        // saved as off.
        applyAllSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!applyAll){
                    applyAll = true;
                    applyAllSwitch.setChecked(true);
                }else{
                    applyAll = false;
                    applyAllSwitch.setChecked(false);
                }

                if(applyAll){
                    if(processing){
                        ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
                        applyAll = false;
                        applyAllSwitch.setChecked(false);
                    }else
                        applyFilterToAll(pages.get(currentPosition).filterType);
                }
                settings.prefs.edit().putBoolean("applyall",applyAll).apply();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the page shown now. The slider only requeues this page, even when applyAll
                // is on.
                final ImageOptions page = pages.get(currentPosition);
                int currentfilterParams = page.filterType;
                previousBlurLevel = blurLevel;
                // Maps progress onto blur buckets in steps of ten. For example, progress 37 gives
                // BLURSIZE_1 and level 3; progress 85 passes the earlier tests and lands on
                // BLURSIZE_1L with level 8; progress 95 gives BLURSIZE_2L and level 9.
                if(progress>=0 && progress <10){
                    blurSize = BlurSize.BLURSIZE_2M;
                    blurLevel = 0;
                }else if(progress < 20){
                    blurSize = BlurSize.BLURSIZE_1M;
                    blurLevel = 1;
                }else if(progress < 30){
                    blurSize = BlurSize.BLURSIZE_BASE;
                    blurLevel = 2;
                }else if(progress < 40){
                    blurSize = BlurSize.BLURSIZE_1;
                    blurLevel = 3;
                }else if(progress < 50){
                    blurSize = BlurSize.BLURSIZE_2;
                    blurLevel = 4;
                }else if(progress < 60){
                    blurSize = BlurSize.BLURSIZE_2;
                    blurLevel = 5;
                }else if(progress < 70){
                    blurSize = BlurSize.BLURSIZE_2ML;
                    blurLevel = 6;
                }else if(progress < 80){
                    blurSize = BlurSize.BLURSIZE_1ML;
                    blurLevel = 7;
                }else if(progress < 50){
                    blurSize = BlurSize.BLURSIZE_BASEL;
                    blurLevel = 7;
                }else if(progress < 90){
                    blurSize = BlurSize.BLURSIZE_1L;
                    blurLevel = 8;
                }else {
                    blurSize = BlurSize.BLURSIZE_2L;
                    blurLevel = 9;
                }
                // The mode flips at 50: progress 49 gives 1 and progress 50 gives 2. The previous
                // value is kept so the flip can be detected.
                previousFilterType = filterType;
                if(progress >= 0 && progress < 50)
                    filterType = 1;
                else
                    filterType = 2;

                // Only some filter types react to the slider. Types 2 and 4 rerun when the blur
                // bucket changes, types 3 and 5 rerun when the mode flips at 50, and types 1 and 6
                // ignore the slider. For example, a type 3 page moved from 45 to 55 gets mode 2
                // and is requeued; a type 2 page moved from 12 to 18 stays in bucket 1, so nothing
                // runs.
                boolean runtask = false;
                if(currentfilterParams == 2 || currentfilterParams == 4){
                    if(previousBlurLevel != blurLevel){
                        runtask = true;
                        previousBlurLevel = blurLevel;
                        page.blurSize = blurSize;
                    }
                }else if(currentfilterParams == 3 || currentfilterParams == 5){
                    if(previousFilterType != filterType){
                        runtask = true;
                        previousFilterType = filterType;
                        page.mode = filterType;
                    }
                }

                if(runtask){
                    // Processing runs on the shared pool for the page shown when the slider
                    // moved, even if another page is shown by the time it runs.
                    final int index = currentPosition;
                    Runnable processImage  = new Runnable() {
                        @Override
                        public void run() {
                            // The page fields are read when the task runs, so edits made to the
                            // same ImageOptions before it starts are picked up.
                            filterPresenter.processPage(page.tag,
                                    page.filePath,
                                    page.previewWidth,
                                    page.levels,
                                    page.ready,
                                    page.filterType,
                                    page.blurSize,
                                    page.mode,
                                    page.maxHeight,
                                    page.orientation,
                                    index);
                        }
                    };
                    executor.execute(processImage);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Start and stop of a drag are only logged. Work is triggered from
                // onProgressChanged as the buckets change.
                Log.v("mtest","aaaaaaa start" + seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("mtest","aaaaaaa stop" + seekBar.getProgress());
            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is hidden whenever the title is empty.
                if(s.toString().equals(""))
                    titleCancel.setVisibility(View.INVISIBLE);
                else
                    titleCancel.setVisibility(View.VISIBLE);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Updates currentPosition first, so that the counter, the previews and the
                // highlighted tile are refreshed for the newly selected page.
                currentPosition = position;
                updateCurrentPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initListeners() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //预览区域可用高度
        viewWidth = metrics.widthPixels;
        // Example: on a 2000 px tall screen at density 3 with a 72 px status bar, 2000 − 336 − 60
        // − 72 leaves 1532 px for the preview.
        viewHeight = metrics.heightPixels- ImageUtils.dpToPx(MultiImagesActivity.this,56) * 2 - ImageUtils.dpToPx(MultiImagesActivity.this,10) * 2 - ImageUtils.getStatusBarHeight(MultiImagesActivity.this);

        // The filter strip defaults to shown when the preference was never written.
        boolean defaultfilter = settings.prefs.getBoolean("showdefaultfilter",true);
        if(defaultfilter)
            filterPanelVisible = true;
        else
            filterPanelVisible = false;

        // The apply-to-all choice persists between sessions. setChecked does not fire the switch's
        // click listener, so no filter is pushed at startup.
        boolean defaultapplyall = settings.prefs.getBoolean("applyall",false);
        if(defaultapplyall){
            applyAllSwitch.setChecked(true);
            applyAll = true;
        }else{
            applyAllSwitch.setChecked(false);
            applyAll = false;
        }

        // Both processors take this activity as their listener. They are created before the page
        // list is shown because updateCurrentPage reaches loadPreview, which uses imageProcessor.
        filterPresenter = new ImageEditor(this,this);
        ImageUtils.showKeyboard(titleEdit);

        imageProcessor = new FilterProcessor(this, this);

        Intent intent = getIntent();
        if(intent!=null){
            // isnewadd and defaultfilter come from the starting intent. A start with shared images
            // forces isNewAdd to true further down.
            isNewAdd = getIntent().getBooleanExtra("isnewadd",false);
            defaultFilter = getIntent().getIntExtra("defaultfilter",noneValue);

            String action = intent.getAction();
            String type = intent.getType();
            // Images shared from another app: the previous document state in the application
            // object is cleared. The CamScan/PIC folder under the app's external files directory
            // is emptied, or created, before copying.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                app.setFiles(null);
                app.setFoldername(null);
                app.setDocumentpath(null);

                String scanDirPath = getExternalFilesDir("").toString();
                File scanDir = new File(scanDirPath + "/CamScan/PIC/");
                if(scanDir.exists()){
                    File[] children = scanDir.listFiles();
                    if(children!=null){
                        for(int i=0; i<children.length; i++){
                            File child = children[i];
                            FileUtil.deletePath(MultiImagesActivity.this,child.getPath());
                        }
                    }
                }else
                    scanDir.mkdirs();

                // Each stream is copied into PIC with a 1 MiB buffer. The file name is the
                // 14-digit second timestamp followed by the image index, so images copied within
                // one second differ by their index.
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    ArrayList<ImageOptions> optionsArrayList = new ArrayList<>();
                    for(int i=0; i<imageUris.size(); i++){
                        if(imageUris.get(i) != null){
                            InputStream in = null;
                            OutputStream out = null;
                            File file = null;
                            try {
                                in = getContentResolver().openInputStream(imageUris.get(i));
                                java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
                                String documentTimestamp = format.format(ts);
                                file = new File(scanDirPath+ "/CamScan/PIC/" + documentTimestamp + i + ".jpg");

                                out = new FileOutputStream(file);
                                byte[] buffer = new byte[1024*1024];
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                                out.flush();
                                out.close();
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // A page is added once the target File was created, even if the copy
                            // stopped partway. When opening the stream throws, file is still null
                            // and that image is skipped.
                            if(file!=null){
                                String mimetype = file.getPath();
                                ImageOptions page = new ImageOptions();
                                // tag holds the path of the source image that previews and
                                // processing read. displayName is the index as text; it serves as
                                // the pager view tag and is matched against the rowId in service
                                // broadcasts.
                                page.tag = mimetype;
                                page.displayName = i+"";
                                optionsArrayList.add(page);
                            }
                        }
                    }

                    // The set is marked as not yet processed and handed to FilterImagesService.
                    // processing stays true until a filterimageok broadcast arrives with dealall
                    // set.
                    processing = true;
                    app.setDealall(false);
                    app.setFiles(optionsArrayList);
                    isNewAdd = true;
                    startService(new Intent(MultiImagesActivity.this,FilterImagesService.class));
                }
            }
        }

        if(!isNewAdd){
            titleLayout.setVisibility(View.GONE);
        }else {
            titleLayout.setVisibility(View.VISIBLE);
            // When the application object already has a document name, it prefills the title, with
            // all the text selected on focus and the cursor at its end.
            if(app.getDocumentname()!=null){
                documentName = app.getDocumentname();
                titleEdit.setText(documentName);
                titleEdit.setSelectAllOnFocus(true);
                titleEdit.setSelection(titleEdit.getText().length());
            }

            if(app.getDocumentpath()!=null){
                documentPath = app.getDocumentpath();
            }
        }

        // The shared list replaces the empty default. With neither source, pages stays empty and
        // the activity finishes below.
        if(app.getFiles()!=null){
            pages = app.getFiles();
        }

        // If every page was already processed, placeholder entries are dropped now. The index
        // steps back after each removal so the entry shifted into that slot is also checked; for
        // example, placeholders at 1 and 2 of 4 both go, leaving 2 pages. Otherwise processing
        // stays true until the service reports dealall.
        if(app.isDealall()){
            for(int i = 0; i < pages.size(); i++){
                if(pages.get(i).isPlaceholder){
                    pages.remove(i);
                    i = i - 1;
                }
            }
        }else
            processing = true;

        // updateCurrentPage reads pages.get(currentPosition), so an empty list closes the screen
        // instead of building an adapter.
        if (pages != null && pages.size() != 0) {
            pagerAdapter = new LocalImagePagerAdapter(this, pages, requestManager);
            pagerAdapter.touchListener = this;
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPosition);
            updateCurrentPage();
            updateFilterPanel();
        }else
            finish();
    }

    /**
     * Opens the page list screen for the given folder path and name, flagged adnew, and finishes
     * this screen so back does not return here.
     */
    private void openListImages(String path,String documentname){
        Bundle params = new Bundle();
        params.putString("key","addpages");
        analytics.logEvent("actions", params);
        ImageUtils.notifyMainDataChanged();
        Intent intent = new Intent(MultiImagesActivity.this,ListImagesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("path",path);
        extras.putString("name", documentname);
        extras.putBoolean("adnew",true);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    private void confirmDiscard() {

        // While work is running the discard is refused with a toast. The log lines list each
        // page's visible flag.
        if(processing){
            Log.v("mtest","aaalock " +app.isDealall());
            for(int i=0;i<pages.size();i++)
                Log.v("mtest","aaalock " + pages.get(i).visible);
            ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
        }else{
            // Confirming through the neutral ok button deletes the whole document folder when its
            // path is known, otherwise each page file; cancel does nothing. A filtercancel string
            // is then posted on the default EventBus before finishing.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_discard))
                    .setMessage(getResources().getString(R.string.dialog_discardall))
                    .setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                    .setNeutralButton(getResources()
                            .getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if(documentPath!=null){
                                FileUtil.deleteFile(MultiImagesActivity.this,new File(documentPath));
                            }else{
                                for (int i = 0; i < pages.size(); i++) {
                                    File file = new File(pages.get(i).filePath);
                                    FileUtil.deleteFile(MultiImagesActivity.this,file);
                                }
                            }
                            EventBus.getDefault().post("filtercancel");
                            finish();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    private void applyFilterToAll(int params){

        // Queues only the pages whose filter type, mode or blur size differs from the chosen ones.
        // For example, with three pages of which two already match, only the third is marked not
        // visible, updated and queued, and its index is passed so updatePagePath can find it. If
        // none differ, no dialog appears and processing is left as it was.
        boolean isapplyall = false;
        for(int i = 0; i < pages.size(); i++){
            final ImageOptions page = pages.get(i);
            int currentfilterParams = page.filterType;
            if(params != currentfilterParams || filterType != page.mode || blurSize != page.blurSize){
                isapplyall =true;
                // set before the page is queued; updatePagePath clears it when the last page
                // reports back
                processing = true;
                page.visible = false;
                page.filterType = params;
                page.mode = filterType;
                page.blurSize = blurSize;

                final int index = i;
                Runnable processImage  = new Runnable() {
                    @Override
                    public void run() {
                        filterPresenter.processPage(page.tag,
                                page.filePath,
                                page.previewWidth,
                                page.levels,
                                page.ready,
                                page.filterType,
                                page.blurSize,
                                page.mode,
                                page.maxHeight,
                                page.orientation,
                                index);
                    }
                };
                executor.execute(processImage);
            }
        }

        if(isapplyall){
            // The waiting dialog is dismissed by updatePagePath once the last page turns visible.
            progressDialog = FileDialogs.createLoadingDialog(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
            progressDialog.show();
            // pages done before the dialog existed could not close it
            synchronized (this) {
                // Uses the same monitor as updatePagePath, so this check and the one there do not
                // interleave.
                boolean finish = true;
                for (int i = 0; i < pages.size(); i++) {
                    if (!pages.get(i).visible) {
                        finish = false;
                    }
                }
                if (finish) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    private void loadPreview(final ImageOptions option){
        // Tiles are 120 by 168 dp. Glide scales the source image at page.tag into that box with
        // fitCenter.
        final int previewWidth = ImageUtils.dpToPx(MultiImagesActivity.this, 120);
        final int previewHeight = ImageUtils.dpToPx(MultiImagesActivity.this, 168);

        Glide.get(this).getRequestManagerRetriever().get(this).asBitmap().load(option.tag).fitCenter()
                .into(new SimpleTarget<Bitmap>(previewWidth,previewHeight) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                        Bitmap srcbitmap = resource;
                        // With crop corners, the perspective crop runs on a new thread using the
                        // page's preview width and rotation. Its result goes to the filter
                        // context's callback.
                        int[] corners = option.levels;
                        if(corners!=null){
                            //按裁剪角点在后台线程生成预览
                            FilterEnvironment previewModel = imageProcessor.filterContext;
                            ScanProcessor worker = new ScanProcessor(previewModel.context);
                            new Thread(new PerspectiveCropTask(worker, corners, srcbitmap, option.previewWidth, option.orientation, previewModel.callback)).start();
                        }else{
                            // Without corners, the page's rotation is applied with a Matrix before
                            // the bitmap becomes the original tile; for example, 90 turns a
                            // portrait bitmap into a landscape one.
                            if(option.orientation!=0){
                                Matrix m = new Matrix();
                                m.postRotate(option.orientation);
                                srcbitmap = Bitmap.createBitmap(srcbitmap,0, 0, srcbitmap.getWidth(), srcbitmap.getHeight(), m, true);
                            }
                            // Levels 2 to 6 request one preview per filtered tile. They match the
                            // stages that onProgress sorts into those tiles.
                            int[] levels  = new int[]{2,3,4,5,6};
                            if(srcbitmap!=null){
                                if(originalPreviewImage!=null)
                                    originalPreviewImage.setImageBitmap(srcbitmap);
                                imageProcessor.generatePreviews(srcbitmap,previewWidth,previewHeight,BlurSize.BLURSIZE_BASE,levels);
                            }
                        }
                    }
                });
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {

    }

    @Override
    public void onProgress(final Bitmap bitmap, final int stage) {
        // Stage 1 carries a base bitmap: it is shown in the original tile, and the five filtered
        // previews are generated from it. Every later stage carries one filtered preview.
        if(stage == 1){
            final int previewWidth = ImageUtils.dpToPx(MultiImagesActivity.this, 120);
            final int previewHeight = ImageUtils.dpToPx(MultiImagesActivity.this, 168);
            int[] levels  = new int[]{2,3,4,5,6};
            if(bitmap!=null){
                imageProcessor.generatePreviews(bitmap,previewWidth,previewHeight,BlurSize.BLURSIZE_BASE,levels);
                // Views are touched only through runOnUiThread, since these callbacks may arrive
                // from worker threads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(originalPreviewImage!=null)
                            originalPreviewImage.setImageBitmap(bitmap);
                    }
                });
            }
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stage numbers follow the filter type numbers that the tiles pass to
                    // applyFilter: 2 bw, 3 bw2, 4 color, 5 color2, 6 gray.
                    switch (stage){
                        case 2:
                            if(bwPreviewImage!=null)
                                bwPreviewImage.setImageBitmap(bitmap);
                            break;
                        case 3:
                            if(bw2PreviewImage!=null)
                                bw2PreviewImage.setImageBitmap(bitmap);
                            break;
                        case 4:
                            if(colorPreviewImage!=null)
                                colorPreviewImage.setImageBitmap(bitmap);
                            break;
                        case 5:
                            if(color2PreviewImage!=null)
                                color2PreviewImage.setImageBitmap(bitmap);
                            break;
                        case 6:
                            if(grayPreviewImage!=null)
                                grayPreviewImage.setImageBitmap(bitmap);
                            break;
                    }

                }
            });
        }

    }

    @Override
    public void onFilterSaved(String path, String rowId, int index, String newRowId, int quality, int[] levels, boolean crop) {

    }

    @Override
    public void onFilterFailed(String path, String rowId, int index) {

    }

    /**
     * Called with a page index and the page's new processed file once a task finishes. It also
     * records the current corners in offsets and the rotation in appliedRotation; onActivityResult
     * later compares these to decide whether the page needs new work.
     */
    public void updatePagePath(final int index,final String path) {
        pages.get(index).filePath = path;
        pages.get(index).offsets = pages.get(index).levels;
        // appliedRotation stores the orientation at the time of saving; it is compared with orientation
        // to detect a pending rotate.
        pages.get(index).appliedRotation = pages.get(index).orientation;
        pages.get(index).visible = true;
        // Crop-result work clears processing only when no page is still marked not visible. For
        // example, with tasks for pages 0 and 2 queued, the report for 0 leaves processing set,
        // and the report for 2 clears it along with pendingTasks.
        if(pendingTasks){
            synchronized (this){
                boolean finish = true;
                for(int i = 0; i < pages.size(); i++){
                    if(pages.get(i).visible==false){
                        finish = false;
                        break;
                    }
                }
                if(finish){
                    processing = false;
                    pendingTasks = false;
                }
            }
        }else{
            // Apply-all work follows the same rule and also closes the waiting dialog. Single-page
            // work clears processing at once.
            if(applyAll){
                synchronized (this){
                    boolean finish = true;
                    for(int i = 0; i < pages.size(); i++){
                        if(pages.get(i).visible==false){
                            finish = false;
                            break;
                        }
                    }
                    if(finish){
                        processing = false;
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            processing = false;
                        }
                    }
                }
            }else
                processing = false;
        }

        // A null path still updates the flags above but leaves the pager view as it is. Otherwise
        // the view tagged with the page's displayName is reloaded on the UI thread.
        if(path!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final View pageView =  viewPager.findViewWithTag(pages.get(index).displayName);

                    pagerAdapter.loadImageFile(pageView, path, null);
                }
            });
        }
    }

    /**
     * Hides the strip only when it is both flagged visible and actually shown on screen.
     */
    public void hideFilterPanel() {
        if(filterPanelVisible) {
            if(filterShadowContainer.isShown()) {
                filterPanelVisible = false;
                updateFilterPanel();
            }
        }
    }

    /**
     * New corners from the crop screen: ready is false so the next processing run crops again.
     * offsets and appliedRotation are reset so this page is not seen as out of date.
     */
    public void setPageCorners(int index, int[] corners, int width) {
        // levels and sizes receive the same array.
        pages.get(index).levels = corners;
        pages.get(index).sizes = corners;
        pages.get(index).previewWidth = width;
        pages.get(index).ready = false;
        // offsets becomes the very same array as levels. int[].equals compares references, so
        // onActivityResult treats these corners as unchanged until levels is replaced by another
        // array.
        pages.get(index).offsets = pages.get(index).levels;
        pages.get(index).appliedRotation = pages.get(index).orientation;
    }

    private void updateCurrentPage() {
        // The counter is 1-based. The int addition runs before the string joins, so position 0 of
        // 3 pages reads 1/3.
        pagesNumText.setText(currentPosition + 1 + "/"+ pages.size());
        ImageOptions page = pages.get(currentPosition);
        loadPreview(page);
        highlightFilter(page.filterType);
    }

    private void highlightFilter(int defaultParams){
        // All six tiles are first reset to white with dark text, so only the chosen one ends up
        // highlighted.
        bwBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        colorBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        grayBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        originalBackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        bw2BackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        color2BackLayout.setBackgroundColor(getResources().getColor(R.color.white));

        bwText.setTextColor(getResources().getColor(R.color.black1));
        bwText.setBackgroundColor(getResources().getColor(R.color.white));
        colorText.setTextColor(getResources().getColor(R.color.black1));
        colorText.setBackgroundColor(getResources().getColor(R.color.white));
        grayText.setTextColor(getResources().getColor(R.color.black1));
        grayText.setBackgroundColor(getResources().getColor(R.color.white));
        originalText.setTextColor(getResources().getColor(R.color.black1));
        originalText.setBackgroundColor(getResources().getColor(R.color.white));
        bw2Text.setTextColor(getResources().getColor(R.color.black1));
        bw2Text.setBackgroundColor(getResources().getColor(R.color.white));
        color2Text.setTextColor(getResources().getColor(R.color.black1));
        color2Text.setBackgroundColor(getResources().getColor(R.color.white));

        // A page with no filter yet (0) shows the stored default, or the last used filter when
        // that default is 0; a nonzero defaultfilter extra overrides both. For example, default 0,
        // last 4 and extra 0 highlight the color tile.
        if(defaultParams==0){
            if(settings.getDefaultProgress()==0){
                defaultParams = settings.getLastProgress();
            }else{
                defaultParams = settings.getDefaultProgress();
            }
            if(defaultFilter!=0)
                defaultParams = defaultFilter;
        }

        // Values outside 1 to 6 highlight nothing.
        switch (defaultParams){
            case 2 :
                bwBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                bwText.setTextColor(getResources().getColor(R.color.white));
                bwText.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                break;
            case 3 :
                bw2BackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                bw2Text.setTextColor(getResources().getColor(R.color.white));
                bw2Text.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                break;

            case 1 :
                originalBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                originalText.setTextColor(getResources().getColor(R.color.white));
                originalText.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                break;
            case 4:
                colorBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                colorText.setTextColor(getResources().getColor(R.color.white));
                colorText.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                break;
            case 5:
                color2BackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                color2Text.setTextColor(getResources().getColor(R.color.white));
                color2Text.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                break;
            case 6:
                grayBackLayout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                grayText.setTextColor(getResources().getColor(R.color.white));
                grayText.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                break;
        }
    }

    private void applyFilter(int params){
        // A filter tap while work runs is refused.
        if(processing){
            ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
            return;
        }
        if(applyAll){
            applyFilterToAll(params);
        }else{
            // Single page: the filter context's ScanProcessor is created on first use and reused
            // afterwards. Its fields are set from the page before runTask starts the
            // crop-and-filter job.
            ImageOptions page;
            processing = true;
            page = pages.get(currentPosition);
            page.filterType = params;
            page.mode = filterType;
            page.blurSize = blurSize;
            FilterContext model = filterPresenter.model;
            if(model.processor == null)
                model.processor = new ScanProcessor(model.context);
            ScanProcessor worker = model.processor;
            worker.cropCorners = page.levels;
            worker.targetWidth = page.previewWidth;
            worker.filterParams = page.blurSize;
            worker.filterType = page.filterType;
            worker.filterMode = page.mode;
            worker.rotation = page.orientation;
            worker.outputQuality = page.maxHeight;
            worker.pageIndex = currentPosition;
            worker.imagePath = page.tag;
            worker.outputName = page.filePath;
            worker.useManualCrop = page.ready;
            worker.activityCallback = model.bitmapCallback;
            worker.runTask("getfilterimageandcrop");
        }

        // The chosen type is stored as the last progress, which highlightFilter falls back on for
        // pages with type 0. This happens in both branches.
        settings.setLastProgress(params);
        highlightFilter(params);
    }

    private void updateFilterPanel() {
        // The icon follows the strip: the selected image while the strip is shown, the plain one
        // while it is gone.
        if(filterPanelVisible) {
            filterShadowContainer.setVisibility(View.VISIBLE);
            filterIcon.setImageResource(R.mipmap.filter_selected_iv);
        }
        else {
            filterShadowContainer.setVisibility(View.GONE);
            filterIcon.setImageResource(R.mipmap.filter_iv);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the crop screen started from the crop button.
        switch (requestCode){
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    boolean loadview = false;
                    // Each page gets at most one task, chosen from its saved state. If offsets is
                    // null: ImageAddRunnable when corners exist and ready is false, otherwise
                    // RotateRunnable when appliedRotation differs from orientation. If offsets is
                    // set: ImageInsertRunnable when levels is a different array, otherwise
                    // RotateImageRunnable when the rotation differs. Each queued page is marked
                    // not visible and sets pendingTasks and processing; updatePagePath clears them
                    // after the last report.
                    for(int i=0;i<pages.size();i++){
                        ImageOptions option = pages.get(i);
                        int[] savedCorners = option.offsets;
                        if(savedCorners == null){
                            if(option.levels!=null && option.ready==false){
                                if(i == currentPosition){
                                    loadview = true;
                                }
                                pendingTasks = true;
                                processing = true;
                                option.visible = false;
                                ImageAddRunnable runnable = new ImageAddRunnable(this,option,i);
                                executor.execute(runnable);
                            }else if(option.appliedRotation != option.orientation){
                                if(i == currentPosition){
                                    loadview = true;
                                }
                                pendingTasks = true;
                                processing = true;
                                option.visible = false;
                                RotateRunnable runnable = new RotateRunnable(this,option,i);
                                executor.execute(runnable);
                            }
                        }else{
                            // equals on int arrays compares identity, so corners replaced by a new
                            // array count as changed even when their values are equal.
                            if(!savedCorners.equals(option.levels)){
                                if(i == currentPosition){
                                    loadview = true;
                                }
                                pendingTasks = true;
                                processing = true;
                                option.visible = false;
                                ImageInsertRunnable runnable = new ImageInsertRunnable(this,option,i);
                                executor.execute(runnable);
                            }else
                            if(option.appliedRotation != option.orientation){
                                if(i == currentPosition){
                                    loadview = true;
                                }
                                pendingTasks = true;
                                processing = true;
                                option.visible = false;
                                RotateImageRunnable runnable = new RotateImageRunnable(this,option,i);
                                executor.execute(runnable);
                            }
                        }
                    }

                    // The previews are rebuilt only when the shown page was requeued.
                    if(loadview)
                        loadPreview(pages.get(currentPosition));
                }
                break;
            // Request 222 returns a replacement image for the current page in filepath, plus an
            // isauto flag.
            case 222:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if(bundle!=null){
                        processing = true;
                        final String displaypath = bundle.getString("filepath");
                        final boolean isAuto = bundle.getBoolean("isauto",false);
                        final ImageOptions page = pages.get(currentPosition);
                        // The page is reset to the new source: corners, saved corners, sizes,
                        // rotation and maxHeight are cleared, so processing starts from the raw
                        // image.
                        page.tag = displaypath;
                        page.levels = null;
                        page.offsets = null;
                        page.sizes = null;
                        page.visible = false;
                        page.orientation = 0;
                        page.appliedRotation = 0;
                        page.maxHeight = 0;

                        // The pager view shows the new source at once while the filtered file is
                        // produced.
                        if (pagerAdapter != null) {
                            final View pageView =  viewPager.findViewWithTag(page.displayName);

                            pagerAdapter.loadImageFile(pageView, displaypath, null);
                        }
                        loadPreview(pages.get(currentPosition));
                        // Runs on the shared pool with the preview area size as target. The page
                        // object is captured when the task is queued, and currentPosition is read
                        // when the task runs.
                        Runnable processImage  = new Runnable() {
                            @Override
                            public void run() {
                                FilterContext model = filterPresenter.model;
                                if(model.processor == null)
                                    model.processor = new ScanProcessor(model.context);
                                ScanProcessor worker = model.processor;
                                worker.targetWidth = viewWidth;
                                worker.targetHeight = viewHeight;
                                worker.processImage(page.tag,
                                        page.filePath,
                                        page.previewWidth,
                                        page.levels,
                                        page.ready,
                                        page.filterType,
                                        page.blurSize,
                                        page.mode,
                                        page.maxHeight,
                                        page.orientation,
                                        currentPosition,
                                        true,
                                        isAuto,
                                        model.bitmapCallback);
                            }
                        };
                        executor.execute(processImage);
                    }
                }
                break;
        }
    }

    /**
     * Handles the three registered actions. LocalBroadcastManager delivers on the main thread, so
     * pages and views are edited directly.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String rowId = intent.getStringExtra("rowId");
            switch (action){
                // A finished page: the first non-placeholder whose displayName equals rowId takes
                // the saved path, the new id as displayName and fileName, and the size and
                // modified time of the file. The view is looked up by the old rowId, since it
                // still carries that tag.
                case "filterimageok":
                    Log.v("mtest","service   onReceive  "+ rowId);
                    if(rowId!=null){
                        String path = intent.getStringExtra("savepath");
                        String newrowId = intent.getStringExtra("newrowId");
                        boolean dealall = intent.getBooleanExtra("dealall",false);
                        if (pagerAdapter != null) {
                            for(int i=0;i<pages.size();i++){
                                if(!pages.get(i).isPlaceholder && pages.get(i).displayName!=null && pages.get(i).displayName.equals(rowId)){
                                    Log.v("mtest","sortnum okk" +pages.get(i).filePath);
                                    pages.get(i).filePath = path;
                                    pages.get(i).enabled = false;
                                    pages.get(i).displayName = newrowId;
                                    pages.get(i).visible = true;
                                    pages.get(i).fileName = newrowId;
                                    File file = new File(path);
                                    if(file.exists()){
                                        pages.get(i).sizeText = FileUtil.formatSize(file.length());
                                        pages.get(i).timestamp = file.lastModified();
                                    }
                                    if(viewPager.findViewWithTag(rowId)!=null)
                                        pagerAdapter.loadImageFile(viewPager.findViewWithTag(rowId), path, newrowId);
                                    break;
                                }
                            }
                        }

                        // Once the service reports every page done, processing clears and leftover
                        // placeholders are dropped. If any were removed, the adapter is rebuilt,
                        // or the screen closes when no page is left.
                        if(dealall){
                            processing =  false;

                            boolean isshow = false;
                            for(int i = 0; i < pages.size(); i++){
                                if(pages.get(i).isPlaceholder){
                                    pages.remove(i);
                                    i = i - 1;
                                    isshow = true;
                                }
                            }

                            if(isshow){
                                if(pages.size()==0){
                                    // With every page gone, the adapter is given the empty list
                                    // and notified before the screen closes.
                                    pagerAdapter.images = pages;
                                    pagerAdapter.notifyChanged();
                                    finish();
                                }else{
                                    pagerAdapter = new LocalImagePagerAdapter(MultiImagesActivity.this, pages, requestManager);
                                    pagerAdapter.touchListener = MultiImagesActivity.this;
                                    viewPager.setAdapter(pagerAdapter);
                                    viewPager.setCurrentItem(currentPosition);
                                    updateCurrentPage();
                                }
                            }
                        }
                    }
                    break;
                // Registered, but needs no handling.
                case "startexecute":
                    break;
                // The name comes with the broadcast and the path from the application object; the
                // title field is then refreshed the same way as at startup.
                case "createdocument":
                    documentName = intent.getStringExtra("documentname");
                    documentPath = app.getDocumentpath();
                    if(titleEdit!=null){
                        titleEdit.setText(documentName);
                        titleEdit.setSelectAllOnFocus(true);
                        titleEdit.setSelection(titleEdit.getText().length());
                    }

                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save_rl:
                if(processing){
                    ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
                    return;
                }
                // Save: the filter strip state is stored as the default for next time.
                settings.setShowDefaultFilter(filterPanelVisible);
                // With the title row showing, an empty name is refused, an unchanged name opens
                // the list at the current path, and a new name is checked against the folder
                // first.
                if(titleLayout.isShown()){
                    if(titleEdit.getText().toString().equals("")){
                        Toast.makeText(MultiImagesActivity.this, getResources().getString(R.string.filenameisrequired), Toast.LENGTH_SHORT).show();
                        titleEdit.setFocusable(true);
                    }else {
                        Bundle params = new Bundle();
                        if(titleEdit.getText().toString().equals(documentName)){
                            params.putString("key","changenamenot");
                            analytics.logEvent("actions", params);
                            openListImages(documentPath,documentName);
                        }else{
                            // nameExists checks the typed name within the application's current
                            // folder.
                            boolean isExist = imageProcessor.nameExists(app.getFoldername(),titleEdit.getText().toString());
                            if(isExist){
                                Toast.makeText(MultiImagesActivity.this, getResources().getString(R.string.filealreadyexists), Toast.LENGTH_SHORT).show();
                            }else{
                                documentName = titleEdit.getText().toString();
                                // The folder is renamed in place, keeping everything up to the
                                // last slash. For example, .../docs/Scan A renamed to Receipts
                                // becomes .../docs/Receipts, which is then opened.
                                String newpath = documentPath.substring(0,documentPath.lastIndexOf("/")+1) + documentName;
                                File oldfile = new File(documentPath);
                                if(oldfile.exists())
                                    oldfile.renameTo(new File(newpath));
                                params.putString("key","changename");
                                analytics.logEvent("actions", params);
                                openListImages(newpath,documentName);
                            }
                        }
                    }
                }else{
                    // Pages added to an existing document skip naming; the main data is marked
                    // changed and the screen closes.
                    ImageUtils.notifyMainDataChanged();
                    finish();
                }
                break;
            case R.id.retake_rl:
                if(processing){
                    ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
                    return;
                }
                // Retake starts the scanner with multi-page mode, JPEG quality 90, the selection
                // highlight colour and isretake set.
                ScanConfiguration configuration=new  ScanConfiguration();
                configuration.highlightColor = getResources().getColor(R.color.selectcolor);
                configuration.multiPage = true;
                configuration.jpegQuality = 90;
                configuration.isretake = true;

                ScanFlow.scanWithConfiguration(MultiImagesActivity.this,configuration);
                break;
            case R.id.rorate_rl:
                if(processing){
                    ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
                    return;
                }

                // Rotation rewrites the current page file on a new thread behind a loading dialog.
                if(!rotating){
                    if(rotateDialog!=null){
                        rotateDialog = null;
                    }
                    rotateDialog = FileDialogs.createLoadingDialog(MultiImagesActivity.this,"");
                    rotateDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            rotating = true;
                            processing = true;
                            Matrix m = new Matrix();
                            m.postRotate(90);
                            File originalfile = new File(pages.get(currentPosition).filePath);
                            String originalfilepath = originalfile.getPath();
                            try {
                                // The file is decoded, turned 90 degrees and written back over
                                // itself as JPEG at quality 100 before being renamed.
                                Bitmap srcbitmap = BitmapFactory.decodeStream(new FileInputStream(originalfile));
                                Bitmap bitmap = Bitmap.createBitmap(srcbitmap,0, 0, srcbitmap.getWidth(), srcbitmap.getHeight(), m, true);

                                OutputStream out = new BufferedOutputStream(new FileOutputStream(originalfile));
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                                srcbitmap.recycle();

                                // The name is parsed by position: the first 21 characters form the
                                // prefix, whose last character is the document id, and the
                                // characters from 21 up to .jpg are the page number. For example,
                                // a 21-character prefix followed by 7.jpg gives page 7.
                                String oldfilename = originalfile.getName();
                                String oldPrefix = oldfilename.substring(0, 21);
                                String documentid = oldPrefix.substring(oldPrefix.length() - 1);
                                int pageNumber = Integer.parseInt(oldfilename.substring(21, oldfilename.length() - 4));
                                String newfilepath = originalfilepath.substring(0,originalfilepath.lastIndexOf("/"));

                                // A fresh 17-digit millisecond timestamp starts the new prefix,
                                // followed by the prefix code for the page number and the same
                                // document id. renameImagePair then receives both prefixes.
                                java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                                String newPrefix = format.format(ts)+ ImageUtils.getPrefixCode(pageNumber) + documentid;
                                String newfilename = newPrefix + ImageUtils.getSuffixCode(pageNumber);
                                String editfilepath = newfilepath + "/" + newfilename + ".jpg";

                                final File newfile = new File(editfilepath);
                                originalfile.renameTo(newfile);

                                FileUtil.renameImagePair(MultiImagesActivity.this,oldPrefix,newPrefix);
                                // Page state and the pager view are updated on the UI thread once
                                // the file is written.
                                MultiImagesActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(rotateDialog!=null && rotateDialog.isShowing())
                                            rotateDialog.dismiss();
                                        // Each turn adds 90 within 0..270: 270 becomes 0 again.
                                        int orientation = (pages.get(currentPosition).orientation + 90) % 360;
                                        pages.get(currentPosition).orientation = orientation;
                                        pages.get(currentPosition).filePath = editfilepath;
                                        pages.get(currentPosition).fileName = newfile.getName();
                                        // appliedRotation is kept equal to orientation to mark this
                                        // rotation as already applied to the file. Otherwise the
                                        // crop result handler would see them differ and queue
                                        // another rotate task.
                                        pages.get(currentPosition).appliedRotation = orientation;
                                        // The view is found by displayName, which rotation leaves
                                        // unchanged, and reloaded from the renamed file.
                                        pagerAdapter.loadImageFile(viewPager.findViewWithTag(pages.get(currentPosition).displayName), editfilepath,null);
                                        rotating = false;
                                        processing = false;
                                        // The previews are rebuilt from the source image with the
                                        // new orientation.
                                        loadPreview(pages.get(currentPosition));
                                    }
                                });
                            }catch (Exception e){
                                // On failure the dialog closes and both flags clear, so the
                                // buttons work again.
                                if(rotateDialog!=null && rotateDialog.isShowing())
                                    rotateDialog.dismiss();
                                rotating = false;
                                processing = false;
                                Log.v("mtest","aaaaaa" + e.toString());
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
                break;
            case R.id.filter_rl:
                // Toggles the filter strip.
                if(filterPanelVisible)
                    filterPanelVisible = false;
                else
                    filterPanelVisible = true;
                updateFilterPanel();
                break;
            case R.id.crop_rl:
                if(processing){
                    ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
                    return;
                }

                Bundle params = new Bundle();
                params.putString("key","multicrop");
                analytics.logEvent("actions", params);

                // The crop screen gets the current position and returns through onActivityResult
                // with request code 1.
                Intent intent = new Intent();
                intent.putExtra("currposition",currentPosition);
                intent.setClass(this, MultiCropActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.delete_rl:
                if(processing){
                    ImageUtils.showToast(MultiImagesActivity.this,getResources().getString(R.string.waitfordeal));
                    return;
                }
                FileDialogs filedialog = new FileDialogs(this);
                filedialog.showDeleteDialog(pages.get(currentPosition).filePath, new FileDialogs.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        progressBar.setVisibility(View.GONE);
                        // After the removal a new adapter is set, since page indices have shifted.
                        // For example, deleting position 2 of 3 shows position 1 of 2, while
                        // deleting position 0 stays at 0 and shows the former second page. With no
                        // page left, the document folder is deleted and the screen closes.
                        pages.remove(currentPosition);
                        if(pages.size()==0){
                            pagerAdapter.notifyChanged();
                            if(documentPath!=null && !documentPath.equals("")){
                                FileUtil.deletePath(MultiImagesActivity.this,documentPath);
                            }
                            finish();
                        }else{
                            pagerAdapter = new LocalImagePagerAdapter(MultiImagesActivity.this, pages, requestManager);
                            pagerAdapter.touchListener = MultiImagesActivity.this;
                            viewPager.setAdapter(pagerAdapter);
                            if(currentPosition!=0)
                                currentPosition = currentPosition - 1;
                            viewPager.setCurrentItem(currentPosition);
                            updateCurrentPage();
                        }
                    }

                    @Override
                    public void onDeleteStarted() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                },false);
                break;
            case R.id.title_cancel:
                // Clears the title, focuses the field and hides the keyboard.
                titleEdit.setText("");
                titleEdit.requestFocus();
                ImageUtils.hideKeyboard(titleEdit);
                break;
            // Each tile passes its filter type: original 1, bw 2, bw2 3, color 4, color2 5, gray
            // 6.
            case R.id.original_back_rl:
                applyFilter(1);
                break;
            case R.id.bw_back_rl:
                applyFilter(2);
                break;
            case R.id.color_back_rl:
                applyFilter(4);
                break;
            case R.id.gray_back_rl:
                applyFilter(6);
                break;
            case R.id.bw2_back_rl:
                applyFilter(3);
                break;
            case R.id.color2_back_rl:
                applyFilter(5);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in initViews and drops the application's page list, so a
        // later start of this screen without new files finds no pages and finishes.
        broadcastManager.unregisterReceiver(resultReceiver);
        app.setFiles(null);
        super.onDestroy();
    }

}
