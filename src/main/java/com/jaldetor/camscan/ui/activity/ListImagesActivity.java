/*
 * Keeps one document's page grid in step with its files on disk. initListeners checks the intent
 * extras, then loadFiles fills files, the one list that the adapter, the drag callback and
 * renumberFiles all index by position; every reload goes through loadFiles, so the ad row and the
 * selection flags are rebuilt the same way each time. Selection is kept in three places that must
 * change together: each page's active flag, selectedFiles and selectedNames. The processing flag
 * blocks scanning, importing, sharing, deleting and dragging while files are being renamed or
 * deleted. onPause and onResume reload the list after other screens change the pages.
 */
package com.jaldetor.camscan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.zalmerex.scanflow.ScanConfiguration;
import com.zalmerex.scanflow.ScanFlow;

import app.adapter.ImageListAdapter;
import app.billing.AdLoadListener;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.filemenu.FileUtil;
import app.glide.HomeKeyActivity;
import app.model.ImageOptions;
import app.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The pages of one document ("path" = its folder, "name" = its name) in a grid. A tap opens the
 * page in ImagesGalleryActivity; a long press starts selecting pages, to share or delete them;
 * "reorder" lets pages be dragged into a new order, which is written back into the page numbers
 * of the file names. New pages are scanned or imported into this document (MyApplication's
 * document path), which ends in MultiImagesActivity or FilterImageActivity adding them here.
 * "adnew" marks a document just created: the main list is told to reload, and non-gold users see
 * the create-document interstitial; they also get a native ad row at index 1.
 */
public class ListImagesActivity extends HomeKeyActivity {
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public LinearLayout cameraLayout, importLayout, shareLayout, deleteLayout;
    public ImageListAdapter adapter;
    public MyApplication app;
    public AppPrefs settings;
    public FirebaseAnalytics analytics;
    public String documentPath;
    public String documentName;
    public String selectedNumFormat;
    /**
     * Pages plus the ad row that placeNativeAd adds; positions here are adapter positions, so any
     * code that counts pages has to skip rows with isAd set.
     */
    public ArrayList<ImageOptions> files = new ArrayList<>();
    /**
     * Holds the same objects as files; loadFiles clears and refills it, so it never keeps pages
     * from an earlier read.
     */
    public ArrayList<ImageOptions> selectedFiles = new ArrayList<>();
    /** 21-character name prefixes of the selected pages; they survive a reload of the list. */
    public ArrayList<String> selectedNames = new ArrayList<>();
    public boolean selectMode;
    /**
     * While true, onResume does not reload, so a drag order already on screen is not replaced.
     */
    public boolean reordering;
    public boolean processing;
    /** Set when another screen comes on top; the list is read again on return. */
    public boolean leftScreen;
    public NativeAd nativeAd;

    @Override
    public int getLayoutId() {
        return R.layout.activity_listimages;
    }

