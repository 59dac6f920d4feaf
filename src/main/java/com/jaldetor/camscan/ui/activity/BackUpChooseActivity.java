package com.jaldetor.camscan.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.jaldetor.camscan.R;

import app.adapter.BackupTargetAdapter;
import app.drive.DriveBackupManager;
import app.filemenu.AppPrefs;
import app.glide.HomeKeyActivity;
import app.listener.SignInFailureListener;
import app.listener.SignInSuccessListener;

/**
 * Lets the user pick where backups go (1 = Google Drive, 2 = this device) before the backup
 * screen opens; Google Drive first needs a Google sign-in with Drive access.
 */
public class BackUpChooseActivity extends HomeKeyActivity {

    /**
     * Request code of the sign-in that DriveBackupManager.requestSignIn starts.
     */
    public static final int REQUEST_SIGN_IN = 1;

    public AppPrefs prefs;
    /**
     * The picked target, 1-based like BackupTargetAdapter.selectedIndex; 0 while none is picked.
     */
    public int backupType;
    public BackupTargetAdapter backupAdapter;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public RelativeLayout nextLayout;

    /**
     * The adapter's listener; BackupTargetClickListener reaches this screen through it.
     */
    public static class BackupTargetListener implements BackupTargetAdapter.BackupListener {
        public final BackUpChooseActivity activity;

        public BackupTargetListener(BackUpChooseActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_backupchoose;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerview);
        nextLayout = findViewById(R.id.next_rl);
    }

    @Override
    public void initData() {
        prefs = AppPrefs.getInstance(this);
        // The screen starts from the saved target, so a returning user can press Next at once.
        backupType = prefs.getBackupMethod();
        backupAdapter = new BackupTargetAdapter(this, backupType);
        backupAdapter.listener = new BackupTargetListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(backupAdapter);
    }

    @Override
    public void initListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_rl) {
            // backupType 0, meaning nothing picked, matches neither case, so Next then does
            // nothing.
            switch (backupType) {
                case 1:
                    // Drive backups need an account; the sign-in result comes back in
                    // onActivityResult.
                    if (GoogleSignIn.getLastSignedInAccount(this) != null) {
                        openBackup();
                    } else {
                        // The helper gets no listener here. The sign-in outcome is handled in
                        // onActivityResult.
                        new DriveBackupManager(this, null).requestSignIn(this);
                    }
                    break;
                case 2:
                    openBackup();
                    break;
            }
        }
    }

    /**
     * Keeps the picked target and moves on to the backup screen; the chooser is finished so Back
     * does not return to it.
     */
    public void openBackup() {
        // The target is saved only here or after a sign-in that returned RESULT_OK. A Drive pick
        // whose sign-in was cancelled is therefore not kept.
        prefs.setBackupMethod(backupType);
        startActivity(new Intent(this, BackUpActivity.class));
        // The chooser is finished, so Back from the backup screen does not return to it.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            // The Drive target is kept once the user went through the sign-in; the listeners then
            // record the login and open the backup screen, or report the failure.
            if (resultCode == RESULT_OK) {
                prefs.setBackupMethod(backupType);
            }
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(new SignInSuccessListener(this))
                    .addOnFailureListener(new SignInFailureListener(this));
        }
    }
}
