package com.jaldetor.camscan.ui.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.services.BackUpService;

import app.drive.BackupFailureHandler;
import app.drive.DriveBackupManager;
import app.drive.SignInSuccessListener;
import app.drive.listener.ProgressListener;
import app.filemenu.AppPrefs;
import app.filemenu.ZipUtils;
import app.glide.HomeKeyActivity;
import app.listener.BackUpCompleteListener;
import app.listener.BackUpNegativeListener;
import app.listener.BackUpPositiveListener;
import app.listener.BackUpTaskRunnable;
import app.listener.DialogCancelListener;
import app.util.ImageUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backup screen of the chosen target (backup method 1 = Google Drive, 2 = this device, as
 * BackupTargetAdapter numbers them). It shows the last backup time, which BackUpService updates
 * through the "changetime" broadcast, asks whether the original images go into the archive and
 * starts BackUpService; it restores the Drive backup or a backup file the user picks, and signs
 * out of Drive.
 */
public class BackUpActivity extends HomeKeyActivity implements ProgressListener {

    /**
     * Request code of the sign-in that DriveBackupManager.requestSignIn starts.
     */
    public static final int REQUEST_SIGN_IN = 1;
    /**
     * Request code of the backup file picked for a restore on this device.
     */
    public static final int REQUEST_RESTORE = 2;

    public AppPrefs prefs;
    public BackupModel backupModel;
    public Toolbar toolbar;
    public RelativeLayout backupLayout, restoreLayout, signOutLayout;
    public TextView targetText, lastTimeText, statusText;
    public BroadcastReceiver timeReceiver;
    /**
     * Number of files in the backup being restored (progress code 12).
     */
    public int restoreTotal;

    /**
     * Holds the Drive helper that signs in, lists the Drive backup and restores it.
     */
    public static class BackupModel {
        public DriveBackupManager driveHelper;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_backup;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        backupLayout = findViewById(R.id.backupnow_rl);
        restoreLayout = findViewById(R.id.restore_rl);
        signOutLayout = findViewById(R.id.signout_rl);
        targetText = findViewById(R.id.target_tv);
        lastTimeText = findViewById(R.id.lasttime_tv);
        statusText = findViewById(R.id.status_tv);
    }

