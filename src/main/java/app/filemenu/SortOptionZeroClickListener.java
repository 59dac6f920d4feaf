/*
 * Handles a tap on sort option 0: it closes the sort dialog, leaves only optionView0 checked and
 * reports 0 through onSortChanged. The sibling listeners do the same for 1, 2 and 3, and the
 * FileDialogs argument is not kept.
 */
package app.filemenu;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

/**
 * 浏览模式选项0点击监听
 */
public class SortOptionZeroClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final CheckedTextView optionView0;
    public final CheckedTextView optionView1;
    public final CheckedTextView optionView2;
    public final CheckedTextView optionView3;
    public final FileDialogs.SortListener callback;

    public SortOptionZeroClickListener(FileDialogs dialogs, AlertDialog sortDialog,
                                       CheckedTextView view0, CheckedTextView view1,
                                       CheckedTextView view2, CheckedTextView view3,
                                       FileDialogs.SortListener listener) {
        this.dialog = sortDialog;
        this.optionView0 = view0;
        this.optionView1 = view1;
        this.optionView2 = view2;
        this.optionView3 = view3;
        this.callback = listener;
    }

    @Override
    public void onClick(View view) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // All four views are set on every tap, so whichever option was checked before is cleared
        // without being tracked.
        optionView0.setChecked(true);
        optionView1.setChecked(false);
        optionView2.setChecked(false);
        optionView3.setChecked(false);
        if (callback != null) {
            callback.onSortChanged(0);
        }
    }
}
