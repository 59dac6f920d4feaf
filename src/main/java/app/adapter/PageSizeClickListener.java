package app.adapter;

import android.view.View;

import app.filemenu.PageSizeBinding;

public class PageSizeClickListener implements View.OnClickListener {
    public final PageSizeAdapter adapter;
    public final int position;

    public PageSizeClickListener(PageSizeAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens until a listener is set; that listener must be a PageSizeBinding or the
        // cast throws.
        if (adapter.listener != null) {
            // Mark the page size as selected in the list and in its owner
            PageSizeBinding binding = (PageSizeBinding) adapter.listener;
            PageSizeAdapter pageSizeAdapter = binding.adapter;
            // Updates the binding's adapter, which may differ from the clicked one, then redraws
            // the whole list.
            pageSizeAdapter.selectedIndex = position;
            pageSizeAdapter.notifyDataSetChanged();
            binding.owner.pageSizeIndex = position;
        }
    }
}
