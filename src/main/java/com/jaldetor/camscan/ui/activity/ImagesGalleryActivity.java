/*
 * Shows the pages of one scanned document as a swipeable image pager and a matching OCR text
 * pager, and acts on the current page. The page list is loaded from the document folder given in
 * the launch extras, and one shared position index selects the page in whichever pager is visible.
 * The page actions are rotating the image file in place, running cloud OCR and saving its text,
 * adding a signature, sharing, recropping and deleting. OCR is limited for non-gold users by a
 * free-try counter kept in preferences. Event bus messages reload the pages after outside changes
 * or refresh icons after a purchase.
 */
package com.jaldetor.camscan.ui.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.tablayout.SegmentTabLayout;

import android.graphics.drawable.Drawable;

import app.util.ImageUtils;

import app.adapter.LocalImagePagerAdapter;
import app.adapter.TextPagerAdapter;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.filemenu.FileUtil;
import app.gallery2.GalleryCallback;
import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.callback.GalleryListener;
import app.callback.LocalGalleryListener;
import app.glide.AppRequestBuilder;
import app.model.ImageOptions;
import app.pdf2.CloudOcr;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Hosts both pagers and every page action, and is the click, OCR-result and local-gallery listener
 * for its own views and adapters.
 */
public class ImagesGalleryActivity extends HomeKeyActivity implements GalleryListener, CloudOcr.OcrCallback, LocalGalleryListener {
    public AppRequestManager imageLoader;
    /**
     * The page list is handed to both pager adapters, so the image tab, text tab and position
     * index must stay in step with it; it is replaced on reload and shrunk on delete.
     */
    public ArrayList<ImageOptions> pages=new ArrayList<>();
    public String path;
    /**
     * Zero-based index of the current page, shared by both pagers and used as the view tag to find
     * a page's view in either one.
     */
    public  int position;
    public ViewPager textPager;
    /**
     * Result of FileUtil.findJpgPath for the current page; null hides the recrop menu item and
     * makes the recrop action do nothing.
     */
    public String recropPath;
    /**
     * Guards the rotate action so a second tap is ignored until the background rotation ends on
     * the UI thread.
     */
    public boolean rotating = false;
    /**
     * True while the image tab is shown, false for the text tab; it is saved across recreation.
     */
    public boolean showImage=true;
    /**
     * onResult also treats a value of 1 like 2 and additionally switches the page's layout from
     * its no-text state to its text state.
     */
    public int ocrMode=0;//0 for ocr 2 for reocr
    public FirebaseAnalytics analytics;
    /**
     * Set when a share export finishes outside a resume and cleared in onResume.
     */
    public boolean pendingRefresh = false;
    public ImageView ocrImage,signatureImage,reocrImage;
    public LinearLayout imageLayout,rotateLayout,shareLayout,ocrLayout,signatureLayout,textLayout,readOcrLayout,editOcrLayout,reocrLayout,ocrCopyLayout,ocrShareLayout;
    public LocalImagePagerAdapter imageAdapter;
    public TextPagerAdapter textAdapter;
    public AppPrefs preferences;
    public ProgressBar progressBar;
    public AppBarLayout appBar;
    public ViewPager viewPager;
    public SegmentTabLayout tabLayout;
    public FrameLayout addFrameLayout;
    public TextView pageNumText;
    /**
     * The single loading dialog, used both by rotation and by OCR; each replaces it with a new one
     * before showing.
     */
    public Dialog dialog;
    public CloudOcr ocrTask;
    public Toolbar toolbar;
    public MenuItem recropItem,deleteItem;
    public static final int DEFAULT_VALUE = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_imagesgallery;
    }

    @Override
    public void initViews() {
        analytics = FirebaseAnalytics.getInstance(ImagesGalleryActivity.this);
        imageLoader = ImageUtils.getRequestManager(this);
        // Registration is needed for onEvent to receive the string messages; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        toolbar =  findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }

        });
        pageNumText = findViewById(R.id.pages_num_tv);
        viewPager = findViewById(R.id.viewpager);
        progressBar = findViewById(R.id.progress_bar);
        textPager = findViewById(R.id.textviewpager);
        imageLayout=findViewById(R.id.image_lin);
        textLayout=findViewById(R.id.txt_lin);
        rotateLayout=findViewById(R.id.rorate_rl);
        ocrLayout=findViewById(R.id.ocr_rl);
        readOcrLayout=findViewById(R.id.readocr_rl);
        signatureLayout=findViewById(R.id.signature_rl);
        shareLayout=findViewById(R.id.share_rl);
        editOcrLayout =findViewById(R.id.edit_ocr);
        reocrLayout=findViewById(R.id.ocr_reocr_rl);
        ocrCopyLayout=findViewById(R.id.ocr_copy_rl);
        ocrShareLayout=findViewById(R.id.ocr_share_rl);
        tabLayout =  findViewById(R.id.tablayout);
        appBar =  findViewById(R.id.appbar);
        // Tab 0 is the image view and tab 1 the text view, which is the mapping onTabSelect and
        // showImage rely on.
        tabLayout.setTabData(new String[]{getResources().getString(R.string.imagetype), getResources().getString(R.string.texttype)});
        preferences=AppPrefs.getInstance(this);
        ocrImage=findViewById(R.id.ocr_iv);
        signatureImage=findViewById(R.id.signature_iv);
        reocrImage=findViewById(R.id.reocr_iv);
        addFrameLayout=findViewById(R.id.addframelayout);

    }

    public final void animateLayout(int direction) {   //direction==1 expand   direction!=1 shrink
        // Both the app bar and the image action row animate between zero height and this 56 dp
        // height in pixels.
        int barHeight = ImageUtils.dpToPx(this, 56.0F);
        int startViewHeight;
        int endViewHeight ;
        if (direction == 1) {
            startViewHeight =0;
            endViewHeight = barHeight;
        }
        else {
            startViewHeight =barHeight;
            endViewHeight = 0;
        }

        // Each frame gives both views a fresh LayoutParams with the animated height, so they grow
        // or shrink together over 500 ms.
        final ValueAnimator animator = ValueAnimator.ofInt(startViewHeight, endViewHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // A new RelativeLayout.LayoutParams is made on every frame, so any other layout
                // rules the app bar had are replaced by plain width and height.
                appBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (Integer) animator.getAnimatedValue()));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (Integer) animator.getAnimatedValue());
                imageLayout.setLayoutParams(params);
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    @Override
    public void initData() {
        rotateLayout.setOnClickListener(this);
        ocrLayout.setOnClickListener(this);
        readOcrLayout.setOnClickListener(this);
        signatureLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        editOcrLayout.setOnClickListener(this);
        reocrLayout.setOnClickListener(this);
        ocrCopyLayout.setOnClickListener(this);
        ocrShareLayout.setOnClickListener(this);
        pageNumText.setOnClickListener(this);
        // The first tab follows showImage, which may already hold the value restored in onCreate.
        if(showImage)  tabLayout.setCurrentTab(0);
        else tabLayout.setCurrentTab(1);
        tabLayout.setOnTabSelectListener(new TabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab 0 means the image view; showCurrentView then switches pagers and keeps the
                // same position.
                showImage=position==0;
                showCurrentView();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The image pager's selection becomes the shared position, so later actions work
                // on the page now on screen.
                position=i;
                String source=pages.get(position).fileName;
                // Recropping needs the page's separate source JPG; when none is found the menu
                // item is hidden for this page.
                recropPath=FileUtil.findJpgPath(ImagesGalleryActivity.this, source);
                if(recropPath!=null){
                    if(recropItem!=null) recropItem.setVisible(true);
                }
                else {
                    if(recropItem!=null) recropItem.setVisible(false);
                }
                // A page with saved OCR text offers "read OCR" in place of "run OCR"; the same
                // test appears in showCurrentView.
                if(FileUtil.findTextPath(ImagesGalleryActivity.this, source)!=null) {
                    ocrLayout.setVisibility(View.GONE);
                    readOcrLayout.setVisibility(View.VISIBLE);
                }else{
                    ocrLayout.setVisibility(View.VISIBLE);
                    readOcrLayout.setVisibility(View.GONE);
                }
                updatePageCount();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        textPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The text pager's selection also updates the shared position, so switching back
                // to images lands on the same page.
                position=i;
                String source=pages.get(position).fileName;
                // Copy and share actions for text are only shown for pages whose text file exists.
                if(FileUtil.findTextPath(ImagesGalleryActivity.this, source)!=null) textLayout.setVisibility(View.VISIBLE);
                else textLayout.setVisibility(View.GONE);
                updatePageCount();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void initListeners() {
        if(MyApplication.isgold){
            signatureImage.setImageResource(R.mipmap.signature_iv);
        }
        else {
            signatureImage.setImageResource(R.mipmap.signature_gold_iv);
        }
        updateOcrIcons();
        // The activity is passed both as context and as the callback that receives onResult or
        // onFailure.
        ocrTask = new CloudOcr(this, this);
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            // A missing "path" extra gives an empty string, and a missing bundle leaves any
            // restored value in place.
            path=bundle.getString("path","");
            position=bundle.getInt("position",0);
        }
        // With no usable path the list stays empty, and the next check closes the screen.
        if(path!=null && !path.equals("")) pages= FileUtil.loadFilesSortedByPage(ImagesGalleryActivity.this, path);
        if(pages.size()==0){
            finish();
        }
        else{
            showCurrentView();


            updatePageCount();
            updateRecropMenu();
        }

    }

    /**
     * Clamps position to the list and refreshes recropPath and the recrop item; for example, with
     * 3 pages and position 5 it falls back to page 0.
     */
    public final void updateRecropMenu() {
        if (position>=pages.size()) position=0;
        recropPath= FileUtil.findJpgPath(this, pages.get(position).fileName);
        if(recropPath!=null){
            // The menu item may not exist yet; onCreateOptionsMenu applies recropPath itself when
            // it does.
            if(recropItem!=null) recropItem.setVisible(true);
        }
        else {
            if(recropItem!=null) recropItem.setVisible(false);
        }
    }



    /**
     * Non-gold users who have used two free OCR runs see the gold variants of the OCR and re-OCR
     * icons; everyone else sees the plain ones.
     */
    public final void updateOcrIcons() {
        if(!MyApplication.isgold&&preferences.getFreeTryOcrTimes()>=2){
            ocrImage.setImageResource(R.mipmap.ocr_gold_iv);
            reocrImage.setImageResource(R.mipmap.reocr_gold_iv);
        }
        else {
            ocrImage.setImageResource(R.mipmap.ocr_iv);
            reocrImage.setImageResource(R.mipmap.reocr_iv);
        }
    }

    public final void updatePageCount() {
        // Shown as one-based, so position 0 in a 4-page document reads "1/4".
        pageNumText.setText((position+1)+"/"+pages.size());
    }

    /**
     * Shows the pager for the current tab at the shared position and sets the toolbar items and
     * action rows for that tab and page.
     */
    public final void showCurrentView(){
        String source=pages.get(position).fileName;
        if(showImage){
            updateRecropMenu();
            if(deleteItem!=null) deleteItem.setVisible(true);
            // The image adapter is created only on the first show; after that only the page is
            // moved.
            if(imageAdapter==null){
                imageAdapter=new LocalImagePagerAdapter(this, pages, imageLoader);
                imageAdapter.listener=this;
                viewPager.setAdapter(imageAdapter);
                viewPager.setCurrentItem(position,false);
            }else{
                viewPager.setCurrentItem(position,false);
            }
            viewPager.setVisibility(View.VISIBLE);
            textPager.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);
            if(FileUtil.findTextPath(ImagesGalleryActivity.this, source)!=null) {
                ocrLayout.setVisibility(View.GONE);
                readOcrLayout.setVisibility(View.VISIBLE);
            }else{
                ocrLayout.setVisibility(View.VISIBLE);
                readOcrLayout.setVisibility(View.GONE);
            }
        }
        else {
            // Recrop and delete work on image files, so both menu items are hidden on the text
            // tab.
            if(recropItem!=null) recropItem.setVisible(false);
            if(deleteItem!=null) deleteItem.setVisible(false);
            // The text adapter also receives this activity as its listener and is likewise created
            // once, on the first visit to the text tab.
            if(textAdapter==null){
                textAdapter=new TextPagerAdapter(this, pages, this);
                textPager.setAdapter(textAdapter);
                textPager.setCurrentItem(position,false);
            }else{
                textPager.setCurrentItem(position,false);
            }
            viewPager.setVisibility(View.GONE);
            textPager.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            // The text action row follows whether this page has OCR text, as in the text pager's
            // page listener.
            if(FileUtil.findTextPath(ImagesGalleryActivity.this, source)!=null) textLayout.setVisibility(View.VISIBLE);
            else textLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Pages are found by their position tag; if the text page is not currently built,
            // nothing is refreshed here.
            View currView = textPager.findViewWithTag(position);
            if (currView != null) {
                TextView textView = currView.findViewById(R.id.text_tv);
                String source=pages.get(position).fileName;
                // The text is read back from the file so edits made in OcrViewActivity show up on
                // the current page.
                String textPath= FileUtil.findTextPath(ImagesGalleryActivity.this, source);
                if (textPath!= null)
                    textView.setText(FileUtil.readText(new File(textPath)));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rorate_rl:
                if(!rotating){
                    if (dialog != null) {
                        dialog = null;
                    }
                    // The loading dialog stays up until the background work posts back to the UI
                    // thread.
                    dialog = FileDialogs.createLoadingDialog(this, "");
                    dialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            // While this flag is true, further taps on rotate are ignored. The UI
                            // runnables below set it back to false.
                            rotating = true;
                            Matrix matrix = new Matrix();
                            // A positive angle turns the image a quarter turn clockwise in
                            // Android's coordinate system.
                            matrix.postRotate(90.0F);
                            // In this class filePath holds the full file path of the page and
                            // fileName holds only its file name. The two must be updated together,
                            // as the UI runnable below does.
                            final String oldPath = pages.get(position).filePath;
                            File file = new File(oldPath);
                            try {
                                FileInputStream in = new FileInputStream(file);
                                // The whole file is decoded, turned and written back as JPEG at
                                // quality 100 to the same file before any renaming.
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                                Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                                bos.close();
                                bitmap.recycle();

                                String fileName=file.getName();
                                // The name is taken as a 21-character head followed by a page
                                // order and a four-character extension; the head's last character
                                // is reused as documentId.
                                String oldHeadName= fileName.substring(0, 21);
                                String documentId=oldHeadName.substring(oldHeadName.length()-1);
                                // This throws NumberFormatException if anything other than digits
                                // sits between position 21 and the extension. The catch below
                                // ends the rotation after the image has already been rewritten.
                                int order=Integer.parseInt(fileName.substring(21, fileName.length()-4));
                                Timestamp ts = new Timestamp(System.currentTimeMillis());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                                // The pattern always yields 17 digits, to which the prefix code
                                // for the order and documentId are appended, making the new head.
                                String time = sdf.format(ts);
                                String timestamp=time+ ImageUtils.getPrefixCode(order)+documentId;
                                String newName =timestamp+ ImageUtils.getSuffixCode(order);

                                // The renamed file stays in the document folder given by path,
                                // under the new timestamped name.
                                final String newPath = path + "/" + newName + ".jpg";
                                final File newFile = new File(newPath);
                                file.renameTo(newFile);
                                //rename text file
                                recropPath= FileUtil.renameImagePair(ImagesGalleryActivity.this, oldHeadName, timestamp);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        // The model is updated only on the UI thread, after the
                                        // file on disk has already been renamed.
                                        pages.get(position).filePath=newPath;
                                        pages.get(position).fileName=newFile.getName();
                                        // reload the renamed file into the current page
                                        ImageViewTouch loadTarget = (ImageViewTouch)viewPager.findViewWithTag(position).findViewById(R.id.image);
                                        AppRequestBuilder<Drawable> requestBuilder = imageAdapter.requestBuilder;
                                        requestBuilder.load(newPath)
                                                .into(loadTarget);
                                        ImageViewTouch currView = (ImageViewTouch)viewPager.findViewWithTag(position).findViewById(R.id.image);
                                        // The rotated bitmap in memory is also put straight into
                                        // the current page view, alongside the load of the new
                                        // file.
                                        currView.setImageBitmap(resultBitmap);
                                        // Tells the rest of the app that document files changed.
                                        ImageUtils.notifyMainDataChanged();
                                        rotating = false;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // a failed turn takes the spinner down and lets rotate run again
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        rotating = false;
                                    }
                                });
                            }
                        }
                    }).start();
                }
                break;
            case R.id.ocr_rl:
                // Mode 0 means that after the result the OCR viewer is opened for the page.
                ocrMode=0;
                startOcr();
                break;
            case R.id.readocr_rl:
            case R.id.edit_ocr:
                Intent ocrIntent = new Intent(this, OcrViewActivity.class);
                // The viewer receives the full file path of the page, not just its name.
                ocrIntent.putExtra("imagepath", pages.get(position).filePath);
                startActivityForResult(ocrIntent, 1);
                break;
            case R.id.ocr_reocr_rl:
                // Mode 2 writes the new result straight into the visible text page and does not
                // open the viewer.
                ocrMode=2;
                startOcr();
                break;
            case R.id.signature_rl:
                // With at least one saved signature the user goes to merging; otherwise they first
                // draw one, and "fromgallery" marks where the draw screen was opened from.
                if(FileUtil.loadSignatures(this).size()>0){
                    Intent intent = new Intent(this, Signature_MergeActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("path",pages.get(position).filePath);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(this, Signature_DrawActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("path",pages.get(position).filePath);
                    bundle.putBoolean("fromgallery",true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.ocr_copy_rl:
                // Reads whatever the current text page shows, including text set directly by a
                // re-OCR.
                TextView textView =textPager.findViewWithTag(position).findViewById(R.id.text_tv);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", textView.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this,getResources().getString(R.string.copytoclipboard),Toast.LENGTH_SHORT).show();
                break;
            case R.id.ocr_share_rl:
                TextView sharedTextView =textPager.findViewWithTag(position).findViewById(R.id.text_tv);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT,sharedTextView.getText().toString());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "share"));
                break;
            case R.id.pages_num_tv:
                // The page jump moves the shown pager; its page listener updates the count.
                new FileDialogs(this).showPageJumpDialog(pages.size(), position, new FileDialogs.PageJumpListener() {
                    @Override
                    public void onPageSelected(int index) {
                        position = index;
                        showCurrentView();
                    }
                });
                break;
            case R.id.share_rl:
                ArrayList<ImageOptions> files = new ArrayList<>();
                // Only the current page is shared.
                files.add(pages.get(position));
                new FileDialogs(this).showShareDialog(null, files, true, false, new FileDialogs.ExportCallback() {
                    @Override
                    public void onExportFailed(int shareType) {
                    }

                    @Override
                    public void onExportReady(String exportType, boolean fromResume) {
                        Bundle bundle = new Bundle();
                        bundle.putString("key", exportType);
                        // The event name depends on the document limit setting; the export type is
                        // logged as "key" either way.
                        if(preferences.isLimitDoc()){
                            analytics.logEvent("shareapplimit", bundle);
                        }
                        else {
                            analytics.logEvent("shareapp", bundle);
                        }
                        if (!fromResume) {
                            pendingRefresh = true;
                        }
                    }
                });
                break;
        }
    }

    /**
     * Gold users run OCR as paid. Others are sent to the purchase screen after two free tries, see
     * a one-time explanation before their first try, or run a free try directly.
     */
    public final void startOcr() {
        if (MyApplication.isgold) {
            runOcr(false);
        }
        else {
            if(preferences.getFreeTryOcrTimes()>=2) {
                Intent intent = new Intent(ImagesGalleryActivity.this, IAPActivity.class);
                intent.putExtra("fromwhich",2);
                startActivity(intent);
            }else if (preferences.getFreeTryOcrTimes()==0&&!preferences.prefs.getBoolean("hastryocr",false)){
                preferences.prefs.edit().putBoolean("hastryocr",true).commit();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title=getResources().getString(R.string.showtryocrtitle);
                String message=getResources().getString(R.string.showtryocrtip);
                builder.setTitle(title).setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OCR only starts from the OK button; closing the dialog another way runs
                        // nothing.
                        runOcr(true);
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
            else
                runOcr(true);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(ImagesGalleryActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_imagesgallerymenu, menu);
        recropItem = menu.findItem(R.id.recrop);
        deleteItem = menu.findItem(R.id.delete);
        // recropPath may have been set by updateRecropMenu before the menu existed, so it is
        // applied here.
        if(recropPath!=null){
            if(recropItem!=null) recropItem.setVisible(true);
        }
        else {
            if(recropItem!=null) recropItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.delete:
                // The final false argument is passed to the delete dialog; the callbacks below run
                // once the page file is deleted.
                new FileDialogs(this).showDeleteDialog(this.pages.get(position).filePath, new FileDialogs.DeleteCallback() {
                    @Override
                    public void onDeleteStarted() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDeleted() {
                        progressBar.setVisibility(View.GONE);
                        // Removes the deleted page from the shared list that both adapters hold.
                        pages.remove(position);
                        ImageUtils.notifyMainDataChanged();
                        if (pages.size() == 0) {
                            imageAdapter.refresh();
                            // Deleting the last page also deletes the whole document folder and
                            // closes the screen.
                            FileUtil.deletePath(ImagesGalleryActivity.this, path);
                            finish();
                        } else {
                            // A new adapter is set so the image pager rebuilds its pages from the
                            // shorter list.
                            imageAdapter=new LocalImagePagerAdapter(ImagesGalleryActivity.this, pages, imageLoader);
                            imageAdapter.listener=ImagesGalleryActivity.this;
                            viewPager.setAdapter(imageAdapter);
                            // the text tab's adapter holds the same list
                            if (textAdapter != null) textAdapter.notifyDataSetChanged();
                            // For example, deleting the third of three pages moves position from 2
                            // to 1; deleting the first page keeps 0, which is now the old second
                            // page.
                            if(position!=0) position--;
                            viewPager.setCurrentItem(position);
                            updatePageCount();
                        }
                    }
                }, false);
                break;
            case R.id.recrop:
                // Opens the crop screen on the page's source JPG in recrop mode, along with the
                // page's current file name.
                if(recropPath!=null){
                    Intent intent = new Intent(this, AutoCropActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("filepath", recropPath);
                    bundle.putBoolean("recrop",true);
                    bundle.putString("itemname",pages.get(position).fileName);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pendingRefresh) {
            pendingRefresh = false;
            if(MyApplication.isgold){

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("path", path);
        outState.putInt("position", position);
        outState.putBoolean("showimage",showImage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            path=savedInstanceState.getString("path");
            position=savedInstanceState.getInt("position",0);
            showImage=savedInstanceState.getBoolean("showimage",showImage);
            Log.v("mtest", "saveinstance" + position + "  " + path);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Logs whether this run is a free try or a gold run, shows the waiting dialog and sends the
     * current page's image to the OCR client.
     */
    public final void runOcr(boolean isfree) {
        Bundle bundle = new Bundle();
        if(isfree) bundle.putString("key", "ocrtry");
        else bundle.putString("key", "ocrgold");
        analytics.logEvent("actions", bundle);

        if (dialog != null) {
            dialog = null;
        }
        dialog = FileDialogs.createLoadingDialog(this, this.getResources().getString(R.string.waitfordeal));
        dialog.show();
        // The result comes back through onResult or onFailure, which dismiss the dialog.
        ocrTask.recognizeText(this, pages.get(position).filePath);
    }

    @Override
    public void onResult(String str) {
        Bundle bundle = new Bundle();
        bundle.putString("key", "ocrsuccess");
        analytics.logEvent("actions", bundle);

        if (dialog != null) {
            dialog.dismiss();
        }

        ImageUtils.notifyMainDataChanged();
        preferences.setOcrTimes(preferences.getOcrTimes()+1);
        // The free-try counter rises by one per successful run until it reaches 2, the limit
        // checked in startOcr and updateOcrIcons.
        if (preferences.getFreeTryOcrTimes() <2) {
            int tryTimes = preferences.getFreeTryOcrTimes();
            preferences.prefs.edit().putInt("freetryocrtimes", tryTimes + 1).apply();
        }
        updateOcrIcons();
        String source=pages.get(position).fileName;
        try {
            // This local path hides the document folder field; the text goes to a hidden folder
            // under the app's external files directory.
            String path = getExternalFilesDir("").toString();
            File file = new File((path + "/CamScan/.Picture/"));
            if (!file.exists()) {
                file.mkdirs();
            }
            String oldHeadName = source.substring(0, 21);
            // The text file is named after the page's 21-character head with a leading dot, which
            // ties it to the image across renames that keep the same head.
            final File txtFile = new File(file.getPath() + "/." + oldHeadName + ".txt");
            if (!txtFile.exists()) {
                new File(txtFile.getParent()).mkdirs();
                txtFile.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(txtFile);
            outputStream.write(str.getBytes());
            // Any error while saving is only printed, so the recognised text is still shown or
            // opened below.
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ocrMode == 2||ocrMode==1) {
            // Re-OCR writes the text into the text page that is tagged with the current position.
            View currView = textPager.findViewWithTag(position);
            TextView textView = currView.findViewById(R.id.text_tv);
            textView.setText(str);
            if(ocrMode==1){
                NestedScrollView scrollView = currView.findViewById(R.id.havetext_rl);
                LinearLayout linearLayout = currView.findViewById(R.id.notext_rl);
                linearLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // After a first OCR the page switches to "read OCR" and the viewer opens with request
            // code 1, whose return reloads the text in onActivityResult.
            ocrLayout.setVisibility(View.GONE);
            readOcrLayout.setVisibility(View.VISIBLE);
            Intent intent = new Intent(this, OcrViewActivity.class);
            intent.putExtra("imagepath", pages.get(position).filePath);
            startActivityForResult(intent, 1);
        }

    }

    @Override
    public void onFailure() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Subscribe
    public void onEvent(String str) {
        switch (str) {
            case "imagegallerydatachanged":
                // Reloads the pages from the document folder and points the image adapter at the
                // new list before showing the same position.
                pages= FileUtil.loadFilesSortedByPage(ImagesGalleryActivity.this, path);
                imageAdapter.images=pages;
                imageAdapter.refresh();
                viewPager.setAdapter(imageAdapter);
                viewPager.setCurrentItem(position);
                updateRecropMenu();
                break;
            case "purchaseok":
                // After a purchase the extra content in the frame is removed and the plain,
                // non-gold icons are shown.
                addFrameLayout.removeAllViews();
                ocrImage.setImageResource(R.mipmap.ocr_iv);
                reocrImage.setImageResource(R.mipmap.reocr_iv);
                signatureImage.setImageResource(R.mipmap.signature_iv);
                break;
        }
    }

    /**
     * The tab bar's listener as TabClickListener calls it: a tap on another tab selects it (tab 0
     * is the image view), a tap on the current tab shows the current page again.
     */
    public abstract class TabSelectListener implements GalleryCallback {
        /**
         * Called with 0 for the image tab and 1 for the text tab; the listener set in initData
         * maps this to showImage.
         */
        public abstract void onTabSelect(int position);

        public void onTabLayoutCardViewClick(boolean isTab0) {
            onTabSelect(isTab0 ? 0 : 1);
        }

        /**
         * Shows the current page again without changing the tab or position.
         */
        public void onTabLayoutCardViewRefreshClick() {
            showCurrentView();
        }
    }
}
