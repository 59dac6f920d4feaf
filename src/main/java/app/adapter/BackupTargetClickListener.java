/*
 * Handles a tap on a backup target row by storing the choice in the owning BackUpChooseActivity
 * and refreshing that activity's list. The activity comes from the adapter's listener, and the tap
 * does nothing while that listener is null.
 */
package app.adapter;

import android.view.View;

import com.jaldetor.camscan.ui.activity.BackUpChooseActivity;

/**
 * The listener must be a BackUpChooseActivity.BackupTargetListener or the cast throws.
 */
public class BackupTargetClickListener implements View.OnClickListener {
    public final BackupTargetAdapter adapter;
    public final BackupTargetAdapter.BackupViewHolder holder;
    public final int position;

    public BackupTargetClickListener(BackupTargetAdapter adapter, BackupTargetAdapter.BackupViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            // The backup type is the 1-based position of the chosen target
            BackUpChooseActivity activity = ((BackUpChooseActivity.BackupTargetListener) adapter.listener).activity;
            // Tapping row 1 sets backupType to 2 and the activity adapter's selectedIndex to 2, so
            // onBindViewHolder then checks row 2 - 1 = 1. notifyDataSetChanged rebinds every row,
            // which clears the old check mark.
            int backupType = activity.backupType = position + 1;
            BackupTargetAdapter backupAdapter = activity.backupAdapter;
            backupAdapter.selectedIndex = backupType;
            backupAdapter.notifyDataSetChanged();
        }
    }
}
