/*
 * Shows the pages held by the application object in a swipeable pager, so that each page can be
 * cropped and turned before the screen closes. initViews binds the views and builds the crop
 * processor and a thread pool sized from preferences. initListeners starts a background crop for
 * each page that has no edge data yet, and shows a loading dialog until every page either has
 * edges or is recorded in failedCrops. onCropFinished stores each result on its page and, on the
 * UI thread, puts a fresh CropView into that page's layout. The toolbar buttons switch between
 * detected edges and a reset rectangle, turn the shown page by a quarter turn, or save.
 */
package com.jaldetor.camscan.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jaldetor.camscan.R;
import com.jaldetor.view.MyViewPager;

import app.adapter.CropPagerAdapter;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.filemenu.FileUtil;
import app.crop.CropView;
import app.model.ImageOptions;
import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.pdf2.CropProcessor;
import app.util.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 水平多图crop
 */
public class MultiCropActivity extends HomeKeyActivity implements CropProcessor.CropCallback,
        MyViewPager.MoveListener {

    /**
     * This is the same list object the application returns from getFiles, so edits to its pages
     * are visible to the application object after this screen finishes.
     */
    public ArrayList<ImageOptions> pages = new ArrayList<ImageOptions>();
    /**
     * Index of the page on screen. It starts from the "currposition" extra (default 0), follows
     * onPageSelected, and is used as the tag for finding the page's view in the pager.
     */
    public int currentPosition;
    public MyViewPager viewPager;
    public int screenWidth;
    public AppRequestManager requestManager;
    public LinearLayout cropAllLayout;
    public LinearLayout cropLayout;
    public LinearLayout saveLayout;
    public MyApplication application;
    public Toolbar toolbar;
    public TextView pageNumText;
    public LinearLayout rotateLeftLayout;
    public LinearLayout rotateRightLayout;
    public ImageView cropModeIcon;
    public CropPagerAdapter pagerAdapter;
    public CropProcessor cropProcessor;
    public ExecutorService executor;
    public AppPrefs settings;
    public static final int DEFAULT_FLAG= 0;
    /**
     * Height of the area the crops are sized for; its derivation is shown where it is computed.
     */
    public int cropHeight;
    /**
     * Created only when at least one page needs cropping and stays null otherwise, which is why
     * every dismiss checks for null first.
     */
    public Dialog progressDialog;
    /** Pages whose crop gave no edges; the loading dialog does not wait for them. */
    public final java.util.Set<Integer> failedCrops = new java.util.HashSet<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_multicrop;
    }

    @Override
    public void initViews(){
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);



        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        application = MyApplication.getApplication(MultiCropActivity.this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });

        viewPager = findViewById(R.id.viewpager);
        pageNumText=findViewById(R.id.pages_num_tv);
        requestManager= ImageUtils.getRequestManager(this);
        cropProcessor = new CropProcessor(this, this);
        settings = AppPrefs.getInstance(this);
        // Several pages can be cropped at the same time, so crop results and failures arrive on
        // more than one worker thread.
        executor = Executors.newFixedThreadPool(settings.getMaxThread());
        cropAllLayout=findViewById(R.id.cropall_rl);
        cropModeIcon = findViewById(R.id.crop_iv);
        cropLayout=findViewById(R.id.crop_rl);
        saveLayout=findViewById(R.id.save_rl);
        rotateLeftLayout=findViewById(R.id.rorate_left);
        rotateRightLayout=findViewById(R.id.rorate_right);
        currentPosition = getIntent().getIntExtra("currposition", 0);
    }

    /**
     * Shared by the back key and the toolbar's navigation icon. It finishes without setResult, so
     * the caller gets the default canceled result, unlike the save button.
     */
    public final void saveAndExit(){
        for (int i=0;i<pages.size();i++){
            // Every page copies offsets into levels and appliedRotation into orientation before the
            // screen closes.
            pages.get(i).levels=pages.get(i).offsets;
            pages.get(i).orientation=pages.get(i).appliedRotation;
        }
        finish();
    }

    @Override
    public void initData() {
        // The activity is the click listener for all five buttons, and onClick tells them apart by
        // view id.
        cropAllLayout.setOnClickListener(this);
        cropLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        rotateRightLayout.setOnClickListener(this);
        rotateLeftLayout.setOnClickListener(this);
        // Keeps currentPosition, the crop mode icon and the page counter in step with the page
        // swiped to.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateCropIcon();
                updatePageNumber();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void initListeners() {
        final String noMediaDir = FileUtil.getNoMediaDir(MultiCropActivity.this);
        // The list may be null here; that is checked below, after the screen sizes are known.
        pages = application.getFiles();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        Log.v("mtest", "aaaaa" + screenHeight + "  " + ImageUtils.getStatusBarHeight(this));
        // Subtracts two 56dp bars, two 10dp margins and the status bar. Example at density 3 with
        // a 2000px screen and a 72px status bar: 2000 - 336 - 60 - 72 = 1532.
        cropHeight = screenHeight-ImageUtils.dpToPx(this, 56.0F)*2-ImageUtils.dpToPx(this, 10.0F)*2-ImageUtils.getStatusBarHeight(this);

        // With nothing to show, the screen closes at once and no crops or dialog are started.
        if (pages==null||pages.size()==0){
            finish();
            return;
        }
        boolean needwait=false;
        for (int i=0;i<pages.size();i++){
            final int index=i;
            // A null sizes field means the page has no edges yet, so a crop is queued for it. A
            // page that already has sizes but no levels gets its levels seeded from sizes instead.
            if (pages.get(i).sizes==null){
                Runnable cropRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cropProcessor.cropper.cropImage(pages.get(index).tag, noMediaDir, screenWidth, cropHeight
                                    , pages.get(index).maxHeight, index);
                        } catch (IOException e) {
                            // a page that fails to crop is skipped
                        }
                        // a page left without edges is skipped too: the dialog must not wait for it
                        if (pages.get(index).sizes == null) {
                            // This locks the same monitor as dismissWhenAllCropped and the
                            // completion scan in onCropFinished, so marking a failure cannot
                            // interleave with a scan.
                            synchronized (MultiCropActivity.this) {
                                failedCrops.add(index);
                                dismissWhenAllCropped();
                            }
                        }
                    }
                };
                executor.execute(cropRunnable);
                // The flag records that at least one crop was queued, so the loading dialog is
                // needed.
                needwait=true;
            }else {
                if (pages.get(i).levels==null){
                    pages.get(i).levels=pages.get(i).sizes;
                }
            }
        }
        if (needwait){
            progressDialog =
                    FileDialogs.createLoadingDialog(MultiCropActivity.this,
                            getResources().getString(R.string.waitfordeal));
            progressDialog.show();
            // pages cropped before the dialog existed could not close it
            dismissWhenAllCropped();
        }
        if(pages!=null&&pages.size()!=0){
            // The adapter gets the same cropHeight and screenWidth that the crops were sized to.
            pagerAdapter = new CropPagerAdapter(this,
                    pages, requestManager, cropHeight, screenWidth, this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPosition);
            updatePageNumber();
        }
    }

    /** Closes the loading dialog once every page has its edges or failed to get them. */
    public synchronized void dismissWhenAllCropped() {
        // Returns at the first page that still has no sizes and is not in failedCrops. Example:
        // with three pages where page 1 failed and page 2 is still null, it returns early. An
        // empty list falls through and dismisses.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).sizes == null && !failedCrops.contains(i)) {
                return;
            }
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Animates the shown page's CropView by a quarter turn and adds ±90 to its stored orientation.
     * The view is found by its position tag, and its crop view is the first child of
     * crop_image_layout.
     */
    public final void rotatePage(boolean isAnticlockwise){
        View view=viewPager.findViewWithTag(currentPosition);
        LinearLayout cropImageLayout = view.findViewById(R.id.crop_image_layout);
        CropView cropView= (CropView) cropImageLayout.getChildAt(0);
        ImageOptions options=pages.get(currentPosition);
        // The stored angle, read before it is updated, is the start value of the animation.
        int currentrotate=options.orientation;
        final float scale;
        // Scale makes the view fit once it is turned sideways. If the fitted width is the larger
        // side, the width must fit into cropHeight: width 1000 and cropHeight 1500 give 1.5. Else,
        // if the fitted height exceeds the layout width, the height must fit that width: height
        // 1200 and width 1080 give 0.9.
        if (cropView.getfitscreenwidth()>cropView.getfitscreenheight()){
            scale= (cropHeight-0f)/cropView.getfitscreenwidth();
        }else if(cropView.getfitscreenheight()>cropImageLayout.getMeasuredWidth()){
            scale= (cropImageLayout.getMeasuredWidth()-0f)/cropView.getfitscreenheight();
        }else {
            scale=1f;
        }
        int rotatetovalue;
        if (isAnticlockwise){
            rotatetovalue=currentrotate-90;
        }else {
            rotatetovalue=currentrotate +90;
        }

        // From 0 or ±180 the page turns sideways, so it shrinks from 1 to scale. From ±90 or ±270
        // it turns upright again, so it grows back from scale to 1.
        if ((currentrotate==0)||(currentrotate==-180)||(currentrotate==180)){
            ObjectAnimator anim = ObjectAnimator.ofFloat(cropView, "rotation", currentrotate, rotatetovalue);
            ObjectAnimator animx = ObjectAnimator.ofFloat(cropView, "scaleX", 1f, scale);
            ObjectAnimator animy = ObjectAnimator.ofFloat(cropView, "scaleY", 1f, scale);
            AnimatorSet animatorSet=new AnimatorSet();
            animatorSet.play(anim).with(animx).with(animy);
            animatorSet.start();
        }else {
            ObjectAnimator anim = ObjectAnimator.ofFloat(cropView, "rotation", currentrotate, rotatetovalue);
            ObjectAnimator animx = ObjectAnimator.ofFloat(cropView, "scaleX", scale, 1f);
            ObjectAnimator animy = ObjectAnimator.ofFloat(cropView, "scaleY", scale, 1f);
            AnimatorSet animatorSet=new AnimatorSet();
            animatorSet.play(anim).with(animx).with(animy);
            animatorSet.start();
        }


        // The step is -90 for anticlockwise and +90 for clockwise.
        int orientation=0;
        if (isAnticlockwise){
            orientation=-90;

        }else {
            orientation=90;
        }

        // Java's remainder keeps the sign, so the angle stays between -270 and 270: 270+90 gives
        // 0, -90-90 gives -180, and -180-90 gives -270. That is why the checks test both signs.
        pages.get(currentPosition).orientation=(pages.get(currentPosition).orientation+orientation)%360;

    }

    public final void updateCropIcon() {
        // ready is set by the crop toggles in onClick and cleared by onCropFinished, so a freshly
        // cropped page shows the crop_all icon.
        if (pages.get(currentPosition).ready) {
            cropModeIcon.setImageDrawable(getResources().getDrawable(
                    R.mipmap.crop_auto));
        } else {
            cropModeIcon.setImageDrawable(getResources().getDrawable(
                    R.mipmap.crop_all));
        }
    }

    public final void updatePageNumber() {
        // Shown 1-based: index 0 of 5 pages reads "1/5".
        pageNumText.setText((currentPosition+1) +"/"+ pages.size());
    }

    @Override
    public void onCropFinished(Bitmap sourceBitmap, final Bitmap croppedBitmap, final int[] edgeData, float rotationAngle, final int position) {
        // The model fields are written on the calling thread, and the views are touched only
        // inside runOnUiThread. levels and sizes get the same array reference. ready is reset to
        // false, so a freshly cropped page starts in the edges mode.
        pages.get(position).levels = edgeData;
        pages.get(position).sizes = edgeData;
        pages.get(position).previewWidth = croppedBitmap.getWidth();
        pages.get(position).ready = false;

        // The view is found by its position tag. It is null when that page's view is not attached,
        // and then only the model fields change.
        final View pageView = viewPager.findViewWithTag(position);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pageView != null) {
                    LinearLayout cropImageLayout = pageView
                            .findViewById(R.id.crop_image_layout);
                    CropView cropView = new CropView(MultiCropActivity.this, croppedBitmap, edgeData);
                    // The activity receives this view's move events through MoveListener.
                    cropView.setmovelistener(MultiCropActivity.this);
                    LinearLayout.LayoutParams cropLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // The new CropView replaces whatever the layout held, so it is always child 0,
                    // which rotatePage and onClick read.
                    cropImageLayout.removeAllViewsInLayout();
                    cropImageLayout.addView(cropView, cropLayoutParams);

                    // Applies the stored rotation without animation. Sideways angles (±90, ±270)
                    // get the fitting scale and upright angles get 1. This version compares
                    // against screenWidth rather than the layout's measured width.
                    if (pages.get(position).orientation!=0){
                        int rotatetovalue=pages.get(position).orientation%360;
                        final float scale;
                        if (cropView.getfitscreenwidth()>cropView.getfitscreenheight()){
                            scale= (cropHeight-0f)/cropView.getfitscreenwidth();
                        }else if(cropView.getfitscreenheight()>screenWidth){
                            scale= (screenWidth-0f)/cropView.getfitscreenheight();
                        }else {
                            scale=1f;
                        }
                        if ((rotatetovalue==0)||(rotatetovalue==-180)||(rotatetovalue==180)){
                            cropView.setRotation(rotatetovalue);
                            cropView.setScaleX(1f);
                            cropView.setScaleY(1f);
                        }else {
                            cropView.setRotation(rotatetovalue);
                            cropView.setScaleX(scale);
                            cropView.setScaleY(scale);
                        }
                    }
                }
            }
        });
        // Crop callbacks arrive from the executor's worker threads, so the completion scan is
        // serialized. The loading dialog is closed only once every page has non-null sizes or failed.
        synchronized (this) {
            boolean allcomplete=true;
            for (int i=0;i<pages.size();i++){
                if (pages.get(i).sizes==null && !failedCrops.contains(i)){
                    allcomplete=false;
                    break;
                }
            }
            if(allcomplete){
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
            }
        }
    }


    /**
     * Left empty; this screen acts only on onCropFinished.
     */
    @Override
    public void onImageReady(Bitmap bitmap){
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back press is handled on key down and consumed, so super never sees it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            saveAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCropped(Bitmap bitmap){
    }

    @Override
    public void onReset(){

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crop_rl:
                // Switches only the shown page. When ready is set it goes back to the detected
                // edges, otherwise to the reset rectangle, and either way it stores the view's
                // current points in levels. The child check skips a page whose crop has not
                // finished yet.
                LinearLayout cropImageLayout = viewPager.findViewWithTag(currentPosition).findViewById(R.id.crop_image_layout);
                View child=cropImageLayout.getChildAt(0);
                if (child!=null&&child instanceof  CropView){
                    CropView cropView= (CropView) child;
                    Log.v("mtets", "aaaasa" + pages.get(currentPosition).ready);
                    if (pages.get(currentPosition).ready) {
                        pages.get(currentPosition).ready = false;
                        cropView.restoreCropRect();
                        pages.get(currentPosition).levels=cropView.getPoint();
                    } else {
                        pages.get(currentPosition).ready = true;
                        cropView.resetCropRect();
                        pages.get(currentPosition).levels=cropView.getPoint();
                    }
                    updateCropIcon();
                }
                break;
            case R.id.save_rl:
                // Returns RESULT_OK without the copying of offsets and rotation that saveAndExit
                // performs.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.rorate_left:
                rotatePage(true);
                break;
            case R.id.rorate_right:
                rotatePage(false);
                break;
            case R.id.cropall_rl:
                // apply the opposite of the current page's crop mode to all pages
                final boolean isCropAll = !pages.get(currentPosition).ready;
                // Example: if the shown page has ready false, isCropAll is true, so every page
                // gets ready true and levels null. Otherwise every page gets ready false and
                // levels back from sizes, which is still null for a page whose crop failed.
                for (int i = 0; i < pages.size(); i++) {
                    if (isCropAll) {
                        pages.get(i).ready = true;
                        pages.get(i).levels = null;
                    } else {
                        pages.get(i).ready = false;
                        pages.get(i).levels=pages.get(i).sizes;
                    }
                }
                // the page on screen shows the new mode at once
                View shown = viewPager.findViewWithTag(currentPosition);
                // The view is null when the shown page is not attached, and its child is not a
                // CropView until that page's crop has finished. Both cases skip the redraw.
                View shownCrop = shown != null ? ((LinearLayout) shown.findViewById(R.id.crop_image_layout)).getChildAt(0) : null;
                if (shownCrop instanceof CropView) {
                    if (isCropAll) {
                        ((CropView) shownCrop).resetCropRect();
                    } else {
                        ((CropView) shownCrop).restoreCropRect();
                    }
                }
                updateCropIcon();
                break;
            default:
                break;
        }

    }
}
