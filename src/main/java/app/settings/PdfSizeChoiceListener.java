/*
 * Applies a pick from the PDF-size list dialog. It closes the fragment's shared dialog, records
 * the position in both the fragment and the adapter so the highlight moves, updates the summary,
 * and stores the choice.
 */
package app.settings;

import android.view.View;

import app.adapter.ProgressAdapter;
import app.util.AppUtils;

public class PdfSizeChoiceListener implements ProgressAdapter.ProgressListener {
    public final ProgressAdapter adapter;
    public final SettingsFragment fragment;

    public PdfSizeChoiceListener(SettingsFragment fragment, ProgressAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(View view, int position) {
        fragment.dialog.dismiss();
        fragment.pdfSizeIndex = position;
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        fragment.pdfSizePref.setSummary(fragment.pageNames[fragment.pdfSizeIndex]);
        // Storage is one-based: position 0 is saved as 1. SettingsFragment subtracts one when
        // loading, so the two must stay in step.
        AppUtils.putInt(fragment.settings.prefs, "defaultpdfsize", fragment.pdfSizeIndex+1);
    }
}