    @Override
    public void initViews() {
        analytics = FirebaseAnalytics.getInstance(this);
        app = MyApplication.getApplication(this);
        settings = AppPrefs.getInstance(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        recyclerView = findViewById(R.id.recyclerview);
        cameraLayout = findViewById(R.id.camera_rl);
        importLayout = findViewById(R.id.import_rl);
        shareLayout = findViewById(R.id.share_rl);
        deleteLayout = findViewById(R.id.delete_rl);
        selectedNumFormat = getResources().getString(R.string.selectednum);
    }

    @Override
    public void initData() {
        cameraLayout.setOnClickListener(this);
        importLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        // Two columns, which is why the drag callback allows all four directions.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The callback reads reordering and processing on every long press, so dragging turns on
        // and off without being attached again.
        new ItemTouchHelper(new ReorderCallback()).attachToRecyclerView(recyclerView);
    }

    @Override
    public void initListeners() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            documentPath = bundle.getString("path");
            documentName = bundle.getString("name");
        }
        // If the screen finishes here, adapter stays null, and onResume's adapter != null check
        // keeps it from reloading.
        if (documentPath == null || !new File(documentPath).exists()) {
            finish();
            return;
        }
        if (documentName == null) {
            // With no name extra, the folder's own name becomes the title.
            documentName = new File(documentPath).getName();
        }
        // Must run before the adapter is built, because the adapter is given this list.
        loadFiles();
        adapter = new ImageListAdapter(this, files, ImageUtils.getRequestManager(this), settings.isShowPageDetails());
        adapter.listener = new ListImagesActivityListener();
        recyclerView.setAdapter(adapter);
        // selectMode is still false, so this shows the document name and the camera and import
        // buttons.
        updateSelectionUi();
        if (getIntent().getBooleanExtra("adnew", false)) {
            ImageUtils.notifyMainDataChanged();
            if (!MyApplication.isgold) {
                InterstitialAd.load(this, MyApplication.ADCREATEDOCINTER, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd.show(ListImagesActivity.this);
                    }
                });
            }
        }
        if (!MyApplication.isgold) {
            // The ad arrives later; placeNativeAd puts it into the current list, and setItems
            // rebinds while keeping whatever select mode is on by then.
            ImageUtils.loadNativeAd(this, 1, new AdLoadListener() {
                @Override
                public void onResult(NativeAd ad) {
                    nativeAd = ad;
                    placeNativeAd();
                    adapter.setItems(files, selectMode);
                }
            });
        }
    }

    /** Reads the pages from disk in page order; pages selected before keep their selection. */
    public final void loadFiles() {
        // Replaces the list object, so the adapter sees the new pages only after the next
        // setItems.
        files = FileUtil.loadFilesSortedByPage(this, documentPath);
        selectedFiles.clear();
        for (int i = 0; i < files.size(); i++) {
            // Matching on the 21-character prefix, not on the object or the full name, keeps a
            // page selected even after renumbering has changed the page-number part of its name.
            if (selectedNames.contains(FileUtil.getTimestampPrefix(files.get(i).fileName))) {
                files.get(i).active = true;
                selectedFiles.add(files.get(i));
            }
        }
        // Runs last, so a fresh read from disk gets the ad row back whenever an ad is loaded.
        placeNativeAd();
    }

    /** The ad row goes at index 1, or at 0 in a one-page document. */
    public final void placeNativeAd() {
        // Walks backwards so that removing a row does not skip the row after it.
        for (int i = files.size() - 1; i >= 0; i--) {
            if (files.get(i).isAd) {
                files.remove(i);
            }
        }
        if (nativeAd != null && !MyApplication.isgold && !files.isEmpty()) {
            ImageOptions adRow = new ImageOptions();
            adRow.isAd = true;
            adRow.nativeAd = nativeAd;
            // With five pages, min(1, 5) = 1 puts the ad between the first and second page; with
            // one page, min(1, 1) = 1 puts it after that page.
            files.add(Math.min(1, files.size()), adRow);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        leftScreen = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screens opened from here (scan, import, re-crop) work on the current document.
        app.setDocumentpath(documentPath);
        app.setDocumentname(documentName);
        // Pages may have been added, turned, cropped or deleted by the screens opened from here.
        if (leftScreen && adapter != null && !selectMode && !reordering) {
            leftScreen = false;
            loadFiles();
            // Closes when no pages are left; unlike the delete path, the folder itself is left in
            // place.
            if (files.isEmpty() || (files.size() == 1 && files.get(0).isAd)) {
                finish();
                return;
            }
            adapter.setItems(files, false);
        }
    }

    public final void updateSelectionUi() {
        if (selectMode) {
            // Each "1" in the string is replaced by the count, so with 3 pages selected every "1"
            // becomes "3".
            toolbar.setTitle(selectedNumFormat.replace("1", selectedFiles.size() + ""));
            deleteLayout.setVisibility(View.VISIBLE);
            // With nothing selected, delete and share stay visible but cannot be tapped.
            deleteLayout.setEnabled(selectedFiles.size() > 0);
            shareLayout.setEnabled(selectedFiles.size() > 0);
            cameraLayout.setVisibility(View.GONE);
            importLayout.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(documentName);
            deleteLayout.setVisibility(View.GONE);
            shareLayout.setEnabled(true);
            cameraLayout.setVisibility(View.VISIBLE);
            importLayout.setVisibility(View.VISIBLE);
        }
        // Guards calls made before the adapter exists.
        if (adapter != null) {
            adapter.setItems(files, selectMode);
        }
    }

    /** Called with the long-pressed page already in selectedFiles. */
    public void enterSelectMode(int position) {
        selectMode = true;
        files.get(position).active = true;
        // The prefix is what lets this selection survive a reload in loadFiles.
        selectedNames.add(FileUtil.getTimestampPrefix(files.get(position).fileName));
        updateSelectionUi();
        invalidateOptionsMenu();
    }

    public final void exitSelectMode() {
        selectMode = false;
        // Clears the flag on every row, the ad row included, and then clears both selection lists,
        // so no store keeps a stale entry.
        for (int i = 0; i < files.size(); i++) {
            files.get(i).active = false;
        }
        selectedFiles.clear();
        selectedNames.clear();
        updateSelectionUi();
        invalidateOptionsMenu();
    }

    /**
     * Writes the list order into the files: the n-th page (ad row not counted) gets page number n
     * in its name, keeping its 21-character prefix so its text and original sidecars still match.
     * Changed files are first moved aside, so a new name never meets an old one.
     */
    public void renumberFiles() {
        processing = true;
        ArrayList<ImageOptions> moved = new ArrayList<>();
        ArrayList<String> targets = new ArrayList<>();
        // Counts only real pages, so the ad row does not shift the numbers: with A, ad, B, C the
        // pages get 1, 2 and 3.
        int page = 0;
        for (int i = 0; i < files.size(); i++) {
            ImageOptions file = files.get(i);
            if (file.isAd) {
                continue;
            }
            page++;
            String name = FileUtil.getTimestampPrefix(file.fileName) + ImageUtils.getSuffixCode(page) + ".jpg";
            // A file that already has the right name is left alone, so a drop that changes nothing
            // renames nothing.
            if (!name.equals(file.fileName)) {
                File aside = new File(file.filePath + ".tmp");
                // Moving files aside first lets pages swap names: without it, page 1 taking page
                // 2's name would collide with page 2 before page 2 moves. If this rename fails,
                // the file is skipped and keeps its old name.
                if (new File(file.filePath).renameTo(aside)) {
                    file.filePath = aside.getPath();
                    moved.add(file);
                    targets.add(name);
                }
            }
        }
        for (int i = 0; i < moved.size(); i++) {
            ImageOptions file = moved.get(i);
            // Built from documentPath because filePath now points at the .tmp file.
            File target = new File(documentPath, targets.get(i));
            if (new File(file.filePath).renameTo(target)) {
                file.filePath = target.getPath();
                file.fileName = target.getName();
            }
        }
        processing = false;
        // The main list is told only when at least one name changed.
        if (!moved.isEmpty()) {
            ImageUtils.notifyMainDataChanged();
        }
    }

    public final void goBack() {
        // Back leaves selection first, then reordering, and only then the screen.
        if (selectMode) {
            exitSelectMode();
        } else if (reordering) {
            setReordering(false);
        } else {
            finish();
        }
    }

    public final void setReordering(boolean on) {
        reordering = on;
        toolbar.setTitle(documentName);
        // Rebuilds the menu so Select is hidden while reordering and shown again afterwards.
        invalidateOptionsMenu();
    }

    /** New pages go into this document (its path is set in onResume), as a fresh batch. */
    public final void prepareAddPages() {
        app.setFiles(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_rl:
                if (!processing) {
                    prepareAddPages();
                    ScanConfiguration configuration = new ScanConfiguration();
                    configuration.highlightColor = getResources().getColor(R.color.selectcolor);
                    configuration.multiPage = true;
                    configuration.jpegQuality = 90;
                    configuration.isretake = false;
                    ScanFlow.scanWithConfiguration(this, configuration);
                }
                break;
            case R.id.import_rl:
                if (!processing) {
                    prepareAddPages();
                    startActivity(new Intent(this, LocalImageChooseActivity.class));
                }
                break;
            case R.id.share_rl:
                // Outside select mode, every row in files is passed to the share dialog.
                ArrayList<ImageOptions> pages = selectMode ? selectedFiles : files;
                if (!processing && !pages.isEmpty()) {
                    new FileDialogs(this).showShareDialog(null, pages, true, false, new FileDialogs.ExportCallback() {
                        @Override
                        public void onExportFailed(int shareType) {
                            Toast.makeText(ListImagesActivity.this, getResources().getString(R.string.makefilerrore), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onExportReady(String exportType, boolean fromResume) {
                            Bundle bundle = new Bundle();
                            bundle.putString("key", exportType);
                            analytics.logEvent(settings.isLimitDoc() ? "shareapplimit" : "shareapp", bundle);
                        }
                    });
                }
                break;
            case R.id.delete_rl:
                // Delete needs select mode and at least one selected page.
                if (!processing && selectMode && !selectedFiles.isEmpty()) {
                    new FileDialogs(this).showConfirmDialog(getResources().getString(R.string.deleteallselected), new FileDialogs.DeleteCallback() {
                        @Override
                        public void onDeleteStarted() {
                            // called when the deletion starts
                            processing = true;
                        }

                        @Override
                        public void onDeleted() {
                            processing = false;
                            // Clearing the selection first means the loadFiles below marks no page
                            // as selected.
                            exitSelectMode();
                            loadFiles();
                            ImageUtils.notifyMainDataChanged();
                            // Deleting the last pages removes the whole document folder, not just
                            // the page files.
                            if (files.isEmpty() || (files.size() == 1 && files.get(0).isAd)) {
                                FileUtil.deletePath(ListImagesActivity.this, documentPath);
                                finish();
                                return;
                            }
                            // Closes the gaps left by the deletion: deleting page 2 of 3 leaves
                            // pages 1 and 3, which become 1 and 2.
                            renumberFiles();
                            adapter.setItems(files, false);
                        }
                    }, null, new ArrayList<>(selectedFiles));
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_listimagesmenu, menu);
        // Each item hides the other mode's entry, so selection and reordering are never on
        // together.
        menu.findItem(R.id.select).setVisible(!reordering);
        menu.findItem(R.id.reorder).setVisible(!selectMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select) {
            if (selectMode) {
                exitSelectMode();
            } else {
                // Entered with no page picked, so the count starts at 0 and delete and share stay
                // disabled until a page is tapped.
                selectMode = true;
                updateSelectionUi();
                invalidateOptionsMenu();
            }
            return true;
        } else if (item.getItemId() == R.id.reorder) {
            setReordering(!reordering);
            if (reordering) {
                Toast.makeText(this, getResources().getString(R.string.dragtoreorder), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // Back is consumed here so that it always goes through goBack.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The grid's listener; ListItemClickListener and ListItemLongClickListener reach this screen through activity. */
    public class ListImagesActivityListener implements ImageListAdapter.Listener {
        public final ListImagesActivity activity = ListImagesActivity.this;
    }

    /** While reordering, a long press drags a page; dropping it writes the new order to the files. */
    public class ReorderCallback extends ItemTouchHelper.SimpleCallback {
        public ReorderCallback() {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging works only in reorder mode and never while files are being renamed or
            // deleted.
            return reordering && !processing;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            int fromPosition = from.getAdapterPosition();
            int toPosition = to.getAdapterPosition();
            // The ad row can neither be moved nor be dropped on, so it keeps its index;
            // NO_POSITION means a holder has no current adapter position.
            if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION
                    || files.get(fromPosition).isAd || files.get(toPosition).isAd) {
                return false;
            }
            // A long drag is a series of single swaps, which keeps files in the same order as the
            // screen.
            Collections.swap(files, fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // No swipe directions are given to the constructor, so ItemTouchHelper never swipes.
            throw new IllegalStateException("swiping is off");
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // clearView runs when the drag ends, so files are renamed once per drop rather than at
            // every step.
            renumberFiles();
            // rebinding refreshes the page numbers shown on the cards
            adapter.setItems(files, selectMode);
        }
    }
}
