/*
 * Main document screen: lists scanned documents and folders, either at the root or inside one
 * folder, in a three-column grid or a single list, and runs scanning, importing, searching and
 * multi-select actions on them. The field files holds the rows on display; refreshList rebuilds it
 * from FileUtil as a search or a folder listing, requests a native ad row for non-premium users,
 * re-links selectedFiles by path and hands the result to the adapter. The toolbar has three modes,
 * normal, search (isSearching) and selection (isSelectionMode), and onbackpress leaves them in the
 * order selection, search, then the screen itself. Menu item fields stay null until
 * onCreateOptionsMenu runs, so the methods that toggle them check for null first.
 * MyApplication.isgold, settled in initListeners, decides whether ads, the buy button and the scan
 * quota from countScans apply.
 */
package com.jaldetor.camscan.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FileListAdapter;
import app.billing.AdLoadCallback;
import app.billing.AdLoadListener;
import app.billing.PurchaseManager;
import app.billing.TrialCheckRunnable;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.filemenu.FileUtil;
import app.filemenu.RenameFileClickListener;
import app.filemenu.HideKeyboardOnDismissListener;
import app.filemenu.SortOptionOneClickListener;
import app.filemenu.SortOptionThreeClickListener;
import app.filemenu.SortOptionTwoClickListener;
import app.filemenu.SortOptionZeroClickListener;
import app.glide.AppRequestManager;
import app.glide.HomeKeyActivity;
import app.listener.ItemMoveCallback;
import app.listener.MainCallback;
import app.listener.MainNavigationListener;
import app.listener.MenuTimeoutRunnable;
import app.model.ImageOptions;
import app.permission.PermissionHelper;
import app.purchase.PurchaseUploader;
import app.purchase.SyncType;
import app.touch.ItemTouchHelper;
import app.touch.TouchClearCallback;
import app.ui.dialog.BackgroundScaleListener;
import app.ui.dialog.FaxDownloadListener;
import app.ui.dialog.RateDialogListener;
import app.util.ImageUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalmerex.scanflow.ScanConfiguration;
import com.zalmerex.scanflow.ScanFlow;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.SyncAwsService;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends HomeKeyActivity implements View.OnClickListener {

    public FirebaseAnalytics analytics;
    public RelativeLayout takePhotoLayout, choosePhotoLayout, buyLayout;
    public RecyclerView recyclerView;
    public Toolbar toolbar;
    public FileListAdapter adapter;
    public static final int ZERO = 0;
    public LinearLayout showBottomLayout, shareLayout, moveLayout, deleteLayout, moreLayout, mergeLayout;
    public TextView deleteText, moreText, shareText, moveText, mergeText;
    public EditText searchEdit;
    public MenuItem renameItem, settingItem, sortItem, specialOfferItem, faxItem,selectAllItem, searchItem, cancelSearchItem, viewModeItem, newFolderItem, selectItem, shareItem;
    /**
     * isResumed is true from onResume until onPause or onDestroy; onResume checks it before
     * showing the interstitial.
     */
    public boolean isSearching, isSelectionMode, isResumed;
    public String title, externalPath,selectedNumFormat;
    /**
     * Rows the adapter shows. Each reload or search replaces the whole list, so anything holding
     * objects from the old list, such as selectedFiles, must be re-linked as refreshList does.
     * Besides documents and folders it may hold ad rows (isAd) and filler rows (isFiller), which
     * the select-all toggle skips.
     */
    public ArrayList<ImageOptions> files = new ArrayList<>();
    /**
     * Chosen rows, kept as the same objects as in files so their active flag stays in step;
     * exitSelectionMode clears it and refreshList drops entries whose path no longer appears.
     */
    public ArrayList<ImageOptions> selectedFiles = new ArrayList<>();
    /**
     * Set to true just before the scan or import permission request and passed to PermissionHelper
     * along with each permission result.
     */
    public boolean fromFolder = false, isGridView = false,isPickingImage;
    public String folderName;
    public FrameLayout adFrame;
    /**
     * Copy of selectedFiles.size() as of the last updateSelectionUi or exitSelectionMode; the
     * select-all toggle compares it with the number of selectable rows.
     */
    public int selectedCount;
    public ImageView shareIcon, moveIcon, deleteIcon, moreIcon, mergeIcon, emptyView;
    public AppPrefs settings;
    public MyApplication app;
    public CardView addPhotoCard;
    /**
     * Toolbar navigation icon for normal mode: null at the root, so no icon shows, and the back
     * arrow inside a folder. showNormalToolbar restores it after search or selection mode swapped
     * it.
     */
    public Drawable navIcon;
    public InterstitialAd interstitialAd;
    public AppRequestManager requestManager;
    /**
     * A permission request started from the More popup stores its callback here and sets
     * hasPendingPermissionCallback, so the next permission result goes to it once instead of to
     * imagePickCallback.
     */
    public PermissionHelper.PermissionCallback pendingPermissionCallback;
    public boolean hasPendingPermissionCallback = false;
    /**
     * Set by refreshList and by the "maindatachanged" event. onResume reloads when it is set and
     * then clears it; onPause clears it too. Inside a folder, onbackpress uses it to ask the main
     * list to reload.
     */
    public boolean needsRefresh = false;
    public RecyclerView.ViewHolder pendingViewHolder;
    /**
     * Shared result handler for the scan (request code 0) and import (1) buttons. Both clear the
     * application's document path, then check the free quota: premium users, or a countScans()
     * total below the "maxscans" preference (default 100), go on; everyone else is sent to the
     * purchase screen with fromwhich 0.
     */
    public PermissionHelper.PermissionCallback imagePickCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted(int requestCode) {

            switch (requestCode) {
                case 0:
                    app.setDocumentpath(null);


                    // Example: with 99 counted scans and the default limit of 100, 99 < 100 lets
                    // the scan start; at 100 the purchase screen opens instead.
                    int nums = countScans();
                    if (MyApplication.isgold || nums < settings.prefs.getInt("maxscans", 100)) {
                        // Scanner options for a new multi-page capture at JPEG quality 90, with
                        // the select color used as the highlight.
                        ScanConfiguration configuration = new ScanConfiguration();
                        configuration.highlightColor = MainActivity.this.getResources().getColor(R.color.selectcolor);
                        configuration.multiPage = true;
                        configuration.jpegQuality = 90;
                        configuration.isretake = false;
                        ScanFlow.scanWithConfiguration(MainActivity.this, configuration);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, IAPActivity.class);
                        intent.putExtra("fromwhich", 0);
                        startActivity(intent);
                    }
                    break;
                case 1:
                    app.setDocumentpath(null);
                    int nums2 = countScans();
                    if (MyApplication.isgold || nums2 < settings.prefs.getInt("maxscans", 100)) {
                        // Import opens the local image chooser, behind the same quota check as
                        // scanning.
                        Intent intent = new Intent(MainActivity.this, LocalImageChooseActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, IAPActivity.class);
                        intent.putExtra("fromwhich", 0);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Launch-time setup. It reads analytics, settings, app, toolbar and the views, so it relies on
     * initViews having assigned them. Order matters inside: the launch counter is raised before
     * the ad and rate-dialog checks, and the premium flag is settled before the banner, native ad
     * and interstitial steps read it.
     */
    @Override
    public void initListeners() {

        Bundle eventParams = new Bundle();
        eventParams.putString("key", "google");
        analytics.logEvent("compare", eventParams);

        // Premium is true when the "premiumplan" preference or the lifetime flag is set; otherwise
        // it follows MyApplication.haspurchase. Example: no plan, no lifetime and haspurchase
        // false give isgold false, so ads and the quota apply.
        if (!settings.prefs.getBoolean("premiumplan",false)&&!settings.isLifetime()) {
            if (MyApplication.haspurchase) {
                MyApplication.isgold = true;
            } else {
                MyApplication.isgold = false;
            }
        } else {
            MyApplication.isgold = true;
        }
        // Lifetime owners skip the trial check; for others a PurchaseManager seeded with the
        // current premium flag runs it on a new thread so launch does not wait for it.
        if(!settings.isLifetime()) {
            final PurchaseManager pm = new PurchaseManager(this);
            pm.wasPurchased = MyApplication.isgold;
            Thread t = new Thread(new TrialCheckRunnable(pm));
            t.start();
        }

        // Any exception from starting the sync service is dropped and launch carries on.
        try {
            Intent serviceIntent = new Intent(this, SyncAwsService.class);
            startService(serviceIntent);
        } catch (Exception ex) {
        }

        // getComeTimes() still holds the count from before this launch here, so a sale type of -1
        // becomes 0 on any launch after the first.
        if (settings.getComeTimes() != 0 && settings.getSaleType() == -1) {
            settings.setSaleType(0);
        }

        // The special-info download is requested on each launch until the "hassyncspecial"
        // preference becomes true.
        if (!settings.prefs.getBoolean("hassyncspecial", false)) {
            new PurchaseUploader(this).startSync(SyncType.DOWNLOAD_SPECIALINFO);
        }

        // The launch counter is raised here, before the ad and rate checks below, so they see a
        // count that includes this launch: the first launch reads 1.
        settings.prefs.edit().putLong("cometimes", settings.getComeTimes() + 1).commit();

        Long total = 0L;

        // The first line of /proc/meminfo is the MemTotal line, whose second whitespace-separated
        // field is total RAM in kB. If reading throws IOException, total stays 0 and falls into
        // the two-thread tier.
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String line = br.readLine();
            String[] arrayOfString = line.split("\\s+");
            for (String num : arrayOfString) {
                Log.i(line, num + "/t");
            }
            total = Long.valueOf(arrayOfString[1]);
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Total memory in GB decides the thread count
        total = total / 1024;
        total = total / 1024;

        // Integer division truncates to whole GB: e.g. 3,900,000 kB / 1024 = 3808 MB, / 1024 = 3
        // GB, which is not <= 2 and not < 3 but is < 4, giving 4 threads; 5 threads needs at least
        // 4 GB.
        if (total <= 2) {
            settings.setMaxThread(2);
        } else if (total < 3) {
            settings.setMaxThread(3);
        } else if (total < 4) {
            settings.setMaxThread(4);
        } else {
            settings.setMaxThread(5);
        }

        // On the first launch "isnewuser" defaults to true and a second marker key is written;
        // isnewuser is cleared further down, so later launches skip this.
        if (settings.prefs.getBoolean("isnewuser", true)) {
            settings.prefs.edit().putBoolean("isnewuser2.2.2", true).commit();
        }

        // With document limits on, the lock string is taken from the new-user or the regular
        // variant kept on MyApplication.
        if (settings.isLimitDoc()) {
            if (settings.isNewUser()) {
                MyApplication.lockappstring = MyApplication.lockappstringmore222;
            }else {
                MyApplication.lockappstring = MyApplication.lockappstringmore;
            }

        }

        settings.prefs.edit().putBoolean("isnewuser", false).commit();

        title = getString(R.string.app_name);
        navIcon = null;

        selectedNumFormat = getResources().getString(R.string.selectednum);

        // Extras are optional: a plain launch has none and shows the root list with the app name
        // as title and no navigation icon. An intent with fromfolder true opens one folder, titled
        // with its name, and stores that name on the application object; folderName stays null at
        // the root.
        Bundle bundle = getIntent().getExtras();

        app.setFoldername(null);

        if (bundle != null) {
            fromFolder = bundle.getBoolean("fromfolder");
            if (fromFolder) {
                folderName = bundle.getString("foldername", "");
                app.setFoldername(folderName);
                title = folderName;
                navIcon = getDrawable(R.mipmap.toolbar_back);
            }
        }
        toolbar.setNavigationIcon(navIcon);
        toolbar.setTitle(title);
        FileUtil.getNoMediaDir(this);
        // folderName is null at the root, so this lists the root; the stored sort type orders the
        // rows.
        files = FileUtil.loadItems(this, false, folderName, settings.getSortType());

        // Banner and native ad are for non-premium users only; the ad index is 1 inside a folder
        // and 0 at the root.
        if (!MyApplication.isgold) {
            ImageUtils.loadBanner(this, fromFolder ? 1 : 0, adFrame);
            loadNativeAd();
        }

        if (files.size() > 0) {
            if (!settings.prefs.getBoolean("startshowopenid", false)) {
                settings.prefs.edit().putBoolean("startshowopenid", true).commit();
            }
        }

        // applyViewMode runs before the adapter exists, so here it only sets the layout manager;
        // the adapter is then built with the same isGridView value.
        applyViewMode();
        adapter = new FileListAdapter(this, files, isGridView, requestManager);

        new ItemTouchHelper(new TouchClearCallback(new ItemMoveCallback(MainActivity.this)));
        // Row taps go to MainNavigationListener, which is given this activity.
        adapter.listener = new MainNavigationListener(MainActivity.this);
        recyclerView.setAdapter(adapter);
        // The interstitial is loaded only on even launch counts and only at the root, while the
        // rate dialog below needs an odd count, so one launch never triggers both. Example: the
        // fourth launch loads the ad, the fifth may show the rate dialog.
        if (!MyApplication.isgold) {
            if (settings.getComeTimes() % 2 == 0) {
                if (!fromFolder) {
                    MainCallback mainCallback = new MainCallback(this);
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", requestBuilder.build(), new AdLoadCallback(mainCallback));
                }
            }
        }

        // Runs once: the flag is written before asking, so a declined prompt is not repeated on
        // later launches. Request code 100 tags this request. A RuntimeException from any check
        // sets missing to null and skips the prompt entirely.
        if (!settings.prefs.getBoolean("hasshowpermission", false)) {
            settings.prefs.edit().putBoolean("hasshowpermission", true).commit();
            // Request the permissions not granted yet, or report all of them as granted
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : PermissionHelper.basicPermissions) {
                try {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                } catch (RuntimeException e) {
                    missing = null;
                    break;
                }
            }
            if (missing != null) {
                if (missing.size() > 0) {
                    ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 100);
                } else {
                    imagePickCallback.onGranted(100);
                }
            }
        }
        updateEmptyView();

        // Rate prompt rules, all required: shown fewer than 3 times, root list, at least 2 rows,
        // at least the second launch, an odd launch count, and more than 172,800,000 ms since the
        // last showing, which is 48 hours (2 × 24 × 3600 × 1000). Example: launch 3 with 5 files
        // and no earlier showing passes.
        if (settings.getRateTimes() < 3 &&  !fromFolder && files.size() >= 2 && settings.getComeTimes() >= 2 && (System.currentTimeMillis() - settings.prefs.getLong("lastshowratetime", 0L) > 172800000L) && settings.getComeTimes() % 2 == 1) {
            RateDialogListener rateDialogListener = new RateDialogListener(this);
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_rate, null);
            rateDialogListener.dialog = new AlertDialog.Builder(rateDialogListener.activity).setView(view).create();
            rateDialogListener.backgroundLayout = view.findViewById(R.id.all_rl);
            rateDialogListener.backgroundImage = view.findViewById(R.id.rateback);
            rateDialogListener.cancelLayout = view.findViewById(R.id.feedback_rl);
            rateDialogListener.rateLayout = view.findViewById(R.id.rate_rl);
            view.findViewById(R.id.cancel_rl).setOnClickListener(rateDialogListener);
            rateDialogListener.cancelLayout.setOnClickListener(rateDialogListener);
            rateDialogListener.rateLayout.setOnClickListener(rateDialogListener);
            // The show counter and the showing time are written before the dialog appears, so the
            // limits above count this showing even if it is dismissed at once.
            rateDialogListener.preferences.prefs.edit().putInt("ratetimes", rateDialogListener.preferences.getRateTimes() + 1).commit();
            rateDialogListener.preferences.prefs.edit().putLong("lastshowratetime", System.currentTimeMillis()).commit();
            rateDialogListener.backgroundLayout.getViewTreeObserver().addOnPreDrawListener(new BackgroundScaleListener(rateDialogListener));

            // The rate button is a pill with a 50 dp corner radius and 1 dp stroke. setCornerRadii
            // takes eight values, an x and a y radius for each of the four corners, all equal
            // here.
            int otRadius = ImageUtils.dpToPx(rateDialogListener.activity, 50);
            int strokewidth = ImageUtils.dpToPx(rateDialogListener.activity, 1);
            int mainColor = rateDialogListener.activity.getResources().getColor(R.color.colorAccent);
            int shadowColor = rateDialogListener.activity.getResources().getColor(R.color.actionbarcolor);
            int whiteColor = rateDialogListener.activity.getResources().getColor(R.color.white);

            GradientDrawable gradientDrawableOt = new GradientDrawable();
            gradientDrawableOt.setShape(GradientDrawable.RECTANGLE);
            gradientDrawableOt.setStroke(strokewidth, mainColor);
            gradientDrawableOt.setColor(mainColor);
            gradientDrawableOt.setCornerRadii(new float[]{(float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius});
            // A StateListDrawable picks the first entry whose states match, so the empty state set
            // must come last as the fallback. For the rate button every entry is the same accent
            // fill, and the ripple in the shadow color gives the press feedback.
            StateListDrawable stateListDrawableOt = new StateListDrawable();
            stateListDrawableOt.addState(new int[]{android.R.attr.state_focused}, gradientDrawableOt);
            stateListDrawableOt.addState(new int[]{android.R.attr.state_selected}, gradientDrawableOt);
            stateListDrawableOt.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, gradientDrawableOt);
            stateListDrawableOt.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_selected}, gradientDrawableOt);
            stateListDrawableOt.addState(new int[0], gradientDrawableOt);

            rateDialogListener.rateLayout.setBackgroundDrawable(stateListDrawableOt);
            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(shadowColor), stateListDrawableOt, null);
            rateDialogListener.rateLayout.setBackground(rippleDrawable);
            GradientDrawable gradientDrawableOthers = new GradientDrawable();
            gradientDrawableOthers.setShape(GradientDrawable.RECTANGLE);
            gradientDrawableOthers.setStroke(strokewidth, mainColor);
            gradientDrawableOthers.setColor(whiteColor);
            gradientDrawableOthers.setCornerRadii(new float[]{(float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius});

            GradientDrawable gradientDrawableShadow = new GradientDrawable();
            gradientDrawableShadow.setShape(GradientDrawable.RECTANGLE);
            gradientDrawableShadow.setStroke(strokewidth, shadowColor);
            gradientDrawableShadow.setColor(shadowColor);
            gradientDrawableShadow.setCornerRadii(new float[]{(float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius});
            // The cancel button has three looks: accent fill when focused, shadow-color fill while
            // pressed, and white with an accent outline when selected or idle.
            StateListDrawable stateListDrawableOthers = new StateListDrawable();
            stateListDrawableOthers.addState(new int[]{android.R.attr.state_focused}, gradientDrawableOt);
            stateListDrawableOthers.addState(new int[]{android.R.attr.state_selected}, gradientDrawableOthers);
            stateListDrawableOthers.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, gradientDrawableShadow);
            stateListDrawableOthers.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_selected}, gradientDrawableShadow);
            stateListDrawableOthers.addState(new int[0], gradientDrawableOthers);
            rateDialogListener.cancelLayout.setBackgroundDrawable(stateListDrawableOthers);


            // A transparent window background drops the default dialog frame, so only the rounded
            // layout and image show.
            rateDialogListener.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // show() is skipped when the activity is finishing or destroyed, since showing a
            // dialog over a finished activity fails; the sizing below still runs.
            if (!rateDialogListener.activity.isFinishing() && !rateDialogListener.activity.isDestroyed()) {
                rateDialogListener.dialog.show();
            }

            rateDialogListener.starCount = rateDialogListener.preferences.getRateTimes() + 1;
            Bundle rateBundle = new Bundle();
            rateBundle.putString("key", "rateshow" + rateDialogListener.starCount);
            rateDialogListener.analytics.logEvent("actions", rateBundle);
            DisplayMetrics metrics = new DisplayMetrics();
            rateDialogListener.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            rateDialogListener.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            Bitmap bitmap = BitmapFactory.decodeResource(rateDialogListener.activity.getResources(), R.mipmap.rateback);
            // The background image is scaled to the screen width and the window sized to match,
            // plus 56 dp of height. Example: a 1080 px screen and a 720 × 400 image give scale
            // 1.5, an image of 1080 × 600, and a window 1080 px wide and 600 px plus 56 dp high.
            float scale = (float) screenWidth / (float) bitmap.getWidth();
            if (scale != 0) {
                Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, scale);
                rateDialogListener.backgroundImage.setImageBitmap(scaledBitmap);

                rateDialogListener.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams params = rateDialogListener.dialog.getWindow().getAttributes();
                params.width = scaledBitmap.getWidth();
                params.height = scaledBitmap.getHeight() + ImageUtils.dpToPx(rateDialogListener.activity, 56);
                rateDialogListener.dialog.getWindow().setAttributes(params);
            }
            bitmap.recycle();
        }

        // Same sale conditions as the special-offer item, without its premium and folder checks; a
        // background runnable is started with this activity.
        if (settings.isShowSale() && settings.getSpecialTimes() <= 2) {
            Thread thread = new Thread(new MenuTimeoutRunnable(this));
            thread.start();
        }
    }

    /**
     * Wires click handling onto the views found by initViews; scan, import, buy and the bottom bar
     * buttons all go to this activity's onClick.
     */
    @Override
    public void initData() {

        buyLayout.setOnClickListener(this);

        takePhotoLayout.setOnClickListener(this);
        choosePhotoLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        moveLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        mergeLayout.setOnClickListener(this);

        // The toolbar arrow goes through onbackpress, so it leaves selection or search before
        // closing the screen, just like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onbackpress();
            }
        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text searches within the current folder (folderName, null at the root)
                // and shows only the hits; the cancel item appears only while search mode is on.
                // Clearing the text, including through the cancel item, reloads the normal listing
                // through refreshList.
                String str = s.toString();
                if (str != null && !str.equals("")) {
                    if (isSearching) {
                        if (cancelSearchItem != null) {
                            cancelSearchItem.setVisible(true);
                        }
                    }
                    files = FileUtil.searchItems(MainActivity.this, str, folderName);
                    if (adapter != null) {
                        adapter.setItems(files);
                    }
                } else {
                    if (cancelSearchItem != null) {
                        cancelSearchItem.setVisible(false);
                    }
                    refreshList();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Scan and import buttons get a ripple in the dark primary color over a primary-color
        // fill, so touches show feedback on the solid background.
        Drawable takePhotoContent = getDrawable(R.color.colorPrimary);
        int takePhotoRippleColor = getResources().getColor(R.color.colorPrimaryDark);
        RippleDrawable takePhotoRipple = new RippleDrawable(ColorStateList.valueOf(takePhotoRippleColor), takePhotoContent, null);
        takePhotoLayout.setBackground(takePhotoRipple);

        Drawable choosePhotoContent = getDrawable(R.color.colorPrimary);
        int choosePhotoRippleColor = getResources().getColor(R.color.colorPrimaryDark);
        RippleDrawable choosePhotoRipple = new RippleDrawable(ColorStateList.valueOf(choosePhotoRippleColor), choosePhotoContent, null);
        choosePhotoLayout.setBackground(choosePhotoRipple);
    }

    /**
     * Sets up the objects and views that initListeners and initData read: analytics, app,
     * settings, the toolbar as action bar, and every view field.
     */
    @Override
    public void initViews() {
        analytics= FirebaseAnalytics.getInstance(this);

        // Registration pairs with the unregister in onDestroy; onEvent receives posted strings
        // only while registered.
        EventBus.getDefault().register(this);

        requestManager = ImageUtils.getRequestManager(this);
        app = MyApplication.getApplication(this);
        settings = AppPrefs.getInstance(this);
        // Grid is the default when the "isshowgird" preference has never been written.
        isGridView = settings.prefs.getBoolean("isshowgird", true);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle eventParams = new Bundle();
        if (settings.prefs.getBoolean("initsdkok", false)) {
            eventParams.putString("key", "sdkok");
        } else {
            eventParams.putString("key", "sdkerror");
        }
        analytics.logEvent("actions", eventParams);




        takePhotoLayout = findViewById(R.id.take_photo_rl);
        choosePhotoLayout = findViewById(R.id.choose_photo_rl);
        recyclerView = findViewById(R.id.recyclerview);
        showBottomLayout = findViewById(R.id.show_bottom_lin);



        shareLayout = findViewById(R.id.share_rl);
        moveLayout = findViewById(R.id.move_rl);
        deleteLayout = findViewById(R.id.delete_rl);
        moreLayout = findViewById(R.id.more_rl);
        mergeLayout = findViewById(R.id.merge_rl);
        addPhotoCard = findViewById(R.id.addphoto_rl);

        moreText = findViewById(R.id.more_tv);
        shareIcon = findViewById(R.id.share_iv);
        moveIcon = findViewById(R.id.move_iv);
        deleteIcon = findViewById(R.id.delete_iv);
        moreIcon = findViewById(R.id.more_iv);
        mergeIcon = findViewById(R.id.merge_iv);

        shareText = findViewById(R.id.share_tv);
        moveText = findViewById(R.id.move_tv);
        deleteText = findViewById(R.id.delete_tv);
        mergeText = findViewById(R.id.merge_tv);


        searchEdit = findViewById(R.id.search_et);

        emptyView = findViewById(R.id.nofiles);

        buyLayout = findViewById(R.id.buy_rl);

        adFrame = findViewById(R.id.addframelayout);


        // App-specific external files directory; the move targets build the root path as this plus
        // "/CamScan/Documents/".
        externalPath = getExternalFilesDir("").toString();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isResumed = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Leaving the screen drops the reload flag, so onResume reloads only for a change flagged
     * while paused, such as the "maindatachanged" event.
     */
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        needsRefresh = false;
    }

    /**
     * Each return to the screen refreshes the special-offer item, reloads if flagged, and
     * recomputes the buy button.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateSpecialOfferItem();

        isResumed = true;

        // After a flagged reload a non-premium user sees the interstitial, if one has been loaded
        // into interstitialAd. refreshList sets needsRefresh again, hence the reset right after
        // it.
        if (needsRefresh) {

            refreshList();
            needsRefresh = false;
            if (!MyApplication.isgold && isResumed) {
                if (interstitialAd != null) {
                    interstitialAd.show(this);
                }
            }

        }


        // Buy button: hidden for premium; otherwise shown once the user has at least 2 scans, and
        // from then on on every resume because "startshowmainid" is stored. Example: with 1 scan
        // there is no button; after a second scan the next resume shows it for good.
        if (MyApplication.isgold ) {
            buyLayout.setVisibility(View.GONE);
        }else {
            if (settings.prefs.getBoolean("startshowmainid", false)) {
                buyLayout.setVisibility(View.VISIBLE);
            } else {
                if (countScans() >= 2) {
                    buyLayout.setVisibility(View.VISIBLE);
                    settings.prefs.edit().putBoolean("startshowmainid", true).commit();
                } else {
                    buyLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Requests a native ad and, once it arrives, places one ad row into files. The row goes after
     * the first document following the leading run of folders; inside a folder with more than one
     * row from that point, one row later still.
     */
    public final void loadNativeAd() {
        final int adindex = fromFolder ? 1 : 0;
        // The ad goes right after the leading folder items
        int startpos = 0;
        // Example: [folder, folder, doc, doc] gives startpos 2, so at the root the ad lands at
        // index 3, after the first document. A list of only folders leaves startpos at 0.
        if (files != null) {
            if (files.size() > 0) {
                if (files.get(0).isFolder) {
                    for (int i = 0; i < files.size(); i++) {
                        if (!files.get(i).isFolder) {
                            startpos = i;
                            break;
                        }
                    }
                }
            }
        }

        // The request is made only if at least one item follows the leading folder run.
        if (files.size() - startpos >= 1) {
            final int adStart =startpos;
            // The listener runs once the ad has loaded and works on whatever list files holds at
            // that time.
            ImageUtils.loadNativeAd(this, adindex, new AdLoadListener(){

                @Override
                public void onResult(NativeAd ad) {
                    Log.v("mtest","aaaaa nativeload success");
                    try{
                        // isAd rows are ad placeholders. Any old ones are removed first, so
                        // each load leaves at most one ad row in the list.
                        for (int i = files.size()-1; i >=0 ; i--) {
                            if(files.get(i).isAd){
                                files.remove(files.get(i));
                            }
                        }

                        ImageOptions imageOptions = new ImageOptions();
                        imageOptions.isAd = true;
                        imageOptions.nativeAd = ad;
                        // Example inside a folder: [doc, doc, doc] gives adStart 0 and 3 - 0 > 1,
                        // so the ad goes to index 2, after two documents; with a single document
                        // it goes to index 1.
                        if (fromFolder) {
                            if (files.size() - adStart > 1) {
                                files.add(adStart + 2, imageOptions);
                            } else {
                                files.add(adStart + 1, imageOptions);
                            }
                        } else {
                            files.add(adStart + 1, imageOptions);
                        }

                        if (adapter != null) {
                            adapter.setItems(files);
                        }

                    }catch (Exception ex){}
                }
            });
        }
    }

    /**
     * Reloads files from disk and brings selection, adapter and empty view in step. A non-empty
     * search text while search mode is on keeps search results; otherwise the folder listing is
     * reloaded and, for non-premium users, a native ad is requested for it.
     */
    public final void refreshList() {
        // The flag lets onbackpress ask the main list to reload after a change inside a folder;
        // onResume clears it right after its own call here.
        needsRefresh = true;
        if (isSearching && searchEdit.getText().toString() != null && !searchEdit.getText().toString().equals("")) {
            files = FileUtil.searchItems(this, searchEdit.getText().toString(), folderName);
        } else {
            files = FileUtil.loadItems(this, false, folderName, settings.getSortType());

            if (!MyApplication.isgold) {
                loadNativeAd();
            }

        }

        // Selections are matched to the reloaded items by path, stored in filePath. Matches are
        // re-marked active and replaced with the new objects. Entries with no match are removed,
        // and i is stepped back so the next entry is not skipped.
        if (selectedFiles != null && selectedFiles.size() > 0 && files != null && files.size() > 0) {
            // Example: selected paths A and B, reload holds only A: A is re-marked and replaced, B
            // is removed and i steps back to 0, so the loop ends with one entry.
            for (int i = 0; i < selectedFiles.size(); i++) {
                boolean has = false;
                for (int j = 0; j < files.size(); j++) {
                    if (selectedFiles.get(i).filePath.equals(files.get(j).filePath)) {
                        files.get(j).active=true;
                        selectedFiles.set(i, files.get(j));
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    selectedFiles.remove(i);
                    i--;
                }
            }
        }

        // In selection mode updateSelectionUi pushes files with checkboxes and recomputes the
        // buttons; otherwise the plain item list is set.
        if (isSelectionMode) {
            updateSelectionUi();
        }else {

            if (adapter != null) {
                adapter.setItems(files);
            }
        }



        updateEmptyView();
    }

    /**
     * Decides whether to offer the fax item: the device's country must be in the list, the package
     * named below must not be installed, and the prompt must have been opened at most once
     * ("showfaxtimes" up to 1).
     */
    public final boolean isFaxAvailable() {
        String[] countrys = new String[]{"US", "CA", "GB", "JP", "FR", "DE", "IL", "IT", "HK","AU","ES","JE","RO","IN","RU"};
        boolean result = false;
        for (int i = 0; i < countrys.length; i++) {
            if (Locale.getDefault().getCountry().equals(countrys[i])) {
                result = true;
            }
        }
        // When that package is installed, the counter is set to 3 and false is returned; any count
        // above 1 keeps the item hidden from then on.
        if (result) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo("com.appll.superfax", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            boolean fexists = packageInfo != null;
            if (fexists) {
                settings.setShowFaxTimes(3);
                result = false;
            }
        }
        // Example: after two opens of the fax prompt the count is 2, and 2 > 1 returns false.
        if (result && settings.prefs.getInt("showfaxtimes", 0) > 1) {
            result = false;
        }
        return result;
    }
    /**
     * Each bottom-bar setter swaps icon, text color and enabled state together, so a disabled
     * button both shows the disabled look and ignores taps.
     */
    public final void setDeleteEnabled(boolean b) {
        if (b) {
            deleteIcon.setImageResource(R.mipmap.multidelete_iv);
            deleteText.setTextColor(getResources().getColor(R.color.white));
            deleteLayout.setEnabled(true);
        }else {
            deleteIcon.setImageResource(R.mipmap.main_deleteunenable);
            deleteText.setTextColor(getResources().getColor(R.color.unenable));
            deleteLayout.setEnabled(false);
        }
    }

    /**
     * Leaves selection: the toolbar returns to search mode if a search was on, every row's active
     * flag is cleared, and the adapter redraws without checkboxes because isSelectionMode is
     * already false.
     */
    public final void exitSelectionMode() {
        isSelectionMode = false;
        showBottomLayout.setVisibility(View.GONE);
        if (isSearching) {
            enterSearchMode();
        } else {
            showNormalToolbar();
        }
        for (int i = 0; i <files.size() ; i++) {
            files.get(i).active=false;
        }

        selectedFiles.clear();
        selectedCount=0;

        adapter.setItemsWithCheckbox(files, isSelectionMode);

    }

    /**
     * Recomputes title, select-all label and bottom-bar buttons from selectedFiles; called after
     * each change to the selection.
     */
    public final void updateSelectionUi() {

        selectedCount=selectedFiles.size();
        // Every "1" character in the selectednum string is replaced with the count.
        toolbar.setTitle(selectedNumFormat.replace("1", selectedCount + ""));
        if (adapter != null) {
            adapter.setItemsWithCheckbox(files, isSelectionMode);
        }


        // Only rows that are neither filler nor ad can be selected, so only they count toward
        // all-selected. With 5 such rows and 5 chosen the item offers deselect all; with 4 it
        // offers select all.
        int nums=0;
        for (int i = 0; i <files.size() ; i++) {
            if(!files.get(i).isFiller&&!files.get(i).isAd){
                nums++;
            }
        }
        if(nums==selectedCount) {
            if (selectAllItem != null) {
                selectAllItem.setTitle(getResources().getString(R.string.action_deselectedall));
            }
        }else {
            if (selectAllItem != null) {
                selectAllItem.setTitle(getResources().getString(R.string.action_selectedall));
            }
        }

        // Moving is blocked while any folder item is selected. Merging needs at least two non-folder
        // items, and is blocked when searching from the root list.
        if (selectedFiles.size() > 0) {
            boolean hasLockedFile = false;
            for (int i = 0; i < selectedFiles.size(); i++) {
                if (selectedFiles.get(i).isFolder) {
                    hasLockedFile = true;
                    break;
                }
            }
            if(!hasLockedFile){
                setMoveEnabled(true);
            }else{
                setMoveEnabled(false);
            }

            setMoreEnabled(true);
            setShareEnabled(true);
            setDeleteEnabled(true);
            if (selectedFiles.size() > 1) {
                if(!hasLockedFile) {
                    // Inside a folder merging is allowed whenever two or more non-folder rows are
                    // chosen; at the root (folderName null or empty) it is allowed too, except
                    // while searching.
                    if (folderName != null && !folderName.equals("")) {
                        setMergeEnabled(true);
                    } else {
                        if (isSearching) {
                            setMergeEnabled(false);
                        } else {
                            setMergeEnabled(true);
                        }
                    }
                }else{
                    setMergeEnabled(false);
                }
            }else {
                setMergeEnabled(false);
            }
        }else {
            setMergeEnabled(false);
            setMoveEnabled(false);
            setDeleteEnabled(false);
            setShareEnabled(false);
            setMoreEnabled(false);
        }
    }

    /**
     * Same pattern as the other setters: enabled and disabled icon, text color and click state
     * switch together.
     */
    public final void setMergeEnabled(boolean b) {
        if (b) {
            mergeIcon.setImageResource(R.mipmap.main_merge);
            mergeText.setTextColor(getResources().getColor(R.color.white));
            mergeLayout.setEnabled(true);
        }else {
            mergeIcon.setImageResource(R.mipmap.main_mergeunenable);
            mergeText.setTextColor(getResources().getColor(R.color.unenable));
            mergeLayout.setEnabled(false);
        }
    }

    public final void setMoreEnabled(boolean b) {
        if (b) {
            moreIcon.setImageResource(R.mipmap.main_more);
            moreText.setTextColor(getResources().getColor(R.color.white));
            moreLayout.setEnabled(true);
        }else {
            moreIcon.setImageResource(R.mipmap.main_moreunenable);
            moreText.setTextColor(getResources().getColor(R.color.unenable));
            moreLayout.setEnabled(false);
        }
    }

    public final void setMoveEnabled(boolean b) {
        if (b) {
            moveIcon.setImageResource(R.mipmap.main_move);
            moveText.setTextColor(getResources().getColor(R.color.white));
            moveLayout.setEnabled(true);
        }else {
            moveIcon.setImageResource(R.mipmap.main_moveunenable);
            moveText.setTextColor(getResources().getColor(R.color.unenable));
            moveLayout.setEnabled(false);
        }
    }

    public final void setShareEnabled(boolean b) {
        if (b) {
            shareIcon.setImageResource(R.mipmap.export_iv);
            shareText.setTextColor(getResources().getColor(R.color.white));
            shareLayout.setEnabled(true);
        }else {
            shareIcon.setImageResource(R.mipmap.main_shareunenable);
            shareText.setTextColor(getResources().getColor(R.color.unenable));
            shareLayout.setEnabled(false);
        }
    }

    /**
     * Switches the toolbar to selection: cancel icon, select-all as the only one of these items
     * left visible, bottom bar shown and the scan card hidden. From search, the box and keyboard
     * are hidden but isSearching stays true, so exitSelectionMode returns to search. Callers
     * follow with updateSelectionUi for the title and button states.
     */
    public final void enterSelectionMode() {
        isSelectionMode = true;
        showBottomLayout.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.mipmap.toolbar_cancel);
        if(newFolderItem!=null)newFolderItem.setVisible(false);
        if(renameItem!=null)renameItem.setVisible(false);
        if(settingItem!=null)settingItem.setVisible(false);
        if(sortItem!=null)sortItem.setVisible(false);
        if(viewModeItem!=null)viewModeItem.setVisible(false);
        if(searchItem!=null)searchItem.setVisible(false);

        if(selectAllItem!=null)selectAllItem.setVisible(true);
        if(selectItem!=null)selectItem.setVisible(false);
        if(shareItem!=null)shareItem.setVisible(false);
        if(specialOfferItem!=null)specialOfferItem.setVisible(false);
        if(faxItem!=null)faxItem.setVisible(false);

        addPhotoCard.setVisibility(View.GONE);
        if (isSearching) {
            searchEdit.setVisibility(View.GONE);
            if(cancelSearchItem!=null)cancelSearchItem.setVisible(false);
            ImageUtils.hideKeyboard(this, searchEdit);

        }
    }

    /**
     * Grid uses three columns, and the view item's title names the other mode. When the adapter
     * exists it is given the new mode and fully redrawn.
     */
    public final void applyViewMode() {
        if (isGridView) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            if(viewModeItem!=null)viewModeItem.setTitle(getResources().getString(R.string.action_viewlist));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            if(viewModeItem!=null)viewModeItem.setTitle(getResources().getString(R.string.action_viewgrid));
        }
        if(adapter!=null) {
            adapter.gridMode = isGridView;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * files.size() counts ad and filler rows too, so the empty picture shows only when the list
     * holds no rows at all.
     */
    public final void updateEmptyView() {
        if (files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the normal toolbar. Inside a folder, rename, select and search are shown among
     * these items; at the root, new folder, settings, sort, share, select and search are, plus fax
     * when isFaxAvailable allows. The view-mode item is hidden in both.
     */
    public final void showNormalToolbar() {
        addPhotoCard.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(navIcon);
        toolbar.setTitle(title);
        if (fromFolder) {
            if(renameItem!=null)renameItem.setVisible(true);
            if(newFolderItem!=null)newFolderItem.setVisible(false);
            if(settingItem!=null)settingItem.setVisible(false);
            if(sortItem!=null)sortItem.setVisible(false);
            if(viewModeItem!=null)viewModeItem.setVisible(false);
            if(shareItem!=null)shareItem.setVisible(false);
            if(faxItem!=null)faxItem.setVisible(false);
        } else {
            if(renameItem!=null)renameItem.setVisible(false);
            if(newFolderItem!=null)newFolderItem.setVisible(true);
            if(settingItem!=null)settingItem.setVisible(true);
            if(sortItem!=null)sortItem.setVisible(true);
            if(viewModeItem!=null)viewModeItem.setVisible(false);
            if(shareItem!=null)shareItem.setVisible(true);
            if (isFaxAvailable()) {
                if(faxItem!=null)faxItem.setVisible(true);
            } else {
                if(faxItem!=null)faxItem.setVisible(false);
            }
        }
        if(selectItem!=null)selectItem.setVisible(true);
        if(selectAllItem!=null)selectAllItem.setVisible(false);
        if(searchItem!=null)searchItem.setVisible(true);

        updateSpecialOfferItem();
    }

    /**
     * The offer item needs a running sale shown at most twice (specialTimes up to 2), a
     * non-premium user and the root list. While searching, a qualifying item is left as it is;
     * enterSearchMode has already hidden it.
     */
    public final void updateSpecialOfferItem() {
        if (settings.isShowSale() && settings.getSpecialTimes() <= 2 && !MyApplication.isgold && !fromFolder) {
            if (!isSearching) {
                if (specialOfferItem != null) {
                    specialOfferItem.setVisible(true);
                }
            }
        } else {
            if (specialOfferItem != null) {
                specialOfferItem.setVisible(false);
            }
        }
    }

    /**
     * Shows the search box and keyboard and hides the other actions; the cancel item appears only
     * if text is left from an earlier search. isSearching is set here and cleared only by
     * onbackpress.
     */
    public final void enterSearchMode() {
        searchEdit.setVisibility(View.VISIBLE);
        isSearching = true;
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        ImageUtils.showKeyboard(searchEdit);

        if(renameItem!=null)renameItem.setVisible(false);
        if(newFolderItem!=null)newFolderItem.setVisible(false);
        if(settingItem!=null)settingItem.setVisible(false);
        if(sortItem!=null)sortItem.setVisible(false);
        if(viewModeItem!=null)viewModeItem.setVisible(false);
        if(specialOfferItem!=null)specialOfferItem.setVisible(false);

        if(searchItem!=null)searchItem.setVisible(false);
        if(selectAllItem!=null)selectAllItem.setVisible(false);
        if(selectItem!=null)selectItem.setVisible(false);
        if(shareItem!=null)shareItem.setVisible(false);
        if (searchEdit.getText().toString() != null && !searchEdit.getText().toString().equals("")) {
            if(cancelSearchItem!=null)cancelSearchItem.setVisible(true);
        } else {
            if(cancelSearchItem!=null)cancelSearchItem.setVisible(false);
        }
        addPhotoCard.setVisibility(View.GONE);
        if(faxItem!=null)faxItem.setVisible(false);

    }

    /**
     * Stores each menu item in a field; until this runs those fields are null, which is why other
     * methods check them. Folder screens drop new folder, sort, settings, share and fax; the root
     * drops rename and shows fax only when isFaxAvailable allows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        newFolderItem = menu.findItem(R.id.newfolder);
        sortItem = menu.findItem(R.id.sort);
        viewModeItem = menu.findItem(R.id.view);
        renameItem = menu.findItem(R.id.rename);
        settingItem = menu.findItem(R.id.setting);
        selectAllItem = menu.findItem(R.id.selected);
        searchItem = menu.findItem(R.id.search);
        cancelSearchItem = menu.findItem(R.id.cancelsearch);
        selectItem = menu.findItem(R.id.select);
        shareItem = menu.findItem(R.id.share);
        specialOfferItem = menu.findItem(R.id.specialoffer);
        faxItem = menu.findItem(R.id.fax);
        if (isGridView) {
            viewModeItem.setTitle(getResources().getString(R.string.action_viewlist));
        } else {
            viewModeItem.setTitle(getResources().getString(R.string.action_viewgrid));
        }

        selectAllItem.setVisible(false);
        cancelSearchItem.setVisible(false);
        viewModeItem.setVisible(false);

        if (fromFolder) {
            newFolderItem.setVisible(false);
            sortItem.setVisible(false);
            settingItem.setVisible(false);
            shareItem.setVisible(false);
            faxItem.setVisible(false);
        } else {
            renameItem.setVisible(false);
            if (isFaxAvailable()) {
                faxItem.setVisible(true);
            } else {
                faxItem.setVisible(false);
            }
        }
        updateSpecialOfferItem();

        return true;
    }

    /**
     * Always returns true, so every item is treated as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // Fax prompt: a dialog with cancel and download buttons, the download one styled with
            // a 10 dp rounded fill and a fax-colored ripple. FaxMenuHost gives the listener a way
            // back to this screen.
            case R.id.fax:
                FaxDownloadListener faxDownloadListener = new FaxDownloadListener(this);

                FaxDownloadListener.MenuHost menuHost=new FaxMenuHost(this);
                faxDownloadListener.menuHost=menuHost;
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_linkfax, null);
                faxDownloadListener.dialog = new AlertDialog.Builder(faxDownloadListener.activity).setView(view).create();
                faxDownloadListener.cancelLayout = view.findViewById(R.id.cancel_rl);
                faxDownloadListener.downloadLayout = view.findViewById(R.id.download_rl);
                faxDownloadListener.cancelLayout.setOnClickListener(faxDownloadListener);
                faxDownloadListener.downloadLayout.setOnClickListener(faxDownloadListener);

                int otRadius = ImageUtils.dpToPx(faxDownloadListener.activity, 10);
                int strokewidth = ImageUtils.dpToPx(faxDownloadListener.activity, 1);
                int mainColor = faxDownloadListener.activity.getResources().getColor(R.color.actionbarcolor);
                int shadowColor = faxDownloadListener.activity.getResources().getColor(R.color.faxcolor);
                int whiteColor = faxDownloadListener.activity.getResources().getColor(R.color.white);

                GradientDrawable gradientDrawableOt = new GradientDrawable();
                gradientDrawableOt.setShape(GradientDrawable.RECTANGLE);
                gradientDrawableOt.setStroke(strokewidth, mainColor);
                gradientDrawableOt.setColor(mainColor);
                gradientDrawableOt.setCornerRadii(new float[]{(float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius, (float) otRadius});
                StateListDrawable stateListDrawableOt = new StateListDrawable();
                stateListDrawableOt.addState(new int[]{android.R.attr.state_focused}, gradientDrawableOt);
                stateListDrawableOt.addState(new int[]{android.R.attr.state_selected}, gradientDrawableOt);
                stateListDrawableOt.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, gradientDrawableOt);
                stateListDrawableOt.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_selected}, gradientDrawableOt);
                stateListDrawableOt.addState(new int[0], gradientDrawableOt);
                faxDownloadListener.downloadLayout.setBackgroundDrawable(stateListDrawableOt);

                RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(shadowColor), stateListDrawableOt, null);
                faxDownloadListener.downloadLayout.setBackground(rippleDrawable);

                faxDownloadListener.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                if (!faxDownloadListener.activity.isFinishing() && !faxDownloadListener.activity.isDestroyed()) {
                    faxDownloadListener.dialog.show();
                }

                // The open count is read, raised by one, logged in the event key and stored.
                // Example: the first open stores 1 and logs clickfax1; once showfaxtimes reads 2,
                // isFaxAvailable returns false and the item hides.
                faxDownloadListener.faxCount=faxDownloadListener.preferences.prefs.getInt("showfaxtimes",0)+1;
                Bundle faxEventParams = new Bundle();
                faxEventParams.putString("key","clickfax"+faxDownloadListener.faxCount);
                faxDownloadListener.analytics.logEvent("actions", faxEventParams);
                faxDownloadListener.preferences.setShowFaxTimes(faxDownloadListener.faxCount);
                if (isFaxAvailable()) {
                    if(faxItem!=null)faxItem.setVisible(true);
                } else {
                    if(faxItem!=null)faxItem.setVisible(false);
                }


                break;
            // Purchase screen with fromwhich 8; the buy button uses 7 and the quota check 0.
            case R.id.specialoffer:
                Intent intent = new Intent(this, IAPActivity.class);
                intent.putExtra("fromwhich", 8);
                startActivity(intent);
                break;
            case R.id.share:

                Bundle shareEventParams = new Bundle();
                shareEventParams.putString("key", "shareapp");
                analytics.logEvent("actions", shareEventParams);

                String shareMessage = getResources().getString(R.string.recommentyou) + "\n" + "https://play.google.com/store/apps/details?id=com.jaldetor.camscan";
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareapp)));
                break;
            // Sort dialog: the stored sort type 0 to 3 pre-checks name ascending, name descending,
            // time ascending or time descending. onSortChanged stores the chosen index as
            // "sorttype" and reloads the list.
            case R.id.sort:
                FileDialogs dialogs =new FileDialogs(this);
                int sort=settings.getSortType();
                FileDialogs.SortListener sortListener=new FileDialogs.SortListener(){

                    @Override
                    public void onSortChanged(int i) {
                        settings.prefs.edit().putInt("sorttype",i).commit();
                        refreshList();
                    }
                };
                View viewsort= LayoutInflater.from(dialogs.activity).inflate(R.layout.dialog_sortlist,null);
                androidx.appcompat.app.AlertDialog.Builder buildersort=new androidx.appcompat.app.AlertDialog.Builder(dialogs.activity);
                buildersort.setView(viewsort);
                androidx.appcompat.app.AlertDialog dialogsort=buildersort.create();
                dialogsort.show();


                CheckedTextView namea=viewsort.findViewById(R.id.nameasc);
                CheckedTextView named=viewsort.findViewById(R.id.namedesc);
                CheckedTextView timea=viewsort.findViewById(R.id.timeasc);
                CheckedTextView timed=viewsort.findViewById(R.id.timedesc);

                switch (sort) {
                    case 0:
                        namea.setChecked(true);
                        break;
                    case 1:
                        named.setChecked(true);
                        break;
                    case 2:
                        timea.setChecked(true);
                        break;
                    case 3:
                        timed.setChecked(true);
                        break;
                }

                namea.setOnClickListener(new SortOptionZeroClickListener(dialogs,dialogsort,namea,named,timea,timed,sortListener));
                named.setOnClickListener(new SortOptionOneClickListener(dialogs,dialogsort,namea,named,timea,timed,sortListener));
                timea.setOnClickListener(new SortOptionTwoClickListener(dialogs,dialogsort,namea,named,timea,timed,sortListener));
                timed.setOnClickListener(new SortOptionThreeClickListener(dialogs,dialogsort,namea,named,timea,timed,sortListener));
                break;
            // A successful create logs an event and reloads; onCreateFailed shows the
            // folderexisted message.
            case R.id.newfolder:
                FileDialogs newFolderDialogs =new FileDialogs(this);
                newFolderDialogs.showNewItemDialog(true, new FileDialogs.NewItemCallback() {
                    @Override
                    public void onCreated(String newName) {
                        Bundle eventParams=new Bundle();
                        eventParams.putString("key", "newfolder");
                        analytics.logEvent("actions", eventParams);
                        refreshList();
                    }

                    @Override
                    public void onCreateFailed() {
                        ImageUtils.showToast(MainActivity.this, getResources().getString(R.string.folderexisted));
                    }
                });
                break;
            case R.id.setting:
                intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
                break;
            // Renaming the open folder updates folderName, the toolbar title and the application's
            // folder name before the reload, so the listing is read under the new name.
            case R.id.rename:
                new FileDialogs(this).showRenameDialog(folderName, null, true, new FileDialogs.RenameCallback() {
                    @Override
                    public void onRenamed(String fileName) {
                        folderName=fileName;
                        toolbar.setTitle(fileName);
                        needsRefresh = true;
                        app.setFoldername(folderName);
                        refreshList();
                    }
                });
                break;
            // The toggle is saved to "isshowgird" so the next launch opens in the same mode.
            case R.id.view:
                if (isGridView) {
                    isGridView = false;
                } else {
                    isGridView = true;
                }
                settings.prefs.edit().putBoolean("isshowgird", isGridView).commit();
                applyViewMode();
                break;
            case R.id.selected:
                int nums=0;
                for (int i = 0; i <files.size() ; i++) {
                    if(!files.get(i).isFiller&&!files.get(i).isAd){
                        nums++;
                    }
                }
                // If everything selectable is already selected, the tap clears the selection.
                // Otherwise it selects every row that is not a filler and not an ad.
                boolean selectAll =selectedCount==nums?false:true;
                selectedFiles.clear();
                for (int i = 0; i <files.size() ; i++) {
                    files.get(i).active=selectAll;
                    if(selectAll&&!files.get(i).isFiller&&!files.get(i).isAd) {
                        selectedFiles.add(files.get(i));
                    }
                }
                updateSelectionUi();

                break;
            case R.id.search:
                enterSearchMode();
                break;
            // updateSelectionUi right after entering sets the title count and button states for
            // the current selection.
            case R.id.select:
                enterSelectionMode();
                updateSelectionUi();
                break;
            // Clearing the text fires the search watcher's empty branch, which hides this item and
            // reloads the listing.
            case R.id.cancelsearch:
                searchEdit.setText("");
                break;
        }
        return true;
    }

    /**
     * Routes permission results. An empty permissions array returns early and leaves any pending
     * callback in place. A pending callback from the More popup is used once and dropped; all
     * other results go to imagePickCallback along with isPickingImage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        if (permissions == null || permissions.length == 0) {
            return;
        }

        // The flag is cleared first, so the next result falls back to imagePickCallback unless a
        // new pending callback is stored.
        if (hasPendingPermissionCallback) {
            hasPendingPermissionCallback = false;
            if (pendingPermissionCallback != null) {

                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, pendingPermissionCallback,isPickingImage);
                pendingPermissionCallback = null;
            }
            return;
        }

        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, imagePickCallback,isPickingImage);
    }

    /**
     * Handles the screen and bottom-bar buttons. Scan and import ask for permissions with request
     * codes 0 and 1, which pick the matching case in imagePickCallback.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.take_photo_rl:
                isPickingImage = true;
                PermissionHelper.requestPermission(this, 0, imagePickCallback);
                break;
            case R.id.choose_photo_rl:
                isPickingImage = true;
                PermissionHelper.requestPermission(this, 1, imagePickCallback);
                break;
            // FileDialogs sets up the More popup with the current selection. onOpen and onClose
            // both reload and leave selection, and onClose also reports a failure by toast and
            // analytics. onPermission stores the callback so the coming result reaches it instead
            // of imagePickCallback.
            case R.id.more_rl:
                PopupMenu menu = new PopupMenu(this, moreText);
                menu.inflate(R.menu.main_more_menu);
                menu.show();
                FileDialogs dialogs =new FileDialogs(this);
                dialogs.setupPopupMenu(menu, selectedCount, selectedFiles, folderName, isSearching, false,new FileDialogs.ShareMenuCallback(){
                    @Override
                    public void onOpen() {
                        refreshList();
                        exitSelectionMode();
                    }

                    @Override
                    public void onPermission(PermissionHelper.PermissionCallback callback) {
                        PermissionHelper.requestPermission(MainActivity.this, 2, callback);
                        pendingPermissionCallback = callback;
                        hasPendingPermissionCallback = true;
                    }

                    @Override
                    public void onClose() {
                        refreshList();
                        exitSelectionMode();
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
                        if (analytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("error", "main printerror");
                            analytics.logEvent("makepdferror", bundle);
                        }
                    }
                });
                break;
            case R.id.merge_rl:
                FileDialogs mergeDialogs=new FileDialogs(this);
                ArrayList<ImageOptions> nowselected =selectedFiles;
                FileDialogs.ConfirmListener confirmListener=new FileDialogs.ConfirmListener(){
                    @Override
                    public void onConfirmed() {
                        // The merged documents became one, so the list reloads and the selection
                        // ends, as after a move.
                        refreshList();
                        exitSelectionMode();
                    }
                };
                // nowselected is the selectedFiles list itself. Merging needs at least two
                // selected documents; updateSelectionUi keeps the button disabled below that.
                if (nowselected == null || nowselected.size() < 2) {
                    return;
                }

                // Names already used in the first selected document's directory, minus the
                // selected ones, so the merged result may take one of their names. Example: a
                // directory with A, B and C where A and B are selected yields [C].
                ArrayList<String> existingNames = new ArrayList<>();
                File file = new File(nowselected.get(0).filePath);
                File[] siblings = file.getParentFile().listFiles();
                if (siblings != null && siblings.length > 0) {
                    for (File sibling : siblings) {
                        boolean has = false;
                        for (int j = 0; j < nowselected.size(); j++) {
                            if (sibling.getName().equals(nowselected.get(j).fileName)) {
                                has = true;
                                break;
                            }
                        }
                        if (!has) {
                            existingNames.add(sibling.getName());
                        }
                    }

                }

                View dialogView = LayoutInflater.from(mergeDialogs.activity).inflate(R.layout.dialog_newfolder, null);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mergeDialogs.activity);
                String title=mergeDialogs.activity.getResources().getString(R.string.action_merge);
                builder.setTitle(title);
                builder.setPositiveButton(mergeDialogs.activity.getResources().getString(R.string.action_merge),null);
                builder.setNegativeButton(mergeDialogs.activity.getResources().getString(R.string.dialog_cancel),null);
                builder.setView(dialogView);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                EditText editText = dialogView.findViewById(R.id.edit_tv);
                ImageUtils.focusInput(editText);
                dialog.show();
                // The name box starts with the first selected document's name, with the cursor at
                // its end.
                String newname=nowselected.get(0).fileName;
                editText.setText(newname);
                editText.setSelection(newname.length());
                // The positive button's handler is set after show(), since getButton returns null
                // before the dialog is shown; with this handler in place the button no longer
                // closes the dialog by itself, leaving that to the listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RenameFileClickListener(mergeDialogs, editText, existingNames, dialog, nowselected, confirmListener));
                dialog.setOnDismissListener(new HideKeyboardOnDismissListener(mergeDialogs,editText));

                break;
            // Share logs the chosen export type under shareapplimit when document limits apply,
            // else under shareapp; a failed export reloads, leaves selection and reports the
            // error.
            case R.id.share_rl:
                new FileDialogs(this).showShareDialog(null, selectedFiles, false, false, new FileDialogs.ExportCallback() {
                    @Override
                    public void onExportReady(String type, boolean aws) {
                        Bundle eventParams=new Bundle();
                        eventParams.putString("key", type);

                        if(settings.isLimitDoc()){
                            analytics.logEvent("shareapplimit", eventParams);
                        }else {
                            analytics.logEvent("shareapp", eventParams);
                        }
                    }

                    @Override
                    public void onExportFailed(int shareType) {
                        refreshList();
                        exitSelectionMode();
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
                        if (analytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("error", "share main nofile" + shareType);
                            analytics.logEvent("makepdferror", bundle);
                        }
                    }
                });
                break;
            // Builds the list of move targets, then hands it with the selection to the move
            // dialog; a finished move shows a toast, reloads and leaves selection.
            case R.id.move_rl:
                if (selectedFiles == null || selectedFiles.size() <= 0) {
                    return;
                }
                ArrayList<ImageOptions> movefolders=new ArrayList<>();
                ArrayList<ImageOptions> folders=FileUtil.loadItems(this,true,null,settings.getSortType());
                // Example in search mode: hits in folders X and Y give two parent paths, so the
                // loaded entries plus the root are offered. Hits only in X offer every loaded
                // entry except X, plus the root; hits only in the root offer the loaded entries
                // unchanged.
                if(isSearching ) {
                    ArrayList<String> paths=new ArrayList<>();
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        File f = new File(selectedFiles.get(i).filePath);
                        String folder = f.getParent();
                        boolean has = false;
                        for (int j = 0; j <paths.size() ; j++) {
                            if(paths.get(j).equals(folder)){
                                has=true;
                                break;
                            }
                        }

                        if(!has) {
                            paths.add(f.getParent());
                        }
                    }
                    // The targets are decided once, after every parent folder has been seen, so
                    // each folder and the root are offered once.
                        if(paths!=null&&paths.size()>1) {

                            ImageOptions imageOptions = new ImageOptions();
                            imageOptions.fileName = getResources().getString(R.string.rootdocument);
                            imageOptions.filePath = externalPath + "/CamScan/Documents/";
                            folders.add(imageOptions);
                            movefolders = folders;

                        }else {


                            // A parent path is the root when it plus "/" equals externalPath +
                            // "/CamScan/Documents/", since File.getParent returns no trailing
                            // slash.
                            if(paths!=null&&paths.size()==1&&!(paths.get(0) + "/").equals(externalPath + "/CamScan/Documents/")){

                                for (int j = 0; j <folders.size() ; j++) {
                                    if(!folders.get(j).filePath.equals(paths.get(0))) {
                                        movefolders.add(folders.get(j));
                                    }
                                }
                                ImageOptions imageOptions = new ImageOptions();
                                imageOptions.fileName = getResources().getString(R.string.rootdocument);
                                imageOptions.filePath = externalPath + "/CamScan/Documents/";
                                movefolders.add(imageOptions);

                            }else {
                                movefolders = folders;
                            }

                        }
                }else{
                    for (int i = 0; i < folders.size(); i++) {
                        // Outside search, isFolder, non-filler entries serve as the folder
                        // targets. The current folder is excluded, and the root is added when
                        // moving out of a folder.
                        if(folders.get(i).isFolder&&!folders.get(i).isFiller) {
                            // Example: inside folder X, folders X, Y and Z give targets Y and Z
                            // plus the root entry; at the root all three are offered and no root
                            // entry is added.
                            if (fromFolder) {
                                if (!folders.get(i).fileName.equals(folderName)) {
                                    movefolders.add(folders.get(i));
                                }
                            } else {
                                movefolders.add(folders.get(i));
                            }
                        }
                    }
                    if (fromFolder) {
                        ImageOptions imageOptions = new ImageOptions();
                        imageOptions.fileName = getResources().getString(R.string.rootdocument);
                        imageOptions.filePath = externalPath + "/CamScan/Documents/";
                        movefolders.add(imageOptions);
                    }
                }
                new FileDialogs(this).showMoveOrCopyDialog(true, movefolders, selectedFiles, false, new FileDialogs.DoneCallback() {
                    @Override
                    public void onDone() {
                        ImageUtils.showToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.movefilesuccess));
                        refreshList();
                        exitSelectionMode();
                    }
                });

                break;
            case R.id.buy_rl:
                intent = new Intent(MainActivity.this, IAPActivity.class);
                intent.putExtra("fromwhich", 7);
                startActivity(intent);
                break;
            // Delete asks for confirmation over the selected rows; after deletion the list reloads
            // and selection ends, and onDeleteStarted does nothing here.
            case R.id.delete_rl:
                FileDialogs deleteDialogs =new FileDialogs(this);
                FileDialogs.DeleteCallback deleteCallback = new FileDialogs.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        refreshList();
                        exitSelectionMode();
                    }

                    @Override
                    public void onDeleteStarted() {

                    }
                };
                deleteDialogs.showConfirmDialog(deleteDialogs.activity.getResources().getString(R.string.deleteallselected), deleteCallback, null, selectedFiles);
                break;
            default:
                break;
        }
    }

    /**
     * Inside a folder, the quota is counted over the root list instead of the folder, so the limit
     * applies across all documents. isFolder entries add their sampleSize, while other entries count
     * 1 each. Ready and ad rows are skipped.
     */
    public final int countScans() {
        // Example: root rows folder (sampleSize 3), doc, doc and ad give 3 + 1 + 1 = 5; the ad
        // adds nothing.
        if (!fromFolder) {
            int count = 0;
            for (int i = 0; i < files.size(); i++) {
                if (!files.get(i).ready && !files.get(i).isAd) {
                    if (!files.get(i).isFolder) {
                        count++;
                    } else {
                        count = count + files.get(i).sampleSize;
                    }
                }
            }
            return count;
        } else {
            int count = 0;
            // This local list shadows the field: an empty folder name loads the root listing, so
            // the count does not depend on which folder is open.
            ArrayList<ImageOptions> files = FileUtil.loadItems(this, false, "", settings.getSortType());
            for (int i = 0; i < files.size(); i++) {
                if (!files.get(i).ready && !files.get(i).isAd) {
                    if (!files.get(i).isFolder) {
                        count++;
                    } else {
                        count = count + files.get(i).sampleSize;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Back handling in three steps: leave selection; else leave search by clearing the text,
     * hiding box and keyboard, and restoring the toolbar; else close the screen.
     */
    public final void onbackpress() {
        if (isSelectionMode) {
            exitSelectionMode();
        } else if (isSearching) {
            isSearching = false;
            searchEdit.setVisibility(View.GONE);
            searchEdit.setText("");
            ImageUtils.hideKeyboard(this, searchEdit);
            showNormalToolbar();
        } else {
            // Inside a folder, if this screen reloaded since its last resume, the main list is
            // asked to refresh before finishing; the application's folder name is then cleared so
            // it no longer names this folder.
            if (fromFolder && needsRefresh) {
                ImageUtils.notifyMainDataChanged();
            }
            if (fromFolder) {
                app.setFoldername(null);
            }
            this.finish();
        }
    }

    /**
     * EventBus handler for string events. "purchaseok" removes the buy button, the banner frame's
     * views and each isAd row, walking backwards so removals do not shift rows still to be
     * checked. "maindatachanged" only flags a reload for the next onResume.
     */
    @Subscribe
    public void onEvent(String event) {
        switch (event) {
            case "purchaseok":
                if (buyLayout != null) {
                    buyLayout.setVisibility(View.GONE);
                }
                adFrame.removeAllViews();
                if (adapter != null) {
                    for (int i = files.size()-1; i >= 0  ; i--) {
                        if(files.get(i).isAd){
                            files.remove(files.get(i));
                        }
                    }

                    adapter.setItemsWithCheckbox(files, isSelectionMode);
                }
                break;
            case "maindatachanged":
                needsRefresh = true;
                break;
        }
    }

    /**
     * The back key on ACTION_DOWN runs onbackpress, the same steps as the toolbar arrow; other
     * keys get no handling here and false is returned for all.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onbackpress();
            }
        }
        return false;
    }

    /**
     * Menu host handed to the fax prompt, so that a download can hide this screen's fax item.
     */
    public static class FaxMenuHost implements FaxDownloadListener.MenuHost {
        public final MainActivity activity;

        public FaxMenuHost(MainActivity activity) {
            this.activity = activity;
        }
    }

}
