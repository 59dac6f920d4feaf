/*
 * Zips a folder tree into a file or stream and extracts zip archives into a folder, reporting
 * progress through a Handler or ProgressListener. zipFolder and zipToStream reset fileCount and
 * hand the walk to the recursive addFolderToZip, which names entries relative to the folder's
 * parent so the folder itself becomes the archive's top directory. unzipFile and extract reset
 * entryCount and pass every entry's target through isInside before creating anything. Both
 * counters are static fields shared by every call in the process.
 */
package app.filemenu;

import android.os.Handler;
import android.os.Message;

import app.drive.listener.ProgressListener;
import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Counts file entries during extraction; in unzipFile it also counts PDF entries that are
     * skipped, since it is bumped before the PDF check.
     */
    public static int entryCount = 0;
    /**
     * Counts files actually written to the archive, PDFs excluded, and is the numerator of the
     * "done/total" progress text.
     */
    public static long fileCount = 0;

    /**
     * Writes srcFolder into filePath + fileName + ".zip"; filePath must already end with a
     * separator because the names are joined directly. I/O errors are printed and thrown once the
     * archive is closed, so a caller never takes a failed archive for a whole one.
     */
    public static void zipFolder(String srcFolder, String filePath, String fileName, Handler handler, long fileTotal, boolean hasPicture) throws IOException {
        ZipOutputStream zip = null;
        FileOutputStream fileWriter = null;
        fileCount = 0;
        try {
            File folder = new File(srcFolder);
            fileWriter = new FileOutputStream(new File(filePath + fileName + ".zip"));
            zip = new ZipOutputStream(fileWriter);
            // For srcFolder /sdcard/CamScan the base is /sdcard/ and the first name is CamScan, so
            // every entry name starts with CamScan/.
            addFolderToZip(folder.getParent() + File.separator, folder.getName(), zip, handler, fileTotal, hasPicture);
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    // This rethrow lands in the IOException handler below, which tries finish and
                    // close again and then rethrows the same exception.
                    throw closeException;
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            throw ie;
        } catch (Exception e) {
            e.printStackTrace();
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // Errors and other throwables are rethrown after closing, like I/O exceptions; other
            // exceptions are swallowed.
            throw th;
        }
    }

    /**
     * Same walk as zipFolder but into a caller's stream; closing the ZipOutputStream also closes
     * that stream, so the caller can't write to it afterwards.
     */
    public static void zipToStream(String srcFolder, OutputStream outputStream, Handler handler, long fileTotal, boolean hasPicture) throws IOException {
        ZipOutputStream zip = null;
        fileCount = 0;
        try {
            File folder = new File(srcFolder);
            zip = new ZipOutputStream(outputStream);
            addFolderToZip(folder.getParent() + File.separator, folder.getName(), zip, handler, fileTotal, hasPicture);
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    throw closeException;
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            throw ie;
        } catch (Exception e) {
            e.printStackTrace();
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * path stays the fixed base with its trailing separator while srcFile grows by one level per
     * call, e.g. CamScan, then CamScan/doc1, then CamScan/doc1/a.jpg; srcFile is the entry name,
     * so archive paths stay relative.
     */
    public static void addFolderToZip(String path, String srcFile, ZipOutputStream zip, Handler handler, long fileTotal, boolean hasPicture) throws IOException {
        File folder = new File(AppUtils.concat(path, srcFile));
        if (folder.isFile()) {
            // PDF files are left out of the archive
            if (!folder.getName().contains(".pdf")) {
                // The test matches .pdf anywhere in the name and is case-sensitive, so a.pdf.jpg
                // is skipped too while A.PDF is archived.
                fileCount++;
                ZipEntry zipEntry = new ZipEntry(srcFile);
                // If a read fails, this stream is closed and the exception propagates out of the
                // whole zip run.
                FileInputStream inputStream = new FileInputStream(folder);
                try {
                    zip.putNextEntry(zipEntry);
                    byte[] buf = new byte[4096];
                    while (true) {
                        int len = inputStream.read(buf);
                        if (len == -1) {
                            break;
                        }
                        zip.write(buf, 0, len);
                    }
                } finally {
                    inputStream.close();
                }
                zip.closeEntry();
                // report progress as "done/total"
                Message message = new Message();
                // Code 1 carries text such as "3/10" after the third of ten files; fileTotal comes
                // from the caller and isn't checked against the real count.
                message.what = 1;
                message.obj = fileCount + "/" + fileTotal;
                handler.sendMessage(message);
            }
        } else {
            String fileList[] = folder.list();
            if (fileList.length <= 0) {
                // keep empty folders as directory entries
                zip.putNextEntry(new ZipEntry(AppUtils.newBuilder(srcFile).append(File.separator).toString()));
                zip.closeEntry();
            }
            int loop = 0;
            while (loop < fileList.length) {
                // With hasPicture false, the children of the folder whose relative name is exactly
                // CamScan/.Picture are skipped, so a non-empty one leaves no entry at all; the
                // match only happens when the zipped folder is named CamScan.
                if (hasPicture || !srcFile.equals("CamScan/.Picture")) {
                    addFolderToZip(path, AppUtils.newBuilder(srcFile).append(File.separator).toString() + fileList[loop], zip, handler, fileTotal, hasPicture);
                }
                loop++;
            }
        }
    }

    /**
     * Extracts a zip file into unzipPath, skipping PDF entries, and reports each file entry to the
     * listener with code 13 and the running entryCount.
     */
    public static void unzipFile(String filePath, String unzipPath, ProgressListener progressListener) throws IOException {
        FileInputStream inputStream = new FileInputStream(filePath);
        ZipInputStream reader = new ZipInputStream(inputStream);
        entryCount = 0;
        while (true) {
            ZipEntry entry = reader.getNextEntry();
            if (entry == null) {
                break;
            }
            String entryName = entry.getName();
            if (entry.isDirectory()) {
                // Directory names end with a separator, so the last character is cut:
                // CamScan/doc1/ becomes unzipPath/CamScan/doc1.
                File dir = new File(AppUtils.appendAll(AppUtils.newBuilder(unzipPath), File.separator, entryName.substring(0, entryName.length() - 1)));
                if (!isInside(unzipPath, dir)) {
                    // An entry that resolves outside unzipPath, such as ../x, stops the whole
                    // extraction; files written before that entry stay on disk.
                    reader.close();
                    throw new IOException(String.format("Entry is outside the target folder: %s", entryName));
                }
                dir.mkdirs();
            } else {
                entryCount++;
                File file = new File(AppUtils.appendAll(AppUtils.newBuilder(unzipPath), File.separator, entryName));
                if (!isInside(unzipPath, file)) {
                    reader.close();
                    throw new IOException(String.format("Entry is outside the target folder: %s", entryName));
                }
                // A PDF entry is counted but not written; the next getNextEntry call skips its
                // unread data.
                if (!file.getPath().contains(".pdf")) {
                    // The parent is cut at the last "/", e.g. /out/CamScan/a.jpg gives
                    // /out/CamScan/.
                    File parentDir = new File(file.getPath().substring(0, file.getPath().lastIndexOf("/") + 1));
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    byte[] buff = new byte[1024];
                    while (true) {
                        int len = reader.read(buff);
                        if (len == -1) {
                            break;
                        }
                        fileOutputStream.write(buff, 0, len);
                        fileOutputStream.flush();
                    }
                    fileOutputStream.close();
                    if (progressListener != null) {
                        progressListener.onProgress(13, entryCount);
                    }
                }
            }
        }
        reader.close();
    }

    /**
     * Stream version of unzipFile: it writes PDF entries too, reports each file with code 15 and
     * the count boxed as an Integer, and closes the given stream once the last entry has been
     * read.
     */
    public static void extract(InputStream inputStream, String unzipPath, Handler handler) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        entryCount = 0;
        while (true) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry != null) {
                String entryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    File file = new File(AppUtils.appendAll(AppUtils.newBuilder(unzipPath), File.separator, AppUtils.trimChars(entryName, 1, 0)));
                    // Computed only for the error message; the check itself is done by isInside.
                    String canonicalPath = file.getCanonicalPath();
                    if (isInside(unzipPath, file)) {
                        file.mkdirs();
                    } else {
                        throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
                    }
                } else {
                    entryCount++;
                    File file = new File(AppUtils.appendAll(AppUtils.newBuilder(unzipPath), File.separator, entryName));
                    String canonicalPath = file.getCanonicalPath();
                    if (isInside(unzipPath, file)) {
                        File parentDir = new File(file.getPath().substring(0, file.getPath().lastIndexOf("/") + 1));
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = new byte[1024];
                        while (true) {
                            int len = zipInputStream.read(buff);
                            if (len == -1) {
                                break;
                            } else {
                                fos.write(buff, 0, len);
                                fos.flush();
                            }
                        }
                        fos.close();
                        Message message = new Message();
                        message.what = 15;
                        message.obj = Integer.valueOf(entryCount);
                        handler.sendMessage(message);
                    } else {
                        throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
                    }
                }
            } else {
                zipInputStream.close();
                return;
            }
        }
    }

    /**
     * Both paths are made canonical, resolving .. and symbolic links, and the base gets a trailing
     * separator before the prefix test, so with base /data/out the target /data/out2/x fails while
     * /data/out/x and /data/out itself pass.
     */
    private static boolean isInside(String basePath, File file) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
