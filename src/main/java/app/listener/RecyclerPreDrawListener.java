/*
 * One-shot pre-draw listener that caps a RecyclerView's height at the activity's listHeight after
 * the list has been measured.
 */
package app.listener;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.ui.activity.LocalImageChooseActivity;

/**
 * RecyclerView预绘制监听
 */
public class RecyclerPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final LocalImageChooseActivity activity;
    public final RecyclerView recyclerView;

    public RecyclerPreDrawListener(LocalImageChooseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onPreDraw() {
        int listViewHeight = recyclerView.getMeasuredHeight();
        // Only a taller list is shrunk: a measured 1200 px with listHeight 800 becomes 800 px,
        // while shorter lists keep their own height.
        if (listViewHeight > activity.listHeight) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.listHeight);
            recyclerView.setLayoutParams(layoutParams);
        }
        ViewTreeObserver observer = recyclerView.getViewTreeObserver();
        // Removing itself stops the check on later frames; returning false cancels this draw pass
        // so the new height can take effect.
        observer.removeOnPreDrawListener(this);
        return false;
    }
}
