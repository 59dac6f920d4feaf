package com.jaldetor.camscan.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jaldetor.camscan.R;

import app.crop.CropView;
import app.filemenu.FileUtil;
import app.glide.HomeKeyActivity;
import app.pdf2.CropProcessor;
import app.util.ImageUtils;

/**
 * Single-page crop before filtering. The image ("filepath": a file path or a content URI string,
 * "defaultdegree": its rotation when it is not a file) is decoded and its page edges are found by
 * the scan engine; the user adjusts the corners, may switch to the whole image and turn the page,
 * then goes on to FilterImageActivity, which reads the decoded image, the corners (in its pixels)
 * and the rotation from MyApplication. "recrop" and "itemname" (re-cropping a page of the gallery
 * from its original) are passed on.
 */
public class AutoCropActivity extends HomeKeyActivity implements CropProcessor.CropCallback {
    public Toolbar toolbar;
    public LinearLayout cropImageLayout;
    public LinearLayout rotateLeftLayout, rotateRightLayout, cropLayout, saveLayout;
    public ImageView cropModeIcon;
    public ProgressBar progressBar;
    public CropView cropView;
    public MyApplication app;
    public CropProcessor cropProcessor;
    public String filePath;
    public int defaultDegree;
    public boolean reCrop;
    public String itemName;
    public Bitmap sourceBitmap;
    /** The detected page in preview pixels; the preview is the source scaled by previewScale. */
    public float previewScale = 1.0f;
    public boolean wholeImage;
    /**
     * May be negative (-90, -180, -270) after left turns; goToFilter brings it into 0..359.
     */
    public int rotation;
    public int cropWidth;
    public int cropHeight;

    @Override
    public int getLayoutId() {
        return R.layout.activity_autocrop;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cropImageLayout = findViewById(R.id.crop_image_layout);
        rotateLeftLayout = findViewById(R.id.rorate_left);
        rotateRightLayout = findViewById(R.id.rorate_right);
        cropLayout = findViewById(R.id.crop_rl);
        cropModeIcon = findViewById(R.id.crop_iv);
        saveLayout = findViewById(R.id.save_rl);
        progressBar = findViewById(R.id.progress_bar);
        app = MyApplication.getApplication(this);
    }

    @Override
    public void initData() {
        rotateLeftLayout.setOnClickListener(this);
        rotateRightLayout.setOnClickListener(this);
        cropLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
    }

    @Override
    public void initListeners() {
        Bundle bundle = getIntent().getExtras();
        // Without a path there is nothing to crop, so the screen closes before any work starts.
        if (bundle == null || bundle.getString("filepath") == null) {
            finish();
            return;
        }
        filePath = bundle.getString("filepath");
        defaultDegree = bundle.getInt("defaultdegree", 0);
        reCrop = bundle.getBoolean("recrop", false);
        itemName = bundle.getString("itemname");
        // The crop area is the screen less the toolbar and the bottom bar (56dp each), two 10dp
        // margins and the status bar, as on the multi-page crop screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        cropWidth = metrics.widthPixels;
        cropHeight = metrics.heightPixels - ImageUtils.dpToPx(this, 56.0f) * 2 - ImageUtils.dpToPx(this, 10.0f) * 2 - ImageUtils.getStatusBarHeight(this);
        progressBar.setVisibility(View.VISIBLE);
        cropProcessor = new CropProcessor(this, this);
        // Results come back through the CropCallback methods, not on return.
        cropProcessor.cropper.detectCropEdges(filePath, FileUtil.getNoMediaDir(this), defaultDegree, cropWidth, cropHeight);
    }

    @Override
    public void onImageReady(Bitmap source) {
        sourceBitmap = source;
    }

