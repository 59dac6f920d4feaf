package app.callback;

/**
 * The image picker told of each change to the selection: whether importing is possible and how
 * many images are chosen. Also named core.app.ui.callback.SelectionCallback.
 */
public interface SelectionCallback {
    /**
     * Called on each selection change; nums is the count of chosen images.
     */
    void updateImportButton(boolean enable, int nums);
}
