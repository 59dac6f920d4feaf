package app.touch;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;

/**
 * Drag callback whose only custom behaviour is restoring a row's appearance once a drag or swipe
 * ends.
 */
public class TouchClearCallback extends ItemDragHelper.Callback{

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
        final View row = viewHolder.itemView;
        // The elevation saved under this tag when the drag started is put back, then the tag is
        // cleared so a recycled row starts without it.
        Object tag = row.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag != null && tag instanceof Float) {
            ViewCompat.setElevation(row, (Float) tag);
        }
        row.setTag(R.id.item_touch_helper_previous_elevation, null);
        // Translations are reset so a recycled row is not drawn offset from where it was dragged.
        row.setTranslationX(0F);
        row.setTranslationY(0F);
        viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }
}
