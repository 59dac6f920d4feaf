package app.touch;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag callback whose only custom behaviour is restoring a row's appearance once a drag or swipe
 * ends; whether dragging is on, the moves and the drag start are left to its Actions.
 */
public class TouchClearCallback extends ItemTouchHelper.Callback{

    public abstract static class Actions {
        public abstract boolean isEnabled();
        public abstract boolean onMove(@NonNull RecyclerView recyclerView,
                                       @NonNull RecyclerView.ViewHolder viewHolder,
                                       @NonNull RecyclerView.ViewHolder target);
        public abstract void onStart();
    }

    public Actions actions;

    public TouchClearCallback(Actions actions) {
        this.actions = actions;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The library puts back the elevation saved when the drag started and resets the
        // translations, so a recycled row is not drawn raised or offset from where it was dragged.
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Rows are dragged in every direction (the main list is a grid or a list) and never swiped.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return actions.isEnabled();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return actions.onMove(recyclerView, viewHolder, target);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            actions.onStart();
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        throw new UnsupportedOperationException("list rows have no swipe direction");
    }
}
