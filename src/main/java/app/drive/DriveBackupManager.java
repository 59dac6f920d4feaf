package app.drive;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import d.f.b.b.p.e0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Backs up and restores a single zip archive in the user's Drive, reporting progress through
 * callback.
 */
public class DriveBackupManager {

    public com.google.api.services.drive.Drive driveService;
    public String folderId;
    public Context context;
    public List<File> pendingFiles;
    public DriveBackupHost.ProgressListener callback;

    public boolean restoreEnabled;
    public String backupDir,restoreDir;

    public DriveBackupManager(Context context,DriveBackupHost.ProgressListener callback){
        this.context = context;
        this.callback = callback;
        pendingFiles = new ArrayList<>();

    }

    public class UploadProgressListener implements d.f.c.a.b.d.d_2 {
        @Override
        public void progressChanged(d.f.c.a.b.d.c_2 mediaHttpUploader)
                throws IOException {
            // Only MEDIA_COMPLETE is reported: code 3 with the percent, then code 4 when it
            // reaches 100.
            switch (mediaHttpUploader.g()) {
                case INITIATION_STARTED:

                    break;
                case INITIATION_COMPLETE:

                    break;
                case MEDIA_IN_PROGRESS:
                    break;
                case MEDIA_COMPLETE:
                    double value = 100 * mediaHttpUploader.h();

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

    public class ChunkProgressListener implements d.f.c.a.b.d.b_2 {
        @Override
        public void chunkUploaded(d.f.c.a.b.d.c_2 uploader) {

        }
    }

    /**
     * Uploads backupDir + "CameraScanner_backup.zip" as a new file in parentFolder on a fresh
     * single-thread executor; failure reports onFinished(false).
     */
    public d.f.b.b.p.g_2<String> uploadBackup(final String parentFolder){

        d.f.b.b.p.g_2<String> res = d.f.b.b.d.a_2.c(Executors.newSingleThreadExecutor(), new Callable<String>() {
            @Override
            public String call() throws IOException {
                File metadata = new File();
                metadata.setName("CameraScanner_backup");

                metadata.setParents(Collections.singletonList(parentFolder));

                String dest = backupDir + "CameraScanner_backup" + ".zip";

                java.io.File file = new java.io.File(dest);


                //upload the file
                d.f.c.a.c.e_2 mediaContent = new d.f.c.a.c.e_2("application/zip", file);
                d.f.c.a.b.e.b_2 createFile;

                createFile = driveService.files().create(metadata, mediaContent).setFields("id, parents");

                // chunk size: a hundredth of the file, at least 256 KB
                long chunkSize = 256 * 1024;

                // Example: a 100 MB zip gives 1 MB chunks; anything under about 25 MB uses 256 KB.
                long possible = file.length() / 100;

                if (possible > chunkSize) {
                    chunkSize = possible;
                }

                d.f.c.a.b.d.c_2 uploader = createFile.getMediaHttpUploader();
                uploader.g((int) chunkSize);
                uploader.k = new UploadProgressListener();

                File googleFile = (File) createFile.execute();

                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }

                return googleFile.getId();
            }
        });

        ((e0) res).c(d.f.b.b.p.i.a, new d.f.b.b.p.d_2(){

            @Override
            public void b(Exception e) {

                if(callback!=null) {
                    callback.onFinished(false);
                }

            }
        });

        return res;
    }

    /**
     * Creates a "CameraScanner" folder in the Drive root, stores its id in folderId and then
     * starts the upload into it; each call makes another folder.
     */
    public d.f.b.b.p.g_2<String> createBackupFolder(){

        d.f.b.b.p.g_2<String> res = d.f.b.b.d.a_2.c(Executors.newSingleThreadExecutor(), new Callable<String>() {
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

                folderId = googleFile.getId();

                return folderId;
            }
        });

        e0 task = (e0) res;
        Executor executor = d.f.b.b.p.i.a;

        task.d(executor, new d.f.b.b.p.e_2() {
            @Override
            public void a(Object result) {

                //start upload
                uploadBackup(folderId);

            }
        });
        // Folder-creation failures are ignored and no callback is made.
        task.c(executor, new d.f.b.b.p.d_2(){

            @Override
            public void b(Exception e) {
            }
        });

        return res;
    }

    /**
     * driveService must be set here before any upload or folder call, or those calls fail with a
     * null service.
     */
    public void initDriveService(GoogleSignInAccount signedInAccount)
    {

        Set<String> SCOPES = Collections
                .singleton("https://www.googleapis.com/auth/drive.file");
        // Fails fast when the scope set is empty.
        d.f.b.c.a_2.C(SCOPES != null && SCOPES.iterator().hasNext());

        // space-separated scope list
        StringBuilder scopeList = new StringBuilder();
        Iterator<String> iterator = SCOPES.iterator();
        if (iterator.hasNext()) {
            scopeList.append(iterator.next());
            while (iterator.hasNext()) {
                scopeList.append(' ');
                scopeList.append(iterator.next());
            }
        }

        // Use the authenticated account to sign in to the Drive service.
        d.f.c.a.b.c.a.a.a.a_2 credential =
                new d.f.c.a.b.c.a.a.a.a_2(context, "oauth2: " + scopeList.toString());

        String accountName = signedInAccount.o;
        Account account;
        if (accountName == null) {
            account = null;
        } else {
            account = new Account(accountName, "com.google");
        }
        // A null account name leaves the credential without an account.
        credential.c = account != null ? account.name : null;

        driveService=
                new Drive.Builder(new d.f.c.a.c.b0.e_2(),new d.f.c.a.d.j.a_2(), credential)
                        .setApplicationName("Drive API Migration")
                        .build();

    }


    /**
     * Starts sign-in with the default options plus Drive file scope; the result arrives in the
     * Activity with request code 1, and nothing happens if context is not an Activity.
     */
    public void requestSignIn(final Context context){

        GoogleSignInOptions defaultOptions = GoogleSignInOptions.v;
        Objects.requireNonNull(defaultOptions, "null reference");
        Set<Scope> scopes = new HashSet<>(defaultOptions.m);
        boolean serverAuthCodeRequested = defaultOptions.p;
        boolean forceCodeForRefreshToken = defaultOptions.q;
        boolean idTokenRequested = defaultOptions.o;
        String serverClientId = defaultOptions.r;
        Account account = defaultOptions.n;
        String hostedDomain = defaultOptions.s;
        Map<Integer, d.f.b.b.c.b.e.d.a_2> extensions = GoogleSignInOptions.A(defaultOptions.t);
        String logSessionId = defaultOptions.u;

        scopes.add(GoogleSignInOptions.x);
        scopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));

        // When both scopes are present the one in z is dropped, as the default builder does.
        if (scopes.contains(GoogleSignInOptions.A)) {
            if (scopes.contains(GoogleSignInOptions.z)) {
                scopes.remove(GoogleSignInOptions.z);
            }
        }
        if (idTokenRequested && (account == null || !scopes.isEmpty())) {
            scopes.add(GoogleSignInOptions.y);
        }

        GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, new ArrayList<>(scopes), account,
                idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken,
                serverClientId, hostedDomain, extensions, logSessionId);

        d.f.b.b.c.b.e.b_2 signInClient = new d.f.b.b.c.b.e.b_2(context, signInOptions);

        if(context instanceof Activity){
            ((Activity) context).startActivityForResult(signInClient.e(), 1);
        }

    }

}