    @Override
    public void initData() {
        prefs = AppPrefs.getInstance(this);
        backupModel = new BackupModel();
        backupModel.driveHelper = new DriveBackupManager(this, this);
        // BackUpService posts its notifications on this channel, which must exist from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every visit is harmless, because an existing channel id is
            // not created twice.
            NotificationChannel channel = new NotificationChannel("CamScan",
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The Drive backup and the local one keep their times under separate keys.
        boolean drive = prefs.getBackupMethod() == 1;
        targetText.setText(drive ? R.string.googledrive : R.string.thisdevice);
        showLastTime(drive ? prefs.getLastBackupTime() : prefs.getLastBackupTime2());
        // Signing out concerns the Drive backup only.
        signOutLayout.setVisibility(drive ? View.VISIBLE : View.GONE);
        // BackUpService keeps the flag set while it zips and uploads.
        if (MyApplication.isinback) {
            statusText.setText(getResources().getString(R.string.backup) + "...");
        }
    }

    @Override
    public void initListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backupLayout.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);
        signOutLayout.setOnClickListener(this);

        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The time arrives in the "lasttime" extra as epoch milliseconds. A missing extra
                // reads as 0, which clears the line.
                showLastTime(intent.getLongExtra("lasttime", 0L));
                statusText.setText(R.string.backupcomplete);
            }
        };
        // The broadcast comes from this app's own BackUpService only.
        IntentFilter filter = new IntentFilter("changetime");
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED exists from API 33 on, so older versions take the two-argument
            // registration.
            registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timeReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backupnow_rl:
                // One backup at a time: a running one is shown instead of starting another.
                if (MyApplication.isinback) {
                    statusText.setText(getResources().getString(R.string.backup) + "...");
                    break;
                }
                // Asks whether the original images (.Picture) go into the archive; each answer
                // starts the backup of the chosen target.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_backuporiginal, null);
                AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
                view.findViewById(R.id.yes_rl).setOnClickListener(new BackUpPositiveListener(this, dialog));
                view.findViewById(R.id.no_rl).setOnClickListener(new BackUpNegativeListener(this, dialog));
                view.findViewById(R.id.cancel_rl).setOnClickListener(new DialogCancelListener(this, dialog));
                dialog.show();
                break;
            case R.id.restore_rl:
                if (prefs.getBackupMethod() == 1) {
                    // Lists the Drive backup, or asks for a sign-in first.
                    new BackUpTaskRunnable(this).run();
                } else {
                    // A backup on this device is a zip file the user picks.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/zip");
                    startActivityForResult(intent, REQUEST_RESTORE);
                }
                break;
            case R.id.signout_rl:
                // Without an account the next visit starts from the target choice again.
                prefs.setBackupMethod(0);
                GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                        .addOnCompleteListener(new BackUpCompleteListener(this, 0));
                break;
        }
    }

    /**
     * Backs the documents up to Google Drive; BackUpService zips them and uploads the archive
     * with the last signed-in account, so a user without one signs in first.
     */
    public void startDriveBackup(boolean backupOriginal) {
        // The answer lives only in prefs, because the intent that starts BackUpService carries no
        // extra for it.
        prefs.setBackupOriginal(backupOriginal);
        if (GoogleSignIn.getLastSignedInAccount(this) == null) {
            backupModel.driveHelper.requestSignIn(this);
        } else {
            startService(new Intent(this, BackUpService.class));
        }
    }

    /**
     * Backs the documents up to a zip file on this device: the user picks where it is written,
     * and the picked document arrives in onActivityResult under requestCode.
     */
    public void startBackup(int requestCode, boolean backupOriginal) {
        // requestCode must differ from REQUEST_SIGN_IN and REQUEST_RESTORE, since only other codes
        // reach the branch of onActivityResult that starts the local backup.
        prefs.setBackupOriginal(backupOriginal);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // This file name is only suggested, and the user may change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "CameraScanner_backup.zip");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            // The outcome comes back through onResult.
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(new SignInSuccessListener(backupModel.driveHelper))
                    .addOnFailureListener(new BackupFailureHandler(backupModel.driveHelper));
        } else if (requestCode == REQUEST_RESTORE) {
            // A cancelled picker returns no data and leaves the screen unchanged.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                restoreFrom(data.getData());
            }
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Any other request code is the zip document created by startBackup. BackUpService
            // gets its URI as a string and writes the local backup there.
            Intent intent = new Intent(this, BackUpService.class);
            intent.putExtra("islocal", true);
            intent.putExtra("url", data.getData().toString());
            startService(intent);
        }
    }

    /**
     * Unpacks a picked backup zip into the app's files on a worker thread; ZipUtils.extract counts
     * the restored files in handler messages (what 15), which show as restore progress.
     */
    public void restoreFrom(final Uri uri) {
        // The handler is bound to the main looper, so ZipUtils.extract can post from the worker
        // thread while the status text is set on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 15) {
                    statusText.setText(getResources().getString(R.string.restoring) + "... (" + msg.obj + ")");
                }
            }
        };
        statusText.setText(getResources().getString(R.string.restoring) + "...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    // Entries land under the root of the app-specific external files directory.
                    // Any exception here, including a stream that cannot be opened, ends in the
                    // failure code.
                    ZipUtils.extract(in, getExternalFilesDir("").getPath(), handler);
                    // onProgress switches to the UI thread itself, so calling it from the worker
                    // is allowed.
                    onProgress(10, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    onProgress(0, 0);
                }
            }
        }).start();
    }

    /**
     * Sign-in result; the user then repeats the action that asked for it.
     */
    @Override
    public void onResult(boolean success, String accountName) {
        Toast.makeText(this, getResources().getString(success ? R.string.loginsuccessful : R.string.loginfailed),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Restore progress, reported from a worker thread: 12 gives the number of files, 13 the
     * number restored so far, 10 the end and 0 a failure.
     */
    @Override
    public void onProgress(final int code, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case 12:
                        // The total is kept because code 13 carries only the count so far. For
                        // example, 12 with 40 and then 13 with 7 shows "(7/40)".
                        restoreTotal = value;
                        statusText.setText(getResources().getString(R.string.restoring) + "... (0/" + value + ")");
                        break;
                    case 13:
                        statusText.setText(getResources().getString(R.string.restoring) + "... (" + value + "/" + restoreTotal + ")");
                        break;
                    case 10:
                        statusText.setText(R.string.restorecomplete);
                        // The document lists reload with the restored files.
                        ImageUtils.notifyMainDataChanged();
                        break;
                    case 0:
                        statusText.setText(R.string.restorefail);
                        break;
                }
            }
        });
    }

    /**
     * End of a Drive upload made through this screen's helper.
     */
    @Override
    public void onFinished(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(success ? R.string.backupcomplete : R.string.backupfail);
            }
        });
    }

    /**
     * 0 means no backup yet and leaves the line empty. Otherwise the time is formatted as month
     * abbreviation, day, year and 24-hour time with US month names, then put in place of XXXX.
     */
    public void showLastTime(long time) {
        if (time == 0) {
            lastTimeText.setText("");
        } else {
            String date = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US).format(new Date(time));
            lastTimeText.setText(getResources().getString(R.string.lastbackuptime).replace("XXXX", date));
        }
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in initListeners. Without it the receiver would outlive
        // the activity.
        unregisterReceiver(timeReceiver);
        super.onDestroy();
    }
}