    @Override
    public void onCropFinished(final Bitmap source, final Bitmap scaled, final int[] corners, final float scale, int position) {
        // The callback may arrive off the UI thread, so view work is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null source keeps the image already delivered through onImageReady.
                if (source != null) {
                    sourceBitmap = source;
                }
                progressBar.setVisibility(View.GONE);
                // Any missing part is handled like an undecodable image: a message, then the
                // screen closes.
                if (sourceBitmap == null || scaled == null || corners == null) {
                    onReset();
                    return;
                }
                previewScale = scale;
                // cropView exists only from here on; onClick ignores taps until then.
                cropView = new CropView(AutoCropActivity.this, scaled, corners);
                cropImageLayout.removeAllViews();
                cropImageLayout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                updateCropIcon();
            }
        });
    }

    @Override
    public void onCropped(Bitmap cropped) {
        // This screen runs only the edge search; the crop itself is made by FilterImageActivity.
    }

    /** The image could not be decoded: nothing to crop. */
    @Override
    public void onReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AutoCropActivity.this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    public final void updateCropIcon() {
        cropModeIcon.setImageResource(wholeImage ? R.mipmap.crop_auto : R.mipmap.crop_all);
    }

    /** Turns the page a quarter turn; sideways it is shrunk to fit the crop area. */
    public final void rotatePage(boolean anticlockwise) {
        int from = rotation;
        int to = anticlockwise ? rotation - 90 : rotation + 90;
        float fit = 1.0f;
        // Sideways, the view's width has to fit the area's height and its height the width: a
        // 1000x1400 view in a 1080x1500 area gives fit = min(1.5, 0.77) = 0.77.
        if (cropView.getfitscreenwidth() > cropHeight || cropView.getfitscreenheight() > cropWidth) {
            fit = Math.min(cropHeight / (float) cropView.getfitscreenwidth(), cropWidth / (float) cropView.getfitscreenheight());
        }
        // The absolute value, because -90 % 180 is -90 in Java.
        boolean sidewaysBefore = Math.abs(from % 180) == 90;
        // Turning upright animates back from fit to 1; turning sideways animates from 1 to fit.
        float scaleFrom = sidewaysBefore ? fit : 1.0f;
        float scaleTo = sidewaysBefore ? 1.0f : fit;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(cropView, "rotation", from, to))
                .with(ObjectAnimator.ofFloat(cropView, "scaleX", scaleFrom, scaleTo))
                .with(ObjectAnimator.ofFloat(cropView, "scaleY", scaleFrom, scaleTo));
        animatorSet.start();
        // Keeps the sign: -90 stays -90, and 360 becomes 0.
        rotation = to % 360;
    }

    /** Hands the image, its corners in source pixels and the rotation to the filter screen. */
    public final void goToFilter() {
        int[] points = cropView.getPoint();
        int[] edges = new int[8];
        for (int i = 0; i < 8; i++) {
            // Preview pixels back to source pixels: with a scale of 0.25, x 200 becomes 800.
            edges[i] = Math.round(points[i] / previewScale);
        }
        app.setBitmap(sourceBitmap);
        app.setEdgedata(edges);
        // Adding 360 maps the negative angles: -90 gives 270.
        app.setDegree((rotation + 360) % 360);
        Intent intent = new Intent(this, FilterImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("recrop", reCrop);
        bundle.putString("itemname", itemName);
        intent.putExtras(bundle);
        startActivity(intent);
        // Closing here makes back from the filter screen skip this screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (cropView == null) {
            // the edges are still being looked for
            return;
        }
        switch (v.getId()) {
            case R.id.rorate_left:
                rotatePage(true);
                break;
            case R.id.rorate_right:
                rotatePage(false);
                break;
            case R.id.crop_rl:
                wholeImage = !wholeImage;
                if (wholeImage) {
                    // The whole image and the detected corners are swapped in the view; the
                    // detected corners come back on the next tap.
                    cropView.resetCropRect();
                } else {
                    cropView.restoreCropRect();
                }
                updateCropIcon();
                break;
            case R.id.save_rl:
                goToFilter();
                break;
        }
    }
}
