/*
 * Handles a tap in the grid of all share apps. It picks the tapped app from the list that matches
 * the owner's shareType and reports it through the callback. It then rebuilds the recent-apps
 * order with that app first and stores it as JSON in the preferences. It works on state held by
 * the RefreshListTask that created it and by that task's FileDialogs, and builds the saved order
 * in the selectedList handed in by that task.
 */
package app.filemenu;

import android.view.View;

import com.alibaba.fastjson.JSON;
import app.adapter.ShareFileAdapter;
import app.model.AppItem;
import app.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

class AllAppSelectionListener implements ShareFileAdapter.ShareFileListener {
        private final RefreshListTask owner;
        private final List selectedList;

        AllAppSelectionListener(RefreshListTask owner, List selectedList) {
            this.owner = owner;
            this.selectedList = selectedList;
        }

        @Override
        public void onItemClick(View v, int pos) {
            // Without a ShareCallback the tap does nothing at all, including the preference
            // update.
            if (owner.callback != null) {
                AppItem chosenApp = null;
                // shareType picks the source list: 1 is pdfApps, 2 imageApps, 3 textApps. The same
                // mapping picks the preference key further down. A pos at or past the end of the
                // list returns before anyone is notified.
                if (owner.owner.shareType == 1) {
                    if (pos >= owner.owner.pdfApps.size())
                        return;
                    chosenApp = owner.owner.pdfApps.get(pos);

                } else if (owner.owner.shareType == 2) {
                    if (pos >= owner.owner.imageApps.size())
                        return;
                    chosenApp = owner.owner.imageApps.get(pos);
                } else if (owner.owner.shareType == 3) {
                    if (pos >= owner.owner.textApps.size())
                        return;
                    chosenApp = owner.owner.textApps.get(pos);
                }
                // With a shareType other than 1 to 3, chosenApp stays null here.
                owner.callback.onAppChosen(chosenApp);
                if (owner.owner.selectedApps.size() > 0) {
                    // nothing to store when the chosen app is already the most recent one
                    if (!owner.owner.selectedApps.get(0).subtitle.equals(chosenApp.subtitle) ||
                            !owner.owner.selectedApps.get(0).url.equals(chosenApp.url)) {
                        // The chosen app goes first, followed by the earlier recent apps that
                        // differ from it in subtitle or url, so it is not listed twice.
                        selectedList.add(chosenApp);
                        int shareAppsCount = 1;
                        for (int i = 0; i < owner.owner.selectedApps.size(); i++) {

                            if (!chosenApp.subtitle.equals(owner.owner.selectedApps.get(i).subtitle) ||
                                    !chosenApp.url.equals(owner.owner.selectedApps.get(i).url)) {
                                selectedList.add(owner.owner.selectedApps.get(i));
                                shareAppsCount++;
                            }
                            // The order is capped at four entries. Example: recent [A,B,C,D,E]
                            // with C chosen gives C,A,B,D; the loop stops when D brings the count
                            // to 4, so E is dropped.
                            if (shareAppsCount >= 4)
                                break;

                        }
                    }
                } else {
                    // With no recent apps yet, the chosen app alone becomes the list.
                    selectedList.add(chosenApp);
                }

                // Each entry is saved as a KeyValue with name = subtitle and value = url,
                // serialized with fastjson and written with apply(). While selectedList is still
                // empty, nothing is written.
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
