package app.filemenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.model.AppItem;
import app.model.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Background job that clears the share folder, gathers the JPGs of the non-ad items, and
 * re-encodes them there when a reduced size is chosen.
 */
public class JpgExportTask implements Runnable {
    public final ExportLauncher launcher;
    public final Dialog dialog;
    public final AppItem appItem;
    public JpgExportTask(ExportLauncher launcher,Dialog dialog,AppItem appItem){
        this.launcher=launcher;
        this.dialog=dialog;
        this.appItem=appItem;
    }
    @Override
    public void run() {
        final Context context=launcher.fileDialogs.activity;
        final ArrayList items=launcher.items;
        final int size=launcher.fileDialogs.exportSize;
        int i = 0;
        ArrayList<File> files = new ArrayList<File>();
        String sharepath = context.getExternalFilesDir("").toString();
        final File folder = new File(sharepath + "/CamScan/Share/");
        // Leftovers from an earlier share are deleted first so that the later folder listing
        // returns only this run's output. The copies carry their pages' names, so they are deleted
        // as plain files: FileUtil.deleteFile would also take the pages' text and original sidecars.
        File[] previousImages = folder.listFiles();
        if (previousImages != null) {
            for (int k = 0; k < previousImages.length; k++) {
                previousImages[k].delete();
            }
        }
        if (!folder.exists())
            folder.mkdirs();
        for (int j = 0; j < items.size(); j++) {
            ImageOptions item = (ImageOptions) items.get(j);
            if (!item.isAd) {
                File file = new File(item.filePath);
                // isFolder items are folders of folders, so JPGs are gathered one level further
                // down.
                if (item.isFolder) {
                    File[] subfolders = file.listFiles();
                    if (subfolders != null) {
                        for (File subfolder : subfolders) {
                            File[] subfolderPages = subfolder.listFiles(new FileUtil.JpgNameFilter());
                            if (subfolderPages != null) {
                                for (File page : subfolderPages) {
                                    files.add(page);
                                }
                            }
                        }
                    }
                } else if (file.isFile()) {
                    files.add(file);
                } else {
                    File[] pages = file.listFiles(new FileUtil.JpgNameFilter());
                    if (pages != null) {
                        for (File page : pages) {
                            files.add(page);
                        }
                    }
                }
            }
        }
        // re-encode the images into the share folder at the chosen quality
        if (size != 0) {
            int j = 0;
            while (j < files.size()) {
                try {
                    FileInputStream inputStream = new FileInputStream(new File(files.get(j).getPath()));
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(sharepath + "/CamScan/Share/" + files.get(j).getName()));
                    // Only sizes 1 and 2 reach here, since the enclosing test excludes 0; quality
                    // is 50 for size 1 and 5 for size 2, and any other value writes nothing.
                    if (size == 0) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                    } else if (size == 1) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bufferedOutputStream);
                    } else if (size == 2) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 5, bufferedOutputStream);
                    }
                    // Closing flushes the buffered tail, so the shared file is whole.
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
                j++;
            }
            ArrayList<File> sharedFiles = new ArrayList<File>();
            // The list now becomes the share folder's contents instead of the originals; with size
            // 0 the original files are shared untouched.
            File[] sharedImages = folder.listFiles();
            while (i < sharedImages.length) {
                sharedFiles.add(sharedImages[i]);
                i++;
            }
            files = sharedFiles;
        }
        // Intents must be started on the UI thread, so the result is posted there.
        launcher.fileDialogs.activity.runOnUiThread(new JpgShareIntentTask(this,files));
    }
}
