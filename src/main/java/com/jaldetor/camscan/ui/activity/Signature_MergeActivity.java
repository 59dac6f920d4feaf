/*
 * Opens an image from a path, shows it in a zoomable view and lays one stored signature over it as
 * a movable overlay, then on save burns that signature into the image file. Measurement happens in
 * a one-time pre-draw listener that records the image view's size into fields which the save step
 * later uses to turn on-screen signature positions into image pixels. The signature list is
 * reloaded from FileUtil whenever the drawing screen launched with request code 11 returns. Saving
 * rewrites the file as JPEG, renames it with a fresh timestamp built from its old name, and
 * notifies listeners through EventBus and ImageUtils.
 */
package com.jaldetor.camscan.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;
import com.jaldetor.view.SingleTouchView;

import app.adapter.SignatureAdapter;
import app.filemenu.FileUtil;
import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.model.CacheEntry;

import app.util.ImageUtils;

import org.greenrobot.eventbus.EventBus;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Signature_MergeActivity extends HomeKeyActivity {

    public Toolbar toolbar;//顶部菜单
    public ImageViewTouch imageView;
    public SingleTouchView signatureView;//签名
    public RelativeLayout addSignatureLayout;//增加签名
    public RecyclerView signatureRecyclerView;//签名列表
    /**
     * Replaced wholesale by FileUtil.loadSignatures; onActivityResult also hands the new list to
     * the adapter so both point at the same entries.
     */
    public ArrayList<CacheEntry> signatures = new ArrayList<>();//签名列表
    /**
     * Comes from the "path" intent extra, or from saved state restored in onCreate when the intent
     * carries no extras.
     */
    public String imagePath;//文件路径
    public DisplayMetrics displayMetrics;
    /**
     * Zero (DEFAULT_VALUE) means the image view has not been measured yet; the first pre-draw pass
     * fills these two fields.
     */
    public int measuredHeight;
    public int measuredWidth;
    public SignatureAdapter signatureAdapter;
    public static final int DEFAULT_VALUE = 0;
    /**
     * Given to the signature view with each bitmap; when that view sends MSG_CLEAR the overlay and
     * its backing bitmap are both set to null, the same clearing done when the list becomes empty.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SingleTouchView.MSG_CLEAR) {
                signatureView.invalidate();
                signatureView.setImageBitmap(null, handler,false);
                signatureView.setBackBitmap(null,false);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Index last passed to showSignatureAt from the adapter.
     */
    public int selectedIndex;


    @Override
    public int getLayoutId() {
        return R.layout.activity_megersignature;
    }

    @Override
    public void initViews() {
        if (getIntent().getExtras() != null) {
            imagePath = getIntent().getExtras().getString("path");
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setTitle(getResources().getString(R.string.signature));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imageView = findViewById(R.id.imageshow_iv);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        signatureRecyclerView = findViewById(R.id.signature_rv);
        signatureView = findViewById(R.id.single_tv);
        addSignatureLayout = findViewById(R.id.add_signature_rl);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A missing file closes the screen before the pre-draw listener is registered, so no
        // decode is attempted.
        if (!new File(imagePath).exists()) {
            finish();
            return;
        }
        // The view's size is only known after layout, so decoding waits for the first pre-draw;
        // the listener removes itself so the full-size decode runs once.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (measuredHeight == DEFAULT_VALUE) {
                    measuredHeight = imageView.getMeasuredHeight();
                    measuredWidth = imageView.getMeasuredWidth();
                }
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Saved for the save step, which divides by these to convert view pixels into
                // image pixels.
                viewWidth = imageView.getWidth();
                viewHeight = imageView.getHeight();
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // Only images smaller than the view in both dimensions go through
                // ImageUtils.scaleBitmap with the view size; e.g. 800x600 in a 1080x1500 view is
                // passed on, while 1200x600 is shown as decoded.
                if (bitmap.getWidth() < measuredWidth && bitmap.getHeight() < measuredHeight) {
                    bitmap = ImageUtils.scaleBitmap(bitmap, measuredWidth, measuredHeight);
                }
                imageView.setImageBitmap(bitmap, imageView.getDisplayMatrix(), -1, -1);
                return true;
            }
        });

    }


    @Override
    public void initData() {

        // The activity is the click listener; see onClick for the add-signature button.
        addSignatureLayout.setOnClickListener(this);
    }

    public int viewWidth, viewHeight;

    @Override
    public void initListeners() {
        AppRequestManager requestManager = ImageUtils.getRequestManager(this);
        signatures = FileUtil.loadSignatures(this);
        // Covers the case where measurement already happened before this runs; otherwise the
        // pre-draw listener shows the image.
        if (measuredWidth != DEFAULT_VALUE) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap.getWidth() < measuredWidth && bitmap.getHeight() < measuredHeight) {
                bitmap = ImageUtils.scaleBitmap(bitmap, measuredWidth, measuredHeight);
            }
            imageView.setImageBitmap(bitmap, imageView.getDisplayMatrix(), -1, -1);
        }
        signatureAdapter = new SignatureAdapter(this, signatures, requestManager);
        // One span with horizontal orientation lays the signatures out as a single scrolling row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        signatureRecyclerView.setLayoutManager(layoutManager);
        signatureRecyclerView.setHasFixedSize(true);
        signatureRecyclerView.setAdapter(signatureAdapter);
        // Delete is a no-op here; selecting an item replaces the overlay with that signature.
        signatureAdapter.listener = new SignatureMergeListener() {
            @Override
            public void onDelete(CacheEntry signature) {
            }

            @Override
            public void onSelected(int index) {
                showSignatureAt(index);
            }
        };

        // The first stored signature is shown by default; with none left (all deleted here before
        // the screen was recreated) the view stays empty until one is drawn.
        if (signatures.size() == 0) {
            signatureView.setEditable(true);
            return;
        }
        // The entry's key is decoded as a file path, requested at 400 by 400, so the overlay size
        // depends on that sampling.
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(signatures.get(0).key, 400, 400);
        signatureView.setCenterPoint(computeCenterPoint(bitmap.getWidth()));
        signatureView.setImageBitmap(bitmap, handler,false);
        signatureView.setEditable(true);
        // The back bitmap matches the signature's size and is filled with the sign_back colour.
        signatureView.setBackBitmap(createBlankBitmap(bitmap),false);
        signatureView.invalidate();

    }

    /**
     * Returns a new ARGB_8888 bitmap of the given bitmap's width and height filled with the
     * sign_back colour; the source bitmap is only read for its size.
     */
    public Bitmap createBlankBitmap(Bitmap bitmap) {
        Bitmap blankBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        blankBitmap.eraseColor(ContextCompat.getColor(Signature_MergeActivity.this, R.color.sign_back));
        return blankBitmap;
    }

    /**
     * Places the overlay's center near the bottom-right: x is screen width minus half the
     * signature width (integer division) minus 36dp, y is screen height minus 200dp minus the
     * status bar height. For a 1080x2160 screen at density 3, a 400-wide signature and a 72px
     * status bar, x = 1080 - 200 - 108 = 772 and y = 2160 - 600 - 72 = 1488. The status bar height
     * is read through reflection on the platform's internal dimen class; if that fails it stays 0
     * and y is just 1560.
     */
    public final PointF computeCenterPoint(int signBitWidth) {
        PointF center = new PointF();
        float a = displayMetrics.widthPixels - signBitWidth / 2 - ImageUtils.dpToPx(Signature_MergeActivity.this, 36);
        int b = displayMetrics.heightPixels - ImageUtils.dpToPx(Signature_MergeActivity.this, 200);
        int statusHeight = 0;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        center.set(a, b - statusHeight);
        return center;
    }

    /**
     * Shows the signature at the adapter's index with the same decode, placement and back bitmap
     * as the initial display, but leaves the editable flag as it was.
     */
    public final void showSignatureAt(int index) {
        selectedIndex = index;
        signatureView.invalidate();
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(signatures.get(index).key, 400, 400);
        signatureView.setCenterPoint(computeCenterPoint(bitmap.getWidth()));
        signatureView.setImageBitmap(bitmap, handler,false);
        signatureView.setBackBitmap(createBlankBitmap(bitmap),false);
    }

    /**
     * Any return from request 11 reloads the list regardless of resultCode, so a cancelled drawing
     * still refreshes; an empty list clears the overlay, otherwise the first signature is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {

            signatures = FileUtil.loadSignatures(this);
            signatureAdapter.signatures = signatures;
            signatureAdapter.notifyDataSetChanged();
            if (signatures.size() == 0) {
                signatureView.invalidate();
                signatureView.setImageBitmap(null, handler,false);
                signatureView.setBackBitmap(null,false);
            } else {
                showSignatureAt(0);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The path is restored before super.onCreate so it is set for the code that runs from there;
     * initViews overwrites it when the intent has extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("path");

        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Nothing is saved when imagePath is null, so a restore then leaves it null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (imagePath != null) {
            outState.putString("path", imagePath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_signature_rl) {
            // At most 10 signatures; at 10 or more a dialog is shown instead of opening the
            // drawing screen.
            if (signatures.size() < 10) {
                Intent intent = new Intent();
                intent.setClass(this, Signature_DrawActivity.class);
                startActivityForResult(intent, 11);
            } else {
                AlertDialog.Builder dialogmsgBuilder = new AlertDialog.Builder(this);
                dialogmsgBuilder.setMessage(getResources().getString(R.string.addmaxsignture))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                null).create().show();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_signaturemergemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            // Without isgold the save item opens IAPActivity with fromwhich 3 and the screen stays
            // open.
            if (MyApplication.isgold) {
                Bitmap signBit = signatureView.getImageBitmap();
                // With no signature bitmap nothing is merged or written and the screen simply
                // finishes.
                if (signBit != null) {
                    // Android Matrix values: index 0 is the x scale, 2 and 5 are the x and y
                    // translation of the current zoom and pan.
                    float[] value = new float[9];
                    imageView.getDisplayMatrix().getValues(value);

                    // The signature scaled to the overlay view's size; its width and height stand
                    // for the signature's size on screen.
                    Bitmap scBit = ImageUtils.scaleBitmap(signBit, signatureView.getViewWidth(), signatureView.getViewHeight());
                    try {
                        float scale = value[0];
                        float translateX = value[2];
                        float translateY = value[5];
                        File file = new File(imagePath);

                        Bitmap targetBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
                        Bitmap bitmap = null;
                        Bitmap resultBitmap;
                        // Picks the dimension that limits the fit: a relatively wider image fills
                        // the view's width and leaves equal bands above and below. E.g. a
                        // 3000x2000 image in a 1000x1500 view: 3.0 > 1.33, factor 3, shown height
                        // 666.7, band (1500 - 666.7) / 2 = 416.7 per side.
                        if (targetBitmap.getWidth() * 1.0f / viewWidth > (targetBitmap.getHeight() * 1.0f / viewHeight)) {
                            // Signature size in image pixels is on-screen size times factor
                            // divided by zoom; the int products are divided before the float
                            // scale, so fractions are dropped. A 300-wide overlay at factor 3 and
                            // scale 1 becomes 900.
                            bitmap = ImageUtils.scaleBitmap(signBit, (int) (scBit.getWidth() * targetBitmap.getWidth() / viewWidth / scale),
                                    (int) (scBit.getHeight() * targetBitmap.getWidth() / viewWidth / scale));
                            // Only the vertical band is removed in this branch, since the width
                            // leaves no horizontal band. With scale 1 and no pan, left distance
                            // 200 gives dx = 600 and top distance 500 gives dy = (500 - 416.7) * 3
                            // = 250.
                            float dx = (signatureView.getLeftDistance()) * targetBitmap.getWidth() / (viewWidth * 1.0f) / scale - translateX / scale * targetBitmap.getWidth() / (viewWidth * 1.0f);
                            float dy = (signatureView.getTopDistance() - (viewHeight * 1.0f - targetBitmap.getHeight() * 1.0f * viewWidth / targetBitmap.getWidth()) / 2 * scale) * targetBitmap.getWidth() * 1.0f / (viewWidth * 1.0f) / scale - translateY / scale * targetBitmap.getWidth() / (viewWidth * 1.0f);
                            // The overlay's center point is mapped with the same formulas as the
                            // top-left corner, so mergeSignature gets both corner and center in
                            // image pixels.
                            float realX = signatureView.getCenterPoint().x * targetBitmap.getWidth() * 1.0f / (viewWidth * 1.0f) / scale - translateX / scale * targetBitmap.getWidth() / (viewWidth * 1.0f);
                            float realY = (signatureView.getCenterPoint().y - (viewHeight * 1.0f - targetBitmap.getHeight() * 1.0f * viewWidth / targetBitmap.getWidth()) / 2 * scale) * targetBitmap.getWidth() * 1.0f / (viewWidth * 1.0f) / scale - translateY / scale * targetBitmap.getWidth() / (viewWidth * 1.0f);
                            // Only in this branch is dy truncated to int before merging.
                            resultBitmap = ImageUtils.mergeSignature(targetBitmap, bitmap, dx, (int) dy, realX, realY, signatureView);
                        } else {
                            // Height-limited case: the image fills the view's height, so the
                            // horizontal band is removed from x positions and the factor is image
                            // height over view height.
                            bitmap = ImageUtils.scaleBitmap(signBit, (int) (scBit.getWidth() * targetBitmap.getHeight() / viewHeight / scale),
                                    (int) (scBit.getHeight() * targetBitmap.getHeight() / viewHeight / scale));
                            float dx = (signatureView.getLeftDistance() - (viewWidth * 1.0f - targetBitmap.getWidth() * 1.0f * viewHeight / targetBitmap.getHeight()) / 2 * scale) * targetBitmap.getHeight() / (viewHeight * 1.0f) / scale - translateX / scale * targetBitmap.getHeight() / (viewHeight * 1.0f);
                            float dy = (signatureView.getTopDistance()) * targetBitmap.getHeight() / (viewHeight * 1.0f) / scale - translateY / scale * targetBitmap.getHeight() / (viewHeight * 1.0f);
                            // The band here is cast to int before scaling back, so realX may
                            // differ from dx by a fraction of a view pixel.
                            float realX = (signatureView.getCenterPoint().x - (int) ((viewWidth * 1.0f - targetBitmap.getWidth() * 1.0f * viewHeight / targetBitmap.getHeight()) / 2 * scale)) * targetBitmap.getHeight() / (viewHeight * 1.0f) / scale - translateX / scale * targetBitmap.getHeight() / (viewHeight * 1.0f);
                            float realY = signatureView.getCenterPoint().y * targetBitmap.getHeight() / (viewHeight * 1.0f) / scale - translateY / scale * targetBitmap.getHeight() / (viewHeight * 1.0f);
                            resultBitmap = ImageUtils.mergeSignature(targetBitmap, bitmap, dx, dy, realX, realY, signatureView);
                        }

                        // The merged image overwrites the source file as JPEG at quality 85 before
                        // the rename below.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                        String filename = file.getName();
                        // The file name is expected to be a 21-character timestamp and id, then a
                        // numeric state, then a 4-character extension; a shorter name or a
                        // non-numeric state throws and the catch below tells the user, leaving the
                        // overwritten file unrenamed.
                        String filedatetime = filename.substring(0, 21);
                        // Last character of the 21-character prefix, carried into the new name.
                        String camscanid = (filedatetime.substring(filedatetime.length() - 1));

                        String filestate = filename.substring(21, filename.length() - 4);

                        int mstate = Integer.parseInt(filestate);
                        Timestamp ts = new Timestamp(System.currentTimeMillis());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        // A 17-digit millisecond timestamp replaces the old prefix, followed by
                        // ImageUtils.getPrefixCode for the parsed state and the carried character.
                        String newfiledatetime = sdf.format(ts);
                        newfiledatetime = newfiledatetime + ImageUtils.getPrefixCode(mstate);
                        newfiledatetime = newfiledatetime + camscanid;
                        String newfilename = newfiledatetime + ImageUtils.getSuffixCode(mstate);
                        // The new name always ends in ".jpg", whatever the old extension was.
                        String filedir = file.getParentFile().getPath() + "/" + newfilename + ".jpg";
                        File newFile = new File(filedir);
                        file.renameTo(newFile);//重命名

                        // Passes the old and new prefixes so FileUtil can rename its related
                        // entries to match the renamed image.
                        FileUtil.renameImagePair(this,filedatetime,newfiledatetime);


                        // Bitmaps are recycled only after the file is written; this includes the
                        // overlay's own bitmap, and the screen finishes right after.
                        if (!resultBitmap.isRecycled()) {
                            resultBitmap.recycle();//回收图片所占的内存
                        }
                        if (!targetBitmap.isRecycled()) {
                            targetBitmap.recycle();//回收图片所占的内存
                        }
                        if (!signBit.isRecycled()) {
                            signBit.recycle();//回收图片所占的内存
                        }
                        if (bitmap != null) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    } catch (Exception e) {
                        // the user is told and stays on the screen
                        Toast.makeText(this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
                        // Returning here skips finish and the change notifications, leaving the
                        // screen open.
                        return false;
                    }
                    // Posted only after a successful write so the gallery and main screen reload
                    // the renamed file.
                    EventBus.getDefault().post("imagegallerydatachanged");
                    ImageUtils.notifyMainDataChanged();
                }
                finish();
            } else {
                Intent intent = new Intent(this, IAPActivity.class);
                intent.putExtra("fromwhich", 3);
                startActivity(intent);
            }

            // The item is reported as not handled after both the save and purchase paths.
            return false;
        }
        return false;
    }

    /**
     * The signature list's listener; SignatureClickListener and SignatureLongClickListener reach
     * this screen through activity.
     */
    public abstract class SignatureMergeListener implements SignatureAdapter.SignatureCallback {
        /**
         * The enclosing activity instance, which handlers built on this listener use to reach the
         * screen.
         */
        public final Signature_MergeActivity activity = Signature_MergeActivity.this;

        public abstract void onDelete(CacheEntry signature);

        public abstract void onSelected(int index);
    }
}
