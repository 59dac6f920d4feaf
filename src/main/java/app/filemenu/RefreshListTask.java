package app.filemenu;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import app.adapter.ShareFileAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the recent apps grid and the full app grid, creating each adapter once and only swapping
 * data afterwards.
 */
class RefreshListTask implements Runnable {
        final FileDialogs owner;
        final FileDialogs.ShareCallback callback;

        RefreshListTask(FileDialogs owner, FileDialogs.ShareCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The recent row is only shown when there is history; it is never hidden here.
            if (owner.selectedApps != null && owner.selectedApps.size() > 0) {
                owner.usedAppsView.setVisibility(View.VISIBLE);
                owner.shareLineView.setVisibility(View.VISIBLE);
            }
            // Reusing the adapter keeps its listener and the selectedList that listener holds.
            if (owner.onShareCancel != null) {
                owner.onShareCancel.setFiles(owner.selectedApps);
            } else {
                owner.onShareCancel = new ShareFileAdapter(owner.activity, owner.selectedApps);
                // Both grids use four columns, matching the four stored recent apps.
                GridLayoutManager onShareCancelLayoutManager = new GridLayoutManager(owner.activity, 4);
                owner.usedAppsView.setLayoutManager(onShareCancelLayoutManager);
                owner.usedAppsView.setAdapter(owner.onShareCancel);
                List selectedList = new ArrayList();
                owner.onShareCancel.listener = new RecentAppSelectionListener(this, selectedList);
            }
            // The full list follows shareType: 1 PDF apps, 2 image apps, 3 text apps.
            if (owner.onShareDone != null) {
                if (owner.shareType == 1) {
                    owner.onShareDone.setFiles(owner.pdfApps);
                } else if (owner.shareType == 2) {
                    owner.onShareDone.setFiles(owner.imageApps);
                } else if (owner.shareType == 3) {
                    owner.onShareDone.setFiles(owner.textApps);
                }
            } else {
                // Any other shareType leaves onShareDone null, and the listener assignment after
                // it would then fail.
                if (owner.shareType == 1) {
                    owner.onShareDone = new ShareFileAdapter(owner.activity, owner.pdfApps);
                } else if (owner.shareType == 2) {
                    owner.onShareDone = new ShareFileAdapter(owner.activity, owner.imageApps);
                } else if (owner.shareType == 3) {
                    owner.onShareDone = new ShareFileAdapter(owner.activity, owner.textApps);
                }

                GridLayoutManager onShareLayoutManager = new GridLayoutManager(owner.activity, 4);
                owner.shareListView.setLayoutManager(onShareLayoutManager);
                owner.shareListView.setAdapter(owner.onShareDone);
                List selectedList = new ArrayList();
                owner.onShareDone.listener = new AllAppSelectionListener(this, selectedList);
            }

        }
    }
