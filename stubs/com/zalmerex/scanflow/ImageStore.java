/*
 * Stand-in for the zalmerex SDK's page store (commercial SDK, not served by any registry): where the
 * flow keeps each page's captured and enhanced JPEG, in the app's private files.
 */
package com.zalmerex.scanflow;

import android.content.Context;

import java.io.File;

public class ImageStore {
    private final File directory;

    public ImageStore(Context context) {
        directory = new File(context.getFilesDir(), "scanflow");
        directory.mkdirs();
    }

    public File getOriginalImage(Page page) {
        return new File(directory, page.getId() + "-original.jpg");
    }

    public File getEnhancedImage(Page page) {
        return new File(directory, page.getId() + "-enhanced.jpg");
    }
}
