/*
 * Applies a pick from the default-process list dialog. It records the position in the fragment and
 * the adapter, shows the matching name as the summary, stores the choice, and then closes the
 * fragment's shared dialog.
 */
package app.settings;

import android.view.View;

import app.adapter.ProgressAdapter;

public class ProcessChoiceListener implements ProgressAdapter.ProgressListener {
    public final ProgressAdapter adapter;
    public final SettingsFragment fragment;

    public ProcessChoiceListener(SettingsFragment fragment, ProgressAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(View view, int position) {
        fragment.processIndex = position;
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        fragment.processPref.setSummary(fragment.processNames[fragment.processIndex]);

        // Position 6 is stored as 0, and any other position as position plus one, so position 2 is
        // saved as 3. SettingsFragment reverses this mapping in onCreate.
        if (fragment.processIndex == 6) {
            fragment.settings.setDefaultProgress(0);
        } else {
            fragment.settings.setDefaultProgress(fragment.processIndex + 1);
        }
        fragment.dialog.dismiss();
    }
}
