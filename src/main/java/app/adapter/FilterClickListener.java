/*
 * Handles a tap on a filter preview row by storing the chosen filter in the image-choosing
 * activity and refreshing the filter list. The adapter's callback is cast to the activity's
 * listener. Row positions 0 to 5 become filterIndex 1 to 6, and the adapter's selectedIndex is set
 * back to filterIndex minus one. The list is then redrawn, the filter panel is hidden and the
 * row's filter name is shown.
 */
package app.adapter;

import android.view.View;

import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;

public class FilterClickListener implements View.OnClickListener {
    public final FilterPreviewAdapter owner;
    public final FilterPreviewAdapter.FilterViewHolder holder;
    public final int position;

    public FilterClickListener(FilterPreviewAdapter adapter, FilterPreviewAdapter.FilterViewHolder holder, int position) {
        this.owner = adapter;
        this.holder = holder;
        this.position = position;
    }


    @Override
    public void onClick(View view) {
        FilterPreviewAdapter.FilterCallback filterCallback = owner.listener;
        if (filterCallback != null) {
            // The cast requires the adapter's callback to be a ChooseActivityListener; any other
            // FilterCallback throws ClassCastException here.
            LocalImageChooseActivity.ChooseActivityListener chooseActivityListener = (LocalImageChooseActivity.ChooseActivityListener)filterCallback;
            if (position != 0) {
                if (position != 1) {
                    if (position != 2) {
                        if (position != 3) {
                            if (position != 4) {
                                // A position above 5 falls through every branch and leaves
                                // filterIndex as it was.
                                if (position == 5) {
                                    chooseActivityListener.activity.filterIndex = 6;
                                }
                            } else {
                                chooseActivityListener.activity.filterIndex = 5;
                            }
                        } else {
                            chooseActivityListener.activity.filterIndex = 4;
                        }
                    } else {
                        chooseActivityListener.activity.filterIndex = 3;
                    }
                } else {
                    chooseActivityListener.activity.filterIndex = 2;
                }
            } else {
                chooseActivityListener.activity.filterIndex = 1;
            }

            // For example, tapping row 3 sets filterIndex to 4 and selectedIndex to 3, so the
            // highlight lands on the tapped row.
            chooseActivityListener.adapter.selectedIndex = chooseActivityListener.activity.filterIndex - 1;
            // Rebinding every row hides the frame on the previously selected row and shows it on
            // the new one.
            chooseActivityListener.adapter.notifyDataSetChanged();
            chooseActivityListener.activity.filterPanel.setVisibility(View.GONE);
            chooseActivityListener.activity.filterTypeText.setText(chooseActivityListener.activity.filterNames[position]);

        }

    }
}
