/*
 * Waits for the row of a recover animation to settle. It gives up if the RecyclerView is gone or
 * detached, the animation was overridden, or the row has no adapter position. While the item
 * animator or any recover animation is still running, it reposts itself to the RecyclerView; once
 * all have ended, it only checks that the helper's callback is a non-null TouchClearCallback.
 */
package app.touch;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class SwipeCheckRunnable implements Runnable {

    public final ItemTouchHelper helper;
    public final ItemTouchHelper.RecoverAnimation animation;
    public final int direction;

    public SwipeCheckRunnable(ItemTouchHelper helper, ItemTouchHelper.RecoverAnimation animation, int direction) {
        this.helper = helper;
        this.animation = animation;
        this.direction = direction;
    }

    @Override
    public void run() {
        if (helper.recyclerView != null && helper.recyclerView.isAttachedToWindow() && !animation.overridden
                && animation.viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            final RecyclerView.ItemAnimator animator = helper.recyclerView.getItemAnimator();
            if (animator != null && animator.isRunning()) {
                // post runs this check again on a later pass of the UI thread.
                helper.recyclerView.post(this);
                return;
            }
            boolean animationRunning = false;
            for (ItemTouchHelper.RecoverAnimation item : helper.recoverAnimations) {
                if (!item.ended) {
                    animationRunning = true;
                    break;
                }
            }
            if (!animationRunning) {
                // The callback needs no swipe handling; only its presence is checked
                TouchClearCallback callback = (TouchClearCallback) helper.callback;
                Objects.requireNonNull(callback);
            } else {
                helper.recyclerView.post(this);
            }
        }
    }
}
