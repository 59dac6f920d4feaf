/*
 * Drag callback for a RecyclerView on the main activity that highlights the row a dragged item is
 * over. Each onMove paints the target in the action-bar colour, clears the previously highlighted
 * holder, and stores the target in the activity's pendingViewHolder, the state shared between
 * calls.
 */
package app.listener;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import app.touch.TouchClearCallback;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.MainActivity;

/**
 * 项目移动回调
 */
public class ItemMoveCallback extends TouchClearCallback.Actions {

    public final MainActivity activity;

    public ItemMoveCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Calls getAdapterPosition() on both holders before the highlight moves.
        source.getAdapterPosition();
        target.getAdapterPosition();
        target.itemView.setBackgroundColor(activity.getResources().getColor(R.color.actionbarcolor));
        // The old highlight is cleared only when it is a different row, so repeated moves over one
        // target keep its colour.
        if (null != activity.pendingViewHolder) {
            if (activity.pendingViewHolder != target) {
                activity.pendingViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        activity.pendingViewHolder = target;
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
