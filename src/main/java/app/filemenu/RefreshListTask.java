/*
 * Fills the share sheet's two app grids: the recently used apps and all apps for the current
 * shareType. On the first run each ShareFileAdapter is created with a four-column grid and given a
 * selection listener; later runs only swap the adapter data. Because listeners are attached only
 * when an adapter is created, they keep the task, and so the callback, of that first run.
 */
package app.filemenu;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import app.adapter.ShareFileAdapter;

import java.util.ArrayList;
import java.util.List;

class RefreshListTask implements Runnable {
        final FileDialogs owner;
        final FileDialogs.ShareCallback callback;

        RefreshListTask(FileDialogs owner, FileDialogs.ShareCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The recent section and its divider are only ever made visible here, never hidden,
            // once selectedApps has entries.
            if (owner.selectedApps != null && owner.selectedApps.size() > 0) {
                owner.usedAppsView.setVisibility(View.VISIBLE);
                owner.shareLineView.setVisibility(View.VISIBLE);
            }
            if (owner.recentAppsAdapter != null) {
                owner.recentAppsAdapter.setApps(owner.selectedApps);
            } else {
                owner.recentAppsAdapter = new ShareFileAdapter(owner.activity, owner.selectedApps);
                // Both grids use four columns per row.
                GridLayoutManager recentAppsLayoutManager = new GridLayoutManager(owner.activity, 4);
                owner.usedAppsView.setLayoutManager(recentAppsLayoutManager);
                owner.usedAppsView.setAdapter(owner.recentAppsAdapter);
                // Each listener gets its own new list in which to build the saved order.
                List selectedList = new ArrayList();
                owner.recentAppsAdapter.listener = new RecentAppSelectionListener(this, selectedList);
            }
            // pdfApps, imageApps and textApps match shareType 1, 2 and 3.
            if (owner.allAppsAdapter != null) {
                if (owner.shareType == 1) {
                    owner.allAppsAdapter.setApps(owner.pdfApps);
                } else if (owner.shareType == 2) {
                    owner.allAppsAdapter.setApps(owner.imageApps);
                } else if (owner.shareType == 3) {
                    owner.allAppsAdapter.setApps(owner.textApps);
                }
            } else {
                // Any other shareType leaves allAppsAdapter null, and the listener assignment after
                // it would then fail.
                if (owner.shareType == 1) {
                    owner.allAppsAdapter = new ShareFileAdapter(owner.activity, owner.pdfApps);
                } else if (owner.shareType == 2) {
                    owner.allAppsAdapter = new ShareFileAdapter(owner.activity, owner.imageApps);
                } else if (owner.shareType == 3) {
                    owner.allAppsAdapter = new ShareFileAdapter(owner.activity, owner.textApps);
                }

                GridLayoutManager allAppsLayoutManager = new GridLayoutManager(owner.activity, 4);
                owner.shareListView.setLayoutManager(allAppsLayoutManager);
                owner.shareListView.setAdapter(owner.allAppsAdapter);
                List selectedList = new ArrayList();
                owner.allAppsAdapter.listener = new AllAppSelectionListener(this, selectedList);
            }

        }
    }
