/*
 * File-list item listener that only stores the main activity given at construction and declares no
 * methods itself.
 */
package app.listener;

import app.adapter.FileListAdapter;

import com.jaldetor.camscan.ui.activity.MainActivity;

/**
 * 文件列表项监听
 */
public class MainNavigationListener implements FileListAdapter.ItemListener {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;

    }

}
