/*
 * Wraps the Drive client for backing up a local zip archive. requestSignIn launches the sign-in
 * screen asking for the drive.file scope. Once an account comes back, initDriveService must run
 * before any upload, since every upload reads driveService. createBackupFolder makes a folder
 * under the Drive root on its own thread, stores its id in folderId and, on the main thread,
 * starts uploadBackup into it. Uploads report progress codes 3 and 4 through
 * UploadProgressListener and report onFinished(false) on failure, all through the shared callback
 * that the helper classes in this package also use.
 */
package app.drive;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import app.drive.listener.ProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {

    /**
     * Built by initDriveService and null until then, so uploadBackup, createBackupFolder and
     * UploadCallable all need sign-in to have finished first.
     */
    public Drive driveService;
    /**
     * Written on the folder task's worker thread and read by the main-thread success listener once
     * that task completes.
     */
    public String folderId;
    public Context context;
    public List<File> pendingFiles;
    /**
     * Receives progress codes, sign-in results and finish flags from this class and its helper
     * classes; each of those call sites checks it for null first.
     */
    public ProgressListener callback;

    /**
     * When true, the restore task deletes restoreDir after reading the archive and before
     * unpacking it.
     */
    public boolean restoreEnabled;
    /**
     * backupDir is joined directly with the archive name, with no separator added, so it needs a
     * trailing separator for the archive to sit inside that folder.
     */
    public String backupDir,restoreDir;

    /**
     * Sets no paths and no service: callers assign backupDir, restoreDir and restoreEnabled, and
     * initDriveService assigns driveService.
     */
    public DriveBackupManager(Context context,ProgressListener callback){
        this.context = context;
        this.callback = callback;
        pendingFiles = new ArrayList<>();

    }

    /**
     * An inner (non-static) class so it can reach the outer callback; UploadCallable creates one
     * with owner.new for the same reason.
     */
    public class UploadProgressListener implements MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(MediaHttpUploader mediaHttpUploader)
                throws IOException {
            // Each uploaded chunk and the end report code 3 with the percent, then code 4 when it
            // reaches 100.
            switch (mediaHttpUploader.getUploadState()) {
                case INITIATION_STARTED:

                    break;
                case INITIATION_COMPLETE:

                    break;
                case MEDIA_IN_PROGRESS:
                case MEDIA_COMPLETE:
                    // getProgress is a fraction from 0 to 1, so 0.427 becomes 42.7, and the int
                    // cast below reports 42.
                    double value = 100 * mediaHttpUploader.getProgress();

                    if(callback!=null) {
                        callback.onProgress(3,(int)value);
                    }

                    if(value>=100.0) {

                        if(callback!=null) {
                            callback.onProgress(4,0);

                        }
                    }

                    break;
                case NOT_STARTED:

                    break;
            }
        }
    }

    public class ChunkProgressListener {
        public void chunkUploaded(MediaHttpUploader uploader) {

        }
    }

    /**
     * Runs the upload on a new single-thread executor and returns the new file's Drive id, with
     * parentFolder as its only parent. The task fails with an IOException when execute throws or
     * returns null. This method reports no success; callers attach their own listener for that.
     */
    public Task<String> uploadBackup(final String parentFolder){

        Task<String> res = Tasks.call(Executors.newSingleThreadExecutor(), new Callable<String>() {
            @Override
            public String call() throws IOException {
                File metadata = new File();
                // The name carries no .zip extension; the MIME type given to FileContent below
                // describes the content instead.
                metadata.setName("CameraScanner_backup");

                metadata.setParents(Collections.singletonList(parentFolder));

                String dest = backupDir + "CameraScanner_backup" + ".zip";

                java.io.File file = new java.io.File(dest);


                //upload the file
                FileContent mediaContent = new FileContent("application/zip", file);
                AbstractGoogleClientRequest<File> createFile;

                // setFields limits the response to id and parents, and only getId is read from it
                // below.
                createFile = driveService.files().create(metadata, mediaContent).setFields("id, parents");

                // chunk size: a hundredth of the file, at least 256 KB
                long chunkSize = MediaHttpUploader.MINIMUM_CHUNK_SIZE;

                // Example: a 50,000,000-byte file gives 500,000, which is above 262,144 and so is
                // kept, then rounded down to 262,144. Any file under 26,214,400 bytes keeps the
                // 256 KB minimum.
                long possible = file.length() / 100;

                if (possible > chunkSize) {
                    chunkSize = possible;
                }
                // rounded down to whole 256 KB steps, the only sizes the resumable upload takes
                chunkSize -= chunkSize % MediaHttpUploader.MINIMUM_CHUNK_SIZE;

                MediaHttpUploader uploader = createFile.getMediaHttpUploader();
                uploader.setChunkSize((int) chunkSize);
                uploader.setProgressListener(new UploadProgressListener());

                // Blocks the executor thread until the whole upload ends, and progressChanged is
                // called on this same thread, not on the main thread.
                File googleFile = createFile.execute();

                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }

                return googleFile.getId();
            }
        });

        // Runs on the main thread for any exception thrown by call, including the null-result
        // IOException.
        res.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener(){

            @Override
            public void onFailure(Exception e) {

                if(callback!=null) {
                    callback.onFinished(false);
                }

            }
        });

        return res;
    }

    /**
     * Creates a new folder under the Drive root on each call, without looking for an existing one.
     * On success it starts uploadBackup into that folder but does not chain that upload's task, so
     * the returned task completes as soon as the folder exists. Upload failures still reach the
     * callback through uploadBackup's own listener.
     */
    public Task<String> createBackupFolder(){

        Task<String> res = Tasks.call(Executors.newSingleThreadExecutor(), new Callable<String>() {
            @Override
            public String call() throws IOException {
                File metadata = new File()
                        .setParents(Collections.singletonList("root"))
                        .setMimeType("application/vnd.google-apps.folder")
                        .setName("CameraScanner");

                File googleFile = driveService.files().create(metadata).execute();
                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }

                // Stored before call returns, so the success listener below already sees the new
                // id.
                folderId = googleFile.getId();

                return folderId;
            }
        });

        Executor executor = TaskExecutors.MAIN_THREAD;

        res.addOnSuccessListener(executor, new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {

                //start upload
                uploadBackup(folderId);

            }
        });
        res.addOnFailureListener(executor, new OnFailureListener(){

            @Override
            public void onFailure(Exception e) {
            }
        });

        return res;
    }

    /**
     * Builds an OAuth2 credential with the drive.file scope for the account's e-mail, then
     * replaces driveService. An account without an e-mail leaves the selected account name null.
     */
    public void initDriveService(GoogleSignInAccount signedInAccount)
    {

        Set<String> scopes = Collections
                .singleton("https://www.googleapis.com/auth/drive.file");
        // Use the authenticated account to sign in to the Drive service (fails fast when the
        // scope set is empty).
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);

        String accountName = signedInAccount.getEmail();
        Account account;
        if (accountName == null) {
            account = null;
        } else {
            account = new Account(accountName, "com.google");
        }
        credential.setSelectedAccountName(account != null ? account.name : null);

        // NetHttpTransport and GsonFactory handle HTTP and JSON for every request made through
        // this service.
        driveService=
                new Drive.Builder(new NetHttpTransport(),new GsonFactory(), credential)
                        .setApplicationName("Drive API Migration")
                        .build();

    }


    /**
     * Launches the sign-in intent with request code 1, so the result arrives in that Activity's
     * onActivityResult. A context that is not an Activity launches nothing.
     */
    public void requestSignIn(final Context context){

        // The default options plus the e-mail and Drive file scopes.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(context, signInOptions);

        if(context instanceof Activity){
            ((Activity) context).startActivityForResult(signInClient.getSignInIntent(), 1);
        }

    }

}
