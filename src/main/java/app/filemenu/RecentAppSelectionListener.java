/*
 * Handles a tap in the grid of recently used share apps. It reports the tapped app through the
 * callback, moves the app to the front of the recent list and saves that list as JSON under the
 * preference key for the current shareType. Like AllAppSelectionListener, it works on the state of
 * the RefreshListTask that made it and of that task's FileDialogs.
 */
package app.filemenu;

import android.view.View;

import com.alibaba.fastjson.JSON;
import app.adapter.ShareFileAdapter;
import app.model.AppItem;
import app.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

class RecentAppSelectionListener implements ShareFileAdapter.ShareFileListener {
        private final RefreshListTask owner;
        private final List selectedList;

        RecentAppSelectionListener(RefreshListTask owner, List selectedList) {
            this.owner = owner;
            this.selectedList = selectedList;
        }

        @Override
        public void onItemClick(View v, int pos) {

            if (owner.callback != null) {
                // pos indexes selectedApps, the list the recent adapter was given.
                AppItem chosenApp = owner.owner.selectedApps.get(pos);
                owner.callback.onAppChosen(chosenApp);
                // Tapping the first entry leaves the order as it is, so nothing is added.
                if (pos != 0) {
                    // put the chosen app first, followed by the other recent apps, four at most
                    selectedList.add(chosenApp);
                    int shareAppsCount = 1;
                    for (int i = 0; i < owner.owner.selectedApps.size(); i++) {

                        if (!chosenApp.subtitle.equals(owner.owner.selectedApps.get(i).subtitle) ||
                                !chosenApp.url.equals(owner.owner.selectedApps.get(i).url)) {
                            selectedList.add(owner.owner.selectedApps.get(i));
                            shareAppsCount++;
                        }
                        // Example: recent [A,B,C,D,E] with pos 2 (C) tapped gives C,A,B,D; E falls
                        // off once the count reaches 4.
                        if (shareAppsCount >= 4)
                            break;

                    }
                }

                // Each entry is stored as a KeyValue with name = subtitle and value = url.
                // shareType 1, 2 and 3 select sharepdfapps, sharejpgapps and sharetxtapps; any
                // other value writes nothing.
                if (selectedList.size() > 0) {
                    List<KeyValue> shareAppsList = new ArrayList<>();
                    for (int i = 0; i < selectedList.size(); i++) {
                        KeyValue savedApp = new KeyValue();
                        savedApp.name = ((AppItem) selectedList.get(i)).subtitle;
                        savedApp.value = ((AppItem) selectedList.get(i)).url;
                        shareAppsList.add(savedApp);
                    }


                    String shareApps = JSON.toJSONString(shareAppsList);

                    if (owner.owner.shareType == 1) {
                        owner.owner.settings.prefs.edit().putString("sharepdfapps", shareApps).apply();
                    } else if (owner.owner.shareType == 2) {
                        owner.owner.settings.prefs.edit().putString("sharejpgapps", shareApps).apply();
                    } else if (owner.owner.shareType == 3) {
                        owner.owner.settings.prefs.edit().putString("sharetxtapps", shareApps).apply();
                    }
                }
            }
        }
    }
