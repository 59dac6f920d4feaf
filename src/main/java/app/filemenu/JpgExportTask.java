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
            for (int i2 = 0; i2 < previousImages.length; i2++) {
                previousImages[i2].delete();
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
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        for (File file2 : listFiles) {
                            File[] listFiles2 = file2.listFiles(new FileUtil.JpgNameFilter());
                            if (listFiles2 != null) {
                                for (File file3 : listFiles2) {
                                    files.add(file3);
                                }
                            }
                        }
                    }
                } else if (file.isFile()) {
                    files.add(file);
                } else {
                    File[] listFiles3 = file.listFiles(new FileUtil.JpgNameFilter());
                    if (listFiles3 != null) {
                        for (File file4 : listFiles3) {
                            files.add(file4);
                        }
                    }
                }
            }
        }
        // re-encode the images into the share folder at the chosen quality
        if (size != 0) {
            int i3 = 0;
            while (i3 < files.size()) {
                try {
                    FileInputStream inputStream = new FileInputStream(new File(((File) files.get(i3)).getPath()));
                    Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(sharepath + "/CamScan/Share/" + ((File) files.get(i3)).getName()));
                    // Only sizes 1 and 2 reach here, since the enclosing test excludes 0; quality
                    // is 50 for size 1 and 5 for size 2, and any other value writes nothing.
                    if (size == 0) {
                        decodeStream.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                    } else if (size == 1) {
                        decodeStream.compress(Bitmap.CompressFormat.JPEG, 50, bufferedOutputStream);
                    } else if (size == 2) {
                        decodeStream.compress(Bitmap.CompressFormat.JPEG, 5, bufferedOutputStream);
                    }
                    // Closing flushes the buffered tail, so the shared file is whole.
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
                i3++;
            }
            ArrayList<File> files5 = new ArrayList<File>();
            // The list now becomes the share folder's contents instead of the originals; with size
            // 0 the original files are shared untouched.
            File[] listFiles4 = folder.listFiles();
            while (i < listFiles4.length) {
                files5.add(listFiles4[i]);
                i++;
            }
            files = files5;
        }
        // Intents must be started on the UI thread, so the result is posted there.
        launcher.fileDialogs.activity.runOnUiThread(new JpgShareIntentTask(this,files));
    }
}
