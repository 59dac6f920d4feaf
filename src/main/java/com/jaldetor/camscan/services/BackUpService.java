/*
 * Backs up the scanner's working folder in one of two ways: as a zip written to a content Uri
 * chosen by the caller, or as a zip in the app's Download folder that is then uploaded to Google
 * Drive. onStartCommand does the deleting and zipping on a new thread and reports back through a
 * main-thread handler with message codes 1 to 3. Drive upload progress and its end arrive through
 * the ProgressListener callbacks. Results go through showResultNotification, which also stops the
 * service, and a successful run stores a timestamp and broadcasts a "changetime" intent.
 * MyApplication.isinback is raised while a run works and cleared when it ends.
 */
package com.jaldetor.camscan.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.drive.DriveBackupManager;
import app.drive.UploadFailureLogger;
import app.drive.listener.ProgressListener;
import app.filemenu.AppPrefs;
import app.filemenu.FileUtil;
import app.filemenu.ZipUtils;

import java.io.File;
import java.io.OutputStream;

public class BackUpService extends Service  implements ProgressListener {
    /**
     * Set on every start to the external files dir plus /CamScan/; the trailing slash matters
     * because subpaths such as PIC/ and .Picture are appended by plain string concatenation.
     */
    public String camScanDir;
    public String downloadDir;
    /**
     * The zip deleted before each run is downloadDir + this prefix + "_backup.zip".
     */
    public String fileNamePrefix = "CameraScanner";
    /**
     * Id of the next result notification; each result takes a fresh id, so earlier results stay
     * visible.
     */
    public int notificationId = 0;
    public AppPrefs settings;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created with the service on the main thread, so messages from the worker run their
     * notification and preference work there. Code 1 updates compress notification 999 with
     * msg.obj, code 2 removes it, and code 3 finishes a local backup.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    showProgressNotification((getResources().getString(R.string.compressing) + "... (" + msg.obj + ")"), 999,false);
                    break;
                case 2:
                    showProgressNotification((getResources().getString(R.string.compressing) + "..."), 999,true);
                    break;
                case 3:
                    MyApplication.isinback=false;
                    showProgressNotification((getResources().getString(R.string.compressing) + "..."), 999,true);
              showResultNotification(getResources().getString(R.string.backupcomplete));
                    // Local backups record lastbackuptime2, apart from the lastbackuptime written
                    // after a Drive upload, and the broadcast reads the value back through
                    // getLastBackupTime2.
                    settings.prefs.edit().putLong("lastbackuptime2", System.currentTimeMillis()).commit();
                    Intent intent=new Intent();
                    intent.setAction("changetime");
                    intent.putExtra("lasttime",settings. getLastBackupTime2());
                    sendBroadcast(intent);
                    break;
            }
            super.handleMessage(msg);
        }
    };



    @Override
    public void onCreate() {
        super.onCreate();

        settings = AppPrefs.getInstance(this);
        // On O and later the service is made foreground with a minimal notification, id 1, on the
        // CamScan channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CamScan");
            builder.setDefaults(-1);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        camScanDir = getExternalFilesDir("").getPath()+"/CamScan/";
        downloadDir = getExternalFilesDir("").getPath()+"/Download/";
        // Deleting and zipping run off the main thread; every notification and result update is
        // sent back through handler.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    MyApplication.isinback=true;
                File file = new File(downloadDir);
                if(!file.exists())
                    file.mkdirs();



                    // The previous local zip is removed first so that the new archive replaces it.
                    if (new File(downloadDir + fileNamePrefix+ "_backup.zip").exists()) { //delete old file, if exists
                        new File(downloadDir + fileNamePrefix + "_backup.zip").delete();
                    }

                //delete PIC folder
                    FileUtil.deletePath(BackUpService.this, camScanDir + "PIC/");

                String localUrl=null;
                if(intent!=null) {
                   // The url extra is used only when islocal is true; a null intent or islocal
                   // false selects the Drive path.
                   localUrl = intent.getBooleanExtra("islocal", false)?intent.getStringExtra("url"):null;
                }
                if(localUrl!=null){
                    ContentResolver resolver = getContentResolver();
                    OutputStream os =resolver. openOutputStream(Uri.parse(localUrl));


                    // The file count is computed before zipping, with the same backupOriginal flag
                    // that decides whether .Picture is included.
                    ZipUtils.zipToStream(camScanDir,os,
                            handler,
                            countFiles(camScanDir, settings.isBackupOriginal()), settings.isBackupOriginal());

                    // Code 3 ends the local path with the completed result, which stops the
                    // service; no Drive upload follows.
                    Message msg = new Message();
                    msg.what=3;
                    handler.sendMessage(msg);
                }else {
                    ZipUtils.zipFolder(camScanDir, downloadDir,
                            fileNamePrefix + "_backup", handler,
                            countFiles(camScanDir, settings.isBackupOriginal()), settings.isBackupOriginal());
                    // Code 2 only clears the compress notification; the Drive upload keeps the
                    // service running until onFinished.
                    Message msg = new Message();
                    msg.what=2;
                    handler.sendMessage(msg);
                    // The service is both the context and the ProgressListener, so upload progress
                    // comes back through onProgress(int,int) and onFinished.
                    DriveBackupManager driveManager = new DriveBackupManager(BackUpService.this,BackUpService.this);
                    driveManager.backupDir=downloadDir;//备份的本地文件
                    GoogleSignInAccount googleAccount =  GoogleSignIn.getLastSignedInAccount(BackUpService.this);
                    // Without a signed-in Google account the zip stays in downloadDir and no
                    // result notification is shown.
                    if (googleAccount != null) {
                        driveManager.initDriveService(googleAccount);
                        // Folder creation runs on its own single-thread executor; the upload
                        // continues in its success listener, into backupDir's zip.
                        Task<String> folderTask = driveManager.createBackupFolder();
                        folderTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new UploadFailureLogger(driveManager));
                    }else {
                        MyApplication.isinback=false;
                    }
                }
                }catch (Exception e){
              // A failure in the worker clears the compressing notification and ends in the
              // failure result, which also stops the service.
              MyApplication.isinback=false;
                    handler.sendEmptyMessage(2);
                    // onFinished is posted so that it runs on the handler's thread after the
                    // cancel message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFinished(false);
                        }
                    });
                }
            }
        });
           t.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onProgress(int code, int value) {
        // Upload steps of DriveBackupManager: 3 carries the percent, 4 the end of the upload.
        if (code == 3) {
            // Example: a value of 45 gives 0.45, shown as 45%.
            onProgress(value / 100.0);
        } else if (code == 4) {
            onFinished(true);
        }
    }

    public long fileCount = 0;

    public void onProgress(double progress) { //update UI with progress

        // At exactly 1.0 the cancel flag is set, so notification 10001 is removed rather than
        // updated. Other values are truncated to whole percents, so 0.999 shows 99%.
        if (progress == 1.0) {
            showProgressNotification((getResources().getString(R.string.backup) + "... (" + (progress * 100.0) + "%)"), 10001, true);
        } else {
            showProgressNotification((getResources().getString(R.string.backup) + "... (" + (int) (progress * 100.0) + "%)"), 10001, false);
        }
    }

    @Override
    public void onFinished(boolean success) { //notify success/failure
        // Drive results land here. Success writes lastbackuptime and broadcasts changetime;
        // failure first drops upload notification 10001 and then shows the failure result.
        MyApplication.isinback=false;
      if(success){
            showResultNotification(getResources().getString(R.string.backupcomplete));
            settings.prefs.edit().putLong("lastbackuptime", System.currentTimeMillis()).commit();
            Intent intent=new Intent();
            intent.setAction("changetime");
            intent.putExtra("lasttime",settings. getLastBackupTime());
            sendBroadcast(intent);
        }else{
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10001);


            showResultNotification(getResources().getString(R.string.backupfail));
        }

    }

    public void onMessage(String message) {
    }

    @Override
    public void onResult(boolean result, String errorMessage) {
    }

    /**
     * Resets the shared fileCount and lets countFilesIn add to it; a plain file counts as 1. An
     * exception, such as listFiles returning null for an unreadable folder, is printed and the
     * partial count is returned.
     */
    public long countFiles(String path, boolean backupOriginal) {

        File f = new File(path);
        fileCount = 0;
        try {

            if (f.isDirectory()) {
                fileCount = countFilesIn(f, backupOriginal);
            } else {
                fileCount = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileCount;
    }

    // without backupOriginal the .Picture folder is skipped
    public final long countFilesIn(File f, boolean backupOriginal) {

        // Recursive calls add into the field fileCount, so their return values are not needed;
        // each file in an included folder adds one.
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // The test is against the exact path string camScanDir + ".Picture", so only a
                // .Picture folder directly inside camScanDir is skipped, not one nested deeper.
                if (backupOriginal == true || !files[i].getPath().equals(camScanDir + ".Picture")) {
                    countFilesIn(files[i], backupOriginal);
                }
            } else {
                fileCount++;
            }
        }

        return fileCount;
    }

    /**
     * Posts the result under the current notificationId, then increments it and calls stopSelf, so
     * every result also ends the service.
     */
    public void showResultNotification(String message) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CamScan");
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.notificationlogo);
        builder.setAutoCancel(true);
        builder.setDefaults(-1);

        Notification note = builder.build();
        mNotifyMgr.notify(notificationId, note);
        notificationId++;
        stopSelf();

    }

    /**
     * The notificationId parameter hides the field; callers pass 999 for compressing and 10001 for
     * upload. When cancel is true the message is ignored and that notification is removed.
     */
    public void showProgressNotification(String message, int notificationId, boolean cancel) {

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        if (cancel == true) {
            mNotifyMgr.cancel(notificationId);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CamScan");
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText(message);
            // Repeated percent updates on the same id then stay silent, while setDefaults(-1)
            // turns on every default alert for the first post.
            builder.setOnlyAlertOnce(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.mipmap.notificationlogo);
            builder.setAutoCancel(true);
            builder.setDefaults(-1);

            Notification note = builder.build();
            mNotifyMgr.notify(notificationId, note);
        }
    }

}
