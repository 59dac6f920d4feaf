/*
 * Carries out the file popup menu's actions on the selected entries in files: open in another app,
 * print, save to gallery (merge takes the same path), copy, rename and e-mail. Open and print each
 * export the selection to one PDF on a new thread. The PdfExporter callback then switches back to
 * the UI thread to close the loading dialog and hand the file to a viewer or to PdfPrinter. Copy,
 * rename and e-mail open further dialogs on the owning FileDialogs, passing callbacks that hold
 * this listener or the owner. The open, print, gallery and e-mail actions each log an "actions"
 * analytics event with their own key first.
 */
package app.filemenu;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.jaldetor.camscan.R;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;
import app.util.ImageUtils;
import app.model.ImageOptions;
import app.pdf2.PdfExporter;

/**
 * 文件菜单点击处理器（处理多种文件操作）
 */
public class FileMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final FileDialogs owner;
    public final ArrayList files;
    public final String folderName;
    public final FileDialogs.ShareMenuCallback shareMenuCallback;
    public final boolean folderMode;

    public FileMenuItemClickListener(FileDialogs owner, ArrayList files,
                                     String folderName, FileDialogs.ShareMenuCallback callback, boolean mode) {
        this.owner = owner;
        this.files = files;
        this.folderName = folderName;
        this.shareMenuCallback = callback;
        this.folderMode = mode;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids not listed below fall through with no action.
        switch (item.getItemId()) {
            case R.id.openin: {
                Bundle bundle = AppUtils.bundleOf("key", "openin");
                owner.analytics.logEvent("actions", bundle);
                // The loading dialog stays up until the exporter's createFile callback dismisses
                // it on the UI thread.
                final Dialog dialog = FileDialogs.createLoadingDialog(owner.activity, "");
                dialog.show();
                final PdfExporter exporter = new PdfExporter(owner.activity,
                        new PdfExporter.RequestListener() {
                            public void createFile(final String path) {
                                owner.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        File file = new File(path);
                                        // Other apps are handed a content Uri under the app's one
                                        // FileProvider authority, as the share tasks use.
                                        Uri uri = FileProvider.getUriForFile(owner.activity,
                                                "com.jaldetor.camscan.fileProvider", file);
                                        // ACTION_VIEW with the PDF MIME type lets the user pick a
                                        // viewer, and the read grant lets that app open the
                                        // content Uri.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(uri, "application/pdf");
                                        // A missing PDF viewer shows the nopdfreader toast, and a
                                        // refused Uri shows viewerror, instead of letting the
                                        // exception escape.
                                        try {
                                            owner.activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            ImageUtils.showToast(owner.activity, owner.activity.
                                                    getResources().
                                                    getString(R.string.nopdfreader));
                                        } catch (SecurityException e) {
                                            ImageUtils.showToast(owner.activity, owner.activity.getResources()
                                                    .getString(R.string.viewerror));
                                        }
                                    }
                                });
                            }
                        });
                new Thread(new Runnable() {
                    public void run() {
                        // The PDF goes to the app's external Documents folder under CamScan and is
                        // named after the first entry, so files must hold at least one
                        // ImageOptions; for example, a first entry named "Scan 1" gives
                        // .../Documents/CamScan/Scan 1.pdf.
                        String path = owner.activity.getExternalFilesDir(
                                Environment.DIRECTORY_DOCUMENTS).toString();
                        path += "/CamScan";
                        String destination = path + "/" + ((ImageOptions) files.get(0)).fileName + ".pdf";
                        // The arguments match the print case except the seventh, which is 100 here
                        // and 0 there.
                        exporter.exportPdf(files, null, 0, 0,
                                destination, owner.exportQuality, 100, false);
                    }
                }).start();
                break;
            }
            case R.id.print: {
                Bundle bundle = AppUtils.bundleOf("key", "print");
                owner.analytics.logEvent("actions", bundle);
                final Dialog dialog = FileDialogs.createLoadingDialog(owner.activity, "");
                dialog.show();
                final PdfExporter exporter = new PdfExporter(owner.activity,
                        new PdfExporter.RequestListener() {
                            public void createFile(final String path) {
                                owner.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        // Print hands the finished PDF to the print manager; no
                                        // size or completion result is used here.
                                        ArrayList<File> pdfFiles = new ArrayList<File>();
                                        pdfFiles.add(new File(path));
                                        PdfPrinter.printPdf(owner.activity, pdfFiles);
                                    }
                                });
                            }
                        });
                // Print builds the same destination path as open-in, so both write to the same
                // file for the same first entry.
                new Thread(new Runnable() {
                    public void run() {
                        String path = owner.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
                        path += "/CamScan";
                        String destination = path + "/" + ((ImageOptions) files.get(0)).fileName + ".pdf";
                        exporter.exportPdf(files, null, 0, 0,
                                destination, owner.exportQuality, 0, false);
                    }
                }).start();
            }
            break;
            // Merge shares the save-to-gallery path, including its "savegallery" analytics key.
            case R.id.savegallery:
            case R.id.merge: {
                Bundle bundle = AppUtils.bundleOf("key", "savegallery");
                owner.analytics.logEvent("actions", bundle);
                // Up to API 28, writing to the shared gallery needs storage permission, so the
                // work waits on the callback's permission flow; with a null callback nothing
                // happens.
                if (android.os.Build.VERSION.SDK_INT <= 28) {
                    if (shareMenuCallback != null) {
                        // Once storage permission is granted, the listener copies the pages into
                        // the gallery, shows the toast and refreshes the list.
                        shareMenuCallback.onPermission(new GalleryExportListener(this));
                    }
                } else {
                    final Dialog dialog = FileDialogs.createLoadingDialog(owner.activity, "");
                    dialog.show();
                    // On newer versions the permission request is skipped, and the selection's
                    // image files are copied into the gallery on a new thread.
                    new Thread(new Runnable() {
                        public void run() {
                            FileUtil.exportToGallery(owner.activity, FileUtil.collectImageFiles(files));
                            owner.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    ImageUtils.showToast(owner.activity,
                                            owner.activity.getResources()
                                                    .getString(R.string.exportsuccess));
                                    // onOpen is called on the UI thread after the success toast.
                                    shareMenuCallback.onOpen();
                                }
                            });
                        }
                    }).start();
                }
            }
            break;
            case R.id.copy: {
                ArrayList<ImageOptions> items;
                // In folder mode the targets are the folders; otherwise they are the documents
                // plus an added root entry, whose filePath field holds the target directory path.
                if (folderMode) {
                    items = FileUtil.listFolders(owner.activity, null);
                } else {
                    // Documents are listed in the saved sort order, and the root entry is
                    // appended, so it is always the last target.
                    items = FileUtil.loadItems(owner.activity, true,
                            null, owner.settings.getSortType());
                    ImageOptions rootOption = new ImageOptions();
                    rootOption.fileName = owner.activity.getResources().getString(R.string.rootdocument);
                    rootOption.filePath = FileUtil.getExternalDir(owner.activity) + "/CamScan/Documents/";
                    items.add(rootOption);
                }
                // 交由外部重建界面
                owner.showMoveOrCopyDialog(false, items, files,
                        folderMode, new CopySuccessCallback(this));
            }
            break;
            case R.id.rename: {
                // Only the first selected entry's name and isFolder flag reach the rename dialog,
                // along with folderName.
                ImageOptions firstFile = (ImageOptions) files.get(0);
                owner.showRenameDialog(firstFile.fileName, folderName,
                        firstFile.isFolder, new FinishCallbackAdapter(this));
            }
            break;
            case R.id.emailme: {
                Bundle bundle = AppUtils.bundleOf("key", "emailme");
                owner.analytics.logEvent("actions", bundle);
                // With no stored default address, the user is asked for one first and
                // EmailSendCallback opens the share dialog once it is entered; otherwise the share
                // dialog opens at once with a callback that ignores its result.
                String defaultEmail = AppPrefs.getInstance(
                        owner.activity).getDefaultEmail();
                if (defaultEmail == null ||
                        defaultEmail.equals("")) {
                    owner.showEmailDialog("", new EmailSendCallback(
                            owner, files));
                } else {
                    owner.showShareDialog(null, files, false,
                            true, new NoOpActionCallback(owner));
                }
            }
            break;
        }
        // False is returned for every item, whether it was handled or not.
        return false;
    }
}
