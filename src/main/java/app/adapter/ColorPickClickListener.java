/*
 * Click handler for one color swatch in a ColorAdapter. When the adapter has a listener, it stores
 * the tapped position as the drawing activity's selected color index and sets that pen color, then
 * dismisses the popup held in the same binding.
 */
package app.adapter;

import android.view.View;

import app.filemenu.PopupCallbackBinding;

import com.jaldetor.camscan.ui.activity.Signature_DrawActivity;

public class ColorPickClickListener implements View.OnClickListener{
    public final ColorAdapter.ColorViewHolder holder;
    public final ColorAdapter adapter;
    public final int position;

    public ColorPickClickListener(ColorAdapter adapter, ColorAdapter.ColorViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (adapter.listener != null) {
            // adapter.listener is cast to PopupCallbackBinding and its callback to
            // Signature_DrawActivity, so any other type throws ClassCastException.
            PopupCallbackBinding binding = (PopupCallbackBinding) adapter.listener;
            if (binding.callback != null) {
                Signature_DrawActivity activity = (Signature_DrawActivity) binding.callback;
                activity.selectedColorIndex = position;
                // position indexes penColors directly, so it must lie within that array's bounds.
                activity.signatureView.setPenColor(activity.penColors[position]);
            }
            if (binding.popup != null) {
                binding.popup.dismiss();
            }
        }
    }
}
