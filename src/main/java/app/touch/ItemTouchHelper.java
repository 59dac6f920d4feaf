package app.touch;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag helper of the lists (SwipeCheckRunnable knew it as ItemDragHelper): androidx's
 * ItemTouchHelper, which also keeps in view the list it is attached to, its callback and the rows
 * still animating back to their place after being let go.
 */
public class ItemTouchHelper extends androidx.recyclerview.widget.ItemTouchHelper {

    public RecyclerView recyclerView;
    public final Callback callback;
    public final List<RecoverAnimation> recoverAnimations = new ArrayList<>();

    public ItemTouchHelper(Callback callback) {
        super(callback);
        this.callback = callback;
        // Links the callback back to this helper. A callback with no helper records no animations.
        callback.helper = this;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        // Detaching with null sets the field to null as well.
        this.recyclerView = recyclerView;
    }

    /**
     * A row let go after a drag or swipe, on its way back to its place.
     */
    public static class RecoverAnimation {
        public final RecyclerView.ViewHolder viewHolder;
        /**
         * Set when the row is picked up again before it got back.
         */
        public boolean overridden;
        public boolean ended;

        public RecoverAnimation(RecyclerView.ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }
    }

    /**
     * androidx's callback, which notes for its helper when a row is let go and when it is back.
     */
    public abstract static class Callback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {
        ItemTouchHelper helper;
        /**
         * The row held at present; null when none is held.
         */
        RecyclerView.ViewHolder selected;

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (helper != null) {
                if (viewHolder != null) {
                    // Picking a row up again overrides its unfinished way back.
                    finish(viewHolder, true);
                } else if (selected != null && selected.itemView.getParent() != null) {
                    // A row still in the list animates back; a detached one is cleared at once.
                    helper.recoverAnimations.add(new RecoverAnimation(selected));
                }
            }
            // Remembered so that the next null selection, the row being let go, knows which row is
            // on its way back.
            selected = viewHolder;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (helper != null) {
                // Ends the row's way back without marking it overridden.
                finish(viewHolder, false);
            }
        }

        private void finish(RecyclerView.ViewHolder viewHolder, boolean overridden) {
            // Walks backwards so a removal does not skip the next entry. Every entry for the
            // holder is ended, duplicates included.
            for (int i = helper.recoverAnimations.size() - 1; i >= 0; i--) {
                RecoverAnimation anim = helper.recoverAnimations.get(i);
                if (anim.viewHolder == viewHolder) {
                    anim.overridden |= overridden;
                    anim.ended = true;
                    helper.recoverAnimations.remove(i);
                }
            }
        }
    }
}
