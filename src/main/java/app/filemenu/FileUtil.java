/*
 * Keeps a store of scanned documents under the app's external files directory, where folders hold
 * document directories and document directories hold page images. A page name is 24 digits: the
 * first 21 form a prefix, which keys a hidden .jpg and .txt sidecar in the .Picture directory, and
 * the last three give the page number. The listing methods build ImageOptions items and sort them
 * with comparators, and sortComparator reads the static sortMode, which loadItems sets just before
 * it sorts. Copy, move, rename and delete methods keep each page's sidecars in step by reusing or
 * renewing its prefix. Signature PNGs live in a separate Sign_Pic directory, and smaller helpers
 * format sizes, read text and copy bytes.
 */
package app.filemenu;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.model.CacheEntry;
import app.model.ImageOptions;
import app.util.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * All members are static. sortComparator reads the shared sortMode, so a sort uses whichever mode
 * was set last.
 */
public class FileUtil {

    /**
     * Orders CacheEntry items from loadSignatures, where expiresAt holds the file's lastModified
     * time in milliseconds. The raw Comparator casts each argument.
     */
    public static Comparator<CacheEntry> signatureTimeComparator = new Comparator() {
        @Override
        public int compare(Object obj, Object obj2) {
            // Sorts newest first; equal times compare as equal, so ties keep their input order.
            return Long.compare(((CacheEntry) obj2).expiresAt, ((CacheEntry) obj).expiresAt);
        }
    };

    /**
     * Chooses the order among items of the same kind: 0 sorts names ascending and 1 descending, 2
     * sorts timestamps oldest first and 3 newest first. Any other value treats such items as
     * equal. loadItems writes it before each sort.
     */
    public static int sortMode;
    public static Comparator<ImageOptions> sortComparator = new Comparator() {
        @Override
        public int compare(Object obj, Object obj2) {
            final ImageOptions c1 = (ImageOptions) obj;
            final ImageOptions c2 = (ImageOptions) obj2;
            // Items of different kinds keep the listing's order of kinds: folders, then blank
            // fillers (isFolder and isFiller), then documents. Null items and items without a name
            // go last, so the order stays consistent both ways.
            if (c1 == null || c2 == null) {
                // With c1 null and c2 present the result is 1, so the null item sorts after the
                // present one.
                return c1 == c2 ? 0 : (c1 == null ? 1 : -1);
            }
            if (c1.isFolder != c2.isFolder || c1.isFiller != c2.isFiller) {
                // Each item gets a rank: 0 for a real folder, 1 for a blank folder filler, 2 for a
                // document, 3 for a non-folder filler. The result is the difference of the two
                // ranks. For example, a document against a real folder gives 2 + 0 - 0 - 0 = 2, so
                // the document sorts after the folder.
                return (c1.isFolder ? 0 : 2) + (c1.isFiller ? 1 : 0) - (c2.isFolder ? 0 : 2) - (c2.isFiller ? 1 : 0);
            }
            if (c1.fileName==null || c2.fileName==null) {
                return c1.fileName == c2.fileName ? 0 : (c1.fileName == null ? 1 : -1);
            }
            switch (sortMode) {
                case 0:
                    // String.compareTo compares UTF-16 code units, so it is case-sensitive: "Zeta"
                    // sorts before "alpha" because 'Z' is below 'a'.
                    return c1.fileName.compareTo(c2.fileName);
                case 1:
                    return c2.fileName.compareTo(c1.fileName);
                case 2:
                    // Equal timestamps compare as equal, so the sort keeps their listing order.
                    return Long.compare(c1.timestamp, c2.timestamp);
                case 3:
                    return Long.compare(c2.timestamp, c1.timestamp);
                // An unknown mode leaves every pair of same-kind items equal, so the stable sort
                // keeps the listing order.
                default:
                    return 0;
            }
        }
    };

    /**
     * An empty type passed to getExternalFilesDir yields the root of the app's external files
     * directory, the same root the other methods build their paths on.
     */
    public static String getExternalDir(Context context) {
        File dir = context.getExternalFilesDir("");
        return dir.toString();
    }

    /**
     * Builds one flat list of page images from list items. Ad items are skipped, and filePath
     * is used as the file path.
     */
    public static ArrayList<File> collectImageFiles(ArrayList<ImageOptions> in) {
        ArrayList<File> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            ImageOptions item = in.get(i);
            if (item.isAd) {
                continue;
            }
            // filePath must be set on every item that is not an ad. The File is built before its
            // kind is checked.
            File f = new File(item.filePath);
            // isFolder items are folders of documents, so pages are taken one level down from each
            // child directory.
            if (item.isFolder) {
                File[] files = f.listFiles();
                for (File sub : files) {
                    // A child that is not a directory makes listFiles return null, and the null
                    // check skips it.
                    File[] fs = sub.listFiles(new JpgNameFilter());
                    if (fs != null) {
                        for (File page : fs) {
                            out.add(page);
                        }
                    }
                }
            } else if (f.isFile()) {
                out.add(f);
            } else {
                // Pages come out in listFiles order, not page order. Sort the result with
                // fileNumberComparator when page order matters.
                File[] fs = f.listFiles(new JpgNameFilter());
                if (fs != null) {
                    for (File page : fs) {
                        out.add(page);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Lists the signature PNGs that createSignatureFile named, newest modification first. An empty
     * or missing directory yields an empty list.
     */
    public static ArrayList<CacheEntry> loadSignatures(Context context){
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File signDir = new File(externalDir + "/CamScan/Sign_Pic");
        if (!signDir.exists()) {
            // mkdir creates only the last path level. If it fails, listFiles returns null and the
            // check below leaves the list empty.
            signDir.mkdir();
        }
        File[] fs = signDir.listFiles(new SuffixFilter(".png"));
        ArrayList<CacheEntry> out = new ArrayList<>();
        if (fs != null && fs.length > 0) {
            for (int i = 0; i < fs.length; i++) {
                // Keeps only names that carry the marker createSignatureFile puts in every
                // signature name, so other PNGs in the directory are ignored.
                if(fs[i].getName().contains("CamScan_Signature")){
                    CacheEntry c = new CacheEntry();
                    // key holds the full path and expiresAt holds the modification time, which
                    // signatureTimeComparator sorts on.
                    c.key= fs[i].getPath();
                    c.expiresAt= fs[i].lastModified();
                    out.add(c);
                }
            }
        }
        Collections.sort(out,signatureTimeComparator);
        return out;
    }

    /**
     * Returns the path of the .txt sidecar for a page name, or null when there is none. As a side
     * effect it creates the .Picture directory if it is missing.
     */
    public static String findTextPath(Context context,String name){
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File picDir = new File(externalDir + "/CamScan/.Picture/");
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        // The name must be at least 21 characters long, or substring throws
        // StringIndexOutOfBoundsException. Pages that share a 21-digit prefix share one sidecar.
        String prefix = name.substring(0,21);
        // The leading dot hides the sidecar file, and the 21-digit prefix is the only link between
        // it and its page.
        File f = new File(picDir.getPath() + "/." + prefix + ".txt");
        if(f.exists()){
            return f.getPath();
        }
        return null;
    }

    /**
     * Works like findTextPath but looks for the .jpg sidecar. It returns null when that sidecar is
     * missing and may create .Picture along the way.
     */
    public static String findJpgPath(Context context,String name){
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File picDir = new File(externalDir + "/CamScan/.Picture/");
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        String prefix = name.substring(0,21);
        File f = new File(picDir.getPath() + "/." + prefix + ".jpg");
        if(f.exists()){
            return f.getPath();
        }
        return null;
    }

    /**
     * Picks app external storage when it is mounted and internal app storage otherwise, so the
     * directory's location can differ between calls.
     */
    public static String getNoMediaDir(Context context){
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFileDir = context.getExternalFilesDir("");
            String externalDir = externalFileDir.toString();
            dir = new File(externalDir+ "/CamScan/.nomedia");
        }else {
            dir = new File(context.getFilesDir()+ "/CamScan/.nomedia");
        }
        // mkdirs runs in both cases, and the path is returned whether or not creation succeeded.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Moves pages into destDir by renaming them. Merge gives each page a new page number after
     * destDir's highest one. Non-merge keeps each name and adds "(n)" on a clash.
     */
    public static void moveFiles(ArrayList<ImageOptions> src, String destDir, boolean merge) {
        int basicIndex;
        if (merge) {
            // With merge, numbering continues from destDir's highest page. For example, with a
            // highest page of 5 and three items, the pages get numbers 6, 7 and 8.
            basicIndex = getMaxIndex(destDir);
        } else {
            basicIndex = 0;
        }
        for (int i = 0; i < src.size(); i++) {
            String path = src.get(i).filePath;
            File file = new File(path);
            // A missing source is skipped but still uses up its index i. If the second of those
            // three items is missing, the moved pages become 6 and 8.
            if (file.exists()) {
                if (merge) {
                    String countFormat = file.getName();
                    // The old 21-digit prefix is kept, so the page's sidecars in .Picture still
                    // match it and need no renaming.
                    String title = countFormat.substring(0,21);
                    // The moved file only matches the 24-digit page pattern if getSuffixCode
                    // returns three digits.
                    countFormat = ImageUtils.getSuffixCode(basicIndex+i+1);
                    title = title + countFormat + ".jpg";
                    String destPath = destDir + File.separator + title;
                    file.renameTo(new File(destPath));

                } else {
                    String newPath = destDir + File.separator + file.getName();
                    int num=1;
                    File target = new File(newPath);
                    // The counter goes after the whole name, so a clash on "Doc" tries "Doc(1)",
                    // then "Doc(2)", until a free name is found.
                    while(target.exists() && num< Integer.MAX_VALUE){
                        target = new File(newPath+"("+num+")");
                        num++;
                    }
                    file.renameTo(target);
                }
            }
        }
    }

    /**
     * Renames a page's two sidecars from oldPrefix to newPrefix. It returns the new .jpg sidecar
     * path whatever renameTo reported, so a missing old sidecar still gives a path.
     */
    public static String renameImagePair(Context context, String oldPrefix, final String newPrefix){
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File picDir = new File(externalDir + "/CamScan/.Picture/");
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        File jpgFile = new File(picDir.getPath() + "/." + oldPrefix + ".jpg");
        File jpgNew = new File(picDir.getPath() + "/." + newPrefix + ".jpg");
        jpgFile.renameTo(jpgNew);
        File txtFile = new File(picDir.getPath() + "/." + oldPrefix + ".txt");
        File txtNew= new File(picDir.getPath() + "/." + newPrefix + ".txt");
        txtFile.renameTo(txtNew);
        return jpgNew.getPath();
    }

    /**
     * Only builds a new signature path from a millisecond stamp in the default time zone. The file
     * itself is not created. Two calls in the same millisecond return the same path.
     */
    public static String createSignatureFile(Context context) {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File signDir = new File(externalDir + "/CamScan/Sign_Pic");
        if (!signDir.exists()) {
            // mkdir creates only Sign_Pic itself, which relies on its parent already existing.
            signDir.mkdir();
        }
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String stamp = simpleDateFormat.format(timestamp);
        return signDir.getPath() + "/CamScan_Signature_" + stamp + ".png";
    }

    /**
     * Publishes each file to the shared MediaStore image collection: it inserts a row with the
     * file's name and a JPEG MIME type, then streams the bytes into that row.
     */
    public static void exportToGallery(Activity activity, ArrayList<File> files) {
        for (int i = 0; i < files.size(); i++) {
            String path = files.get(i).getPath();
            File f = new File(path);
            String title = f.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
            // Each file has its own try, so a failure is printed and the loop goes on with the
            // next file.
            try {
                OutputStream os = activity.getContentResolver().openOutputStream(uri);
                try {
                    InputStream is = new FileInputStream(f);
                    try {
                        // read returns -1 at end of file, and the > 0 test ends the copy loop
                        // there.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer))>0){
                            os.write(buffer,0,len);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    // The nested finally blocks close the input stream before the output stream,
                    // even when the copy loop throws.
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds items for the page files directly inside parent, setting only filePath. It returns
     * null when parent cannot be listed and an empty list when there are no pages, so callers must
     * tell these apart.
     */
    public static ArrayList<ImageOptions> getFolderFiles(File parent) {
        File[] fs = parent.listFiles();
        if (fs != null) {
            ArrayList<ImageOptions> out = new ArrayList<>();
            for (int j = 0; j < fs.length; j++) {
                if(fs[j].getName().matches("[0-9]{24}.jpg")){
                    ImageOptions p = new ImageOptions();
                    p.filePath = fs[j].getPath();
                    out.add(p);
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Merge copies pages into destDir with fresh prefixes and numbers following destDir's highest page.
     * Otherwise each item is copied whole under a "(n)" name if it clashes.
     */
    public static void copyItems(Context context,ArrayList items, String destDir, boolean merge) {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        // mergeIdx stays 0 in the non-merge branch, where it is not used.
        int mergeIdx = 0;
        if (merge) {
            mergeIdx = FileUtil.getMaxIndex(destDir);
            for (int i = 0; i < items.size(); i++) {
                ImageOptions item = (ImageOptions) items.get(i);
                File page = new File(item.filePath);
                // A missing source is skipped but still uses up its index i in the page numbering.
                if (page.exists()) {
                    String base = page.getName();
                    // oldPrefix finds the original's sidecars, which are copied under the new
                    // prefix below.
                    String oldPrefix = base.substring(0, 21);
                    // The last digit of the old prefix is carried over. The new prefix is the
                    // 17-digit timestamp plus getPrefixCode(i) plus that digit, so it stays 21
                    // characters only if getPrefixCode returns three characters, which this code
                    // relies on for later substring(0,21) calls.
                    String suffix = oldPrefix.substring(oldPrefix.length() - 1);
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    String stamp = simpleDateFormat.format(timestamp);
                    // getPrefixCode(i) keeps copies made in the same millisecond from sharing a prefix
                    // and so overwriting each other's sidecars.
                    String newPrefix = stamp + ImageUtils.getPrefixCode(i) + suffix;

                    // Page numbers continue from destDir's highest. For example, with a highest
                    // page of 4, items 0 and 1 become pages 5 and 6.
                    String title = newPrefix + ImageUtils.getSuffixCode(mergeIdx + i + 1) + ".jpg";
                    String destPath = destDir + File.separator + title;
                    File copy = new File(destPath);
                    // Sidecars are copied only after the page copy succeeds. A missing sidecar
                    // just makes copyFile log and return false.
                    if (copyFile( page, copy)) {
                        File picDir = new File(externalDir + "/CamScan/.Picture/");
                        if (!picDir.exists()) {
                            picDir.mkdirs();
                        }
                        File jpgFile = new File(picDir.getPath() + "/." + oldPrefix + ".jpg");
                        File jpgNew = new File(picDir.getPath() + "/." + newPrefix + ".jpg");
                        copyFile(jpgFile,jpgNew);

                        File txtFile = new File(picDir.getPath() + "/." + oldPrefix + ".txt");
                        File txtNew= new File(picDir.getPath() + "/." + newPrefix + ".txt");
                        copyFile(txtFile,txtNew);
                    }
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                ImageOptions item = (ImageOptions) items.get(i);
                // copyRecursive's return value is ignored, so a missing source item is silently
                // skipped.
                copyRecursive(externalDir,item.filePath, destDir);
            }
        }
    }

    /**
     * Copies a file or directory tree into dstPath, choosing a free "(n)" name when the top-level
     * name clashes. Pages found inside directories get fresh prefixes and their own copied
     * sidecars. It returns false only when the source is missing.
     */
    public static boolean copyRecursive(String externalDir,String srcPath, String dstPath) {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        // Only the top-level name gets the clash check here. Files inside the new directory keep
        // their names, apart from page renaming.
        String newPath = dstPath + File.separator + src.getName();
        int num=1;
        File target = new File(newPath);
        while(target.exists() && num< Integer.MAX_VALUE){
            target = new File(newPath+"("+num+")");
            num++;
        }
        if (src.isDirectory()) {
            target.mkdirs();
            File[] fs = src.listFiles();
            for (int i = 0; i < fs.length; i++) {
                File child = fs[i];
                String base = child.getName();
                boolean isImage =false;
                String newPrefix = "";
                String newName = base;
                // A copied page gets a new prefix so that it owns its sidecars.
                // deleteFileAndThumbs removes sidecars by prefix, so a shared prefix would let
                // deleting one copy remove the other's sidecars.
                if(base.matches("[0-9]{24}.jpg")){
                    isImage= true;
                    // postfix keeps the three-digit page number and extension from index 21 on,
                    // and suffix is the 21st character, which is carried into the new prefix.
                    String postfix = base.substring(21,base.length());
                    String suffix = base.substring(20,21);
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    String stamp = simpleDateFormat.format(timestamp);
                    // getPrefixCode(i) takes the child's position in the listing, so pages copied
                    // in the same millisecond still get different prefixes.
                    newPrefix = stamp + ImageUtils.getPrefixCode(i) + suffix;
                    newName = newPrefix + postfix;
                }
                File childCopy = new File(target, newName);
                if (child.isFile()) {
                    boolean ret = copyFile(child, childCopy);
                    // Sidecars are copied only for page files that copied successfully. Other
                    // files get no sidecar work.
                    if(ret && isImage){
                        File picDir = new File(externalDir + "/CamScan/.Picture/");
                        if (!picDir.exists()) {
                            picDir.mkdirs();
                        }
                        File jpgFile = new File(picDir.getPath()+"/."+base.substring(0,21)+".jpg");
                        File jpgNew = new File(picDir.getPath() + "/." + newPrefix + ".jpg");
                        copyFile(jpgFile,jpgNew);

                        File txtFile = new File(picDir.getPath()+"/."+base.substring(0,21)+".txt");
                        File txtNew= new File(picDir.getPath() + "/." + newPrefix + ".txt");
                        copyFile(txtFile,txtNew);
                    }

                } else if (child.isDirectory()) {
                    // Recursing with target as the parent keeps the tree shape. Child names go
                    // through the same "(n)" clash check.
                    copyRecursive(externalDir,child.getAbsolutePath(), target.getAbsolutePath());
                }
            }
        }else{
            // A single file is copied to the free target name with no prefix renewal.
            copyFile(src,target);
        }
        // Returns true once the source exists, whatever the copy results inside were.
        return true;
    }

    /**
     * Copies src to dst byte by byte and returns true only when every byte was written and
     * flushed. Parent directories of dst are created as needed.
     */
    public static boolean copyFile(File src, File dst) {
        if (!src.exists()) {
            Log.e("cppyFile", "file not exist:"+src.getAbsolutePath());
            return false;
        }
        if (!dst.getParentFile().isDirectory()) {
            if (!dst.getParentFile().mkdirs()) {
                Log.e("cppyFile", "mkdir failed:"+dst.getParent());
                return false;
            }
        }
        boolean result = false;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            // FileOutputStream truncates an existing dst, so the copy overwrites rather than
            // appends.
            out = new BufferedOutputStream(new FileOutputStream(dst));

            final int BUFFER_SIZE = 4096;
            int read = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((read = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                // Only positive reads are written. The loop ends on -1.
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // The flush comes before result is set, so a failure while flushing buffered bytes
            // still returns false.
            out.flush();
            result = true;
        } catch (Exception e) {
            Log.e("copyFile", "exception:",e);
            result = false;
        }  finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Copies the listed fields onto a new ImageOptions by plain assignment, so any mutable object
     * held in a field is shared between source and copy. Fields not listed, such as fileName,
     * isFolder and coverPath, stay as a new ImageOptions has them.
     */
    public static ImageOptions cloneItem(ImageOptions src) {
        ImageOptions out = new ImageOptions();
        out.filePath = src.filePath;
        out.displayName = src.displayName;
        out.enabled = src.enabled;
        out.sizeText = src.sizeText;
        out.timestamp = src.timestamp;
        out.filterType = src.filterType;
        out.orientation = src.orientation;
        out.levels = src.levels;
        out.offsets = src.offsets;
        out.sizes = src.sizes;
        out.appliedRotation = src.appliedRotation;
        out.tag = src.tag;
        out.blurSize = src.blurSize;
        out.mode = src.mode;
        out.ready = src.ready;
        out.previewWidth = src.previewWidth;
        return out;
    }

    /**
     * Writes the bitmap as a JPEG at quality 75 into the hidden .jpg sidecar for prefix fp,
     * replacing any existing one. IOException from opening or writing the file reaches the caller.
     */
    public static void saveBitmap(Context context,Bitmap b, String fp) throws IOException {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File picDir = new File(externalDir + "/CamScan/.Picture/");
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        File jpgFile = new File(picDir.getPath() + "/." + fp + ".jpg");
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
        b.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        bos.flush();
        bos.close();
    }

    public static File createDocumentDir(Context context,String name, String fp) {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        String path;
        // A null or empty fp means a top-level document under Documents. Otherwise the document
        // goes into the named folder under Folders.
        if (fp == null || fp.equals("")) {
            path = externalDir + "/CamScan/Documents/" + name;
        } else {
            path = externalDir + "/CamScan/Folders/" + fp + "/" + name;
        }
        File outputFile = new File(path);
        int num=1;
        // A taken name gets a counter, for example "Scan", then "Scan(1)", then "Scan(2)".
        while(outputFile.exists() && num< Integer.MAX_VALUE){
            outputFile = new File(path+"("+num+")");
            num++;
        }
        // The returned File is the chosen free path, whether or not mkdirs succeeded.
        outputFile.mkdirs();
        return outputFile;
    }

    /**
     * Files go through deleteFileAndThumbs so a page's sidecars go with it. Directories are
     * emptied depth first before they are removed.
     */
    public static boolean deleteFile(Context context,File filePath) {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        boolean flag = false;
        // 判断目录或文件是否存在
        if (!filePath.exists()) {
            // 不存在返回 false
            return flag;
        } else {
            // 判断是否为文件
            if (filePath.isFile()) {
                // 删除文件
                flag = deleteFileAndThumbs(externalDir,filePath);
            } else {
                // 删除目录
                flag = deleteDirectory(externalDir,filePath);
            }
        }
        return flag;
    }

    /**
     * Does the same as deleteFile for a path string, using the path-based helpers.
     */
    public static boolean deletePath(Context context,String src){
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        boolean flag = false;
        File file = new File(src);
        // 判断目录或文件是否存在
        if (!file.exists()) {
            // 不存在返回 false
            return flag;
        } else {
            // 判断是否为文件
            if (file.isFile()) {
                // 删除文件
                flag = deleteFileAndThumbsPath(externalDir,src);
            } else {
                // 删除目录
                flag = deleteDirectoryPath(externalDir,src);
            }
        }
        return flag;
    }

    /**
     * 删除目录及目录下的文件
     *
     * @param fp 要删除的目录
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String externalDir,File fp) {
        // 判断目录是否存在
        boolean flag = true;
        if (!fp.exists() || !fp.isDirectory()) {
            return false;
        }
        // 删除文件夹中的所有文件包括子目录
        File[] files = fp.listFiles();
        // The first failure stops the loop. Entries deleted before it stay deleted, and the rest
        // and the directory itself remain.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                // deleteFileAndThumbs reports only the page file's own deletion, so a sidecar that
                // stays behind does not stop the loop.
                flag = deleteFileAndThumbs(externalDir,files[i]);
                // 如果删除失败，则跳出
                if (!flag) {
                    break;
                }
            } else if (files[i].isDirectory()) {
                // 删除子目录
                flag = deleteDirectory(externalDir,files[i]);
                // 如果删除失败，则跳出
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // 删除当前目录
        if (fp.delete()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean deleteDirectoryPath(String externalDir,String filePath) {
        // 判断目录是否存在
        boolean flag = true;
        // java.io.File drops a trailing separator, so the appended one does not change which
        // directory dirFile names.
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // 删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        // As in deleteDirectory, the loop stops at the first failed child, and nothing already
        // deleted is restored.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFileAndThumbsPath(externalDir,files[i].getAbsolutePath());
                // 如果删除失败，则跳出
                if (!flag) {
                    break;
                }
            } else if (files[i].isDirectory()) {
                // 删除子目录
                flag = deleteDirectoryPath(externalDir,files[i].getAbsolutePath());
                // 如果删除失败，则跳出
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes one file and, when it is a page, the two sidecars that share its 21-digit prefix.
     * The return value reflects only the page file itself.
     */
    public static boolean deleteFileAndThumbs(String externalDir,File fp) {
        // 文件存在并且删除成功则返回 true，否则返回 false
        if (fp.exists() && fp.isFile()) {
            String base = fp.getName();
            // Sidecars are removed only after the page delete succeeds. Their own delete results
            // are ignored.
            if (fp.delete()) {
                if (base.matches("[0-9]{24}.jpg")) {
                    String sub = base.substring(0,21);
                    // The path contains a doubled separator ("/" followed by "/."), which
                    // java.io.File collapses.
                    File jpg = new File(externalDir + "/CamScan/.Picture/" + "/." + sub + ".jpg");
                    jpg.delete();
                    File txt = new File(externalDir + "/CamScan/.Picture/" + "/." + sub + ".txt");
                    txt.delete();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Works like deleteFileAndThumbs for a path string, with the same rule that sidecar results
     * are ignored.
     */
    public static boolean deleteFileAndThumbsPath(String externalDir,String filePath) {
        // 文件存在并且删除成功则返回 true，否则返回 false
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            String base = file.getName();
            if (file.delete()) {
                if (base.matches("[0-9]{24}.jpg")) {
                    String sub = base.substring(0,21);
                    File jpg = new File(externalDir + "/CamScan/.Picture/" + "/." + sub + ".jpg");
                    jpg.delete();
                    File txt = new File(externalDir + "/CamScan/.Picture/" + "/." + sub + ".txt");
                    txt.delete();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes files ending in .pdf, in any letter case, directly inside dir. Subdirectories are
     * not searched, and a missing dir deletes nothing.
     */
    public static void deletePdfs(String dir) {
        File folder = new File(dir);
        File[] fs = folder.listFiles(new SuffixFilter(".pdf"));
        if (fs != null && fs.length > 0) {
            for (int i = 0; i < fs.length; i++) {
                fs[i].delete();
            }
        }
    }

    /**
     * Lists every document directory that holds at least one page, under both Folders/<folder>/
     * and Documents/, skipping the path equal to excludePath. coverPath is set to the first page, used as
     * the cover.
     */
    public static ArrayList<ImageOptions> listFolders(Context context, final String excludePath) {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        File dir;
        File[] docs;
        ArrayList<ImageOptions> out = new ArrayList<>();
        dir = new File(externalDir + "/CamScan/Folders/");
        if (dir.exists()) {
            File[] folders = dir.listFiles();
            if (folders != null && folders.length > 0) {
                for (int i = 0; i < folders.length; i++) {
                    // Each entry of a folder is treated as a document directory. Plain files give
                    // a null listing and are skipped.
                    docs = new File(folders[i].getPath()).listFiles();
                    if (docs != null && docs.length > 0) {
                        for (int j = 0; j < docs.length; j++) {
                            File doc = new File(docs[j].getPath());
                            File[] imgs = doc.listFiles(new JpgNameFilter());
                            if (imgs != null && imgs.length > 0) {
                                // excludePath is compared with the exact string from getPath, so a
                                // form of the same path with a trailing slash would not be
                                // excluded.
                                if(excludePath==null || !excludePath.equals(doc.getPath())){
                                    ImageOptions item = new ImageOptions();
                                    item.fileName = doc.getName();
                                    item.filePath = doc.getPath();
                                    // The cover is the page with the lowest page number, picked by
                                    // findFirstPath.
                                    item.coverPath = FileUtil.findFirstPath(imgs);
                                    out.add(item);
                                }

                            }
                        }
                    }
                }
            }
        }
        // Top-level documents are added after all folder documents, with the same page check and
        // exclusion.
        dir = new File(externalDir + "/CamScan/Documents/");
        if (dir.exists()) {
            docs = dir.listFiles();
            if (docs != null && docs.length > 0) {
                for (int j = 0; j < docs.length; j++) {
                    File doc = new File(docs[j].getPath());
                    File[] imgs = doc.listFiles(new JpgNameFilter());
                    if (imgs != null && imgs.length > 0) {
                        if(excludePath==null || !excludePath.equals(doc.getPath())){
                            ImageOptions item = new ImageOptions();
                            item.fileName = doc.getName();
                            item.filePath = doc.getPath();
                            item.coverPath = FileUtil.findFirstPath(imgs);
                            out.add(item);
                        }

                    }
                }
            }
        }
        return out;
    }

    /**
     * At top level, folders come first and are padded with blank isFolder and isFiller items up to
     * a multiple of three, for example 4 folders plus 2 blanks. Documents follow.
     */
    public static ArrayList<ImageOptions> loadItems(Context context,boolean controlModel, String parent, int sortBy) {
        ArrayList<ImageOptions> out;
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        if (parent == null || parent.equals("")) {
            // controlModel makes listEntries skip page counting, so empty folders are listed and
            // sampleSize is not set. In that mode only folders are returned, with no blanks and no
            // documents.
            out = listEntries(externalDir+"/CamScan/Folders/", true,controlModel);
            if(!controlModel){
                // pad the folder rows to a multiple of three with placeholders
                if(out.size()%3==1){
                    ImageOptions f = new ImageOptions();
                    f.isFiller= true;
                    f.isFolder = true;
                    out.add(f);
                    ImageOptions g = new ImageOptions();
                    g.isFiller= true;
                    g.isFolder = true;
                    out.add(g);
                }else if(out.size()%3==2){
                    ImageOptions f = new ImageOptions();
                    f.isFiller= true;
                    f.isFolder = true;
                    out.add(f);
                }
                // Top-level documents are listed as non-folders, and directories without pages are
                // dropped.
                out.addAll(listEntries(externalDir+"/CamScan/Documents/", false,false));
            }
        } else {
            // Inside a folder, its document directories are listed as non-folders, together with
            // any page files lying loose in it.
            out = listEntries(externalDir+"/CamScan/Folders/" + parent, false,false);
        }
        // sortComparator reads this static field, so it must be set before the sort call.
        sortMode = sortBy;
        // The blanks are their own kind, so the comparator keeps them between folders and
        // documents.
        Collections.sort(out, sortComparator);
        return out;
    }

    /**
     * Matches the keyword case-insensitively against names. At top level it searches inside each
     * folder and in Documents, and folder names themselves are not matched. With parent set, only
     * that folder is searched.
     */
    public static ArrayList<ImageOptions> searchItems(Context context,final String keyword, final String parent) {
        File externalFileDir = context.getExternalFilesDir("");
        String externalDir = externalFileDir.toString();
        ArrayList<ImageOptions> out;
        out = new ArrayList<>();
        File f;
        File[] fs;
        if (parent == null || parent.equals("")) {
            f = new File(externalDir + "/CamScan/Folders/");
            if (f.exists()) {
                File[] folders = f.listFiles();
                if (folders != null && folders.length > 0) {
                    for (int i = 0; i < folders.length; i++) {
                        fs = folders[i].listFiles(new ContainsFilter(keyword));
                        if (fs != null && fs.length > 0) {
                            for (int j = 0; j < fs.length; j++) {
                                File entry = fs[j];
                                String base = entry.getName();
                                ImageOptions item = new ImageOptions();
                                // isFolder is false, so updateCounts counts pages directly, even for
                                // a matched folder.
                                item.isFolder = false;
                                item.fileName = base;
                                item.timestamp = entry.lastModified();
                                // Entries without pages, and plain files whose listing is null,
                                // make updateCounts return false and are left out.
                                if (updateCounts(entry.getPath(), item)) {
                                    item.filePath = entry.getPath();
                                    out.add(item);
                                }
                            }
                        }
                    }
                }
            }
            f = new File(externalDir + "/CamScan/Documents/");
            if (f.exists()) {
                fs = f.listFiles(new ContainsFilter(keyword));
                if (fs != null && fs.length > 0) {
                    for (int i = 0; i < fs.length; i++) {
                        File entry = fs[i];
                        String base = entry.getName();
                        ImageOptions item = new ImageOptions();
                        item.isFolder = false;
                        item.fileName = base;
                        item.timestamp = entry.lastModified();
                        if (updateCounts(entry.getPath(), item)) {
                            item.filePath = entry.getPath();
                            out.add(item);
                        }
                    }
                }
            }
        } else {
            f = new File(externalDir + "/CamScan/Folders/" + parent);
            if (f.exists()) {
                fs = f.listFiles(new ContainsFilter(keyword));
                if (fs != null && fs.length > 0) {
                    for (int i = 0; i < fs.length; i++) {
                        File entry = fs[i];
                        String base = entry.getName();
                        ImageOptions item = new ImageOptions();
                        item.isFolder = false;
                        item.fileName = base;
                        item.timestamp = entry.lastModified();
                        if (updateCounts(entry.getPath(), item)) {
                            item.filePath = entry.getPath();
                            out.add(item);
                        }
                    }
                }
            }

        }
        return out;
    }

    /**
     * Both the suffix and each name are lowercased, so ".pdf" also matches ".PDF".
     */
    public static class SuffixFilter implements FilenameFilter {
        public String suffix;

        public SuffixFilter(String suffix) {
            this.suffix = suffix.toLowerCase();
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(this.suffix);
        }
    }

    public static class ContainsFilter implements FilenameFilter {
        public String substring;

        public ContainsFilter(String substring) {
            // substring must not be null. An empty keyword is contained in every name, so every
            // entry matches.
            this.substring = substring.toLowerCase();
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().contains(this.substring);
        }
    }

    /**
     * Accepts 24-digit page names in any letter case, since the name is lowercased before the
     * match.
     */
    public static class JpgNameFilter implements FilenameFilter {
        public JpgNameFilter() {
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().matches("[0-9]{24}.jpg");
        }
    }

    /**
     * Estimates an output size as an integer share of the input size, chosen by size band and by
     * whether quality is 1. For example, 2,097,152 bytes with quality 0 falls in the band below 4
     * MiB and gives 2,097,152 × 15 / 100 = 314,572.
     */
    public static long estimateSize(long size, int quality) {
        long result;
        if (size < 1024 * 1024) {
            if (quality == 1) {
                // Multiplying before dividing keeps precision in long arithmetic. The result is
                // truncated toward zero.
                result = size * 60 / 100;
            } else {
                result = size * 19 / 100;
            }
        } else if (size < 4 * 1024 * 1024) {
            if (quality == 1) {
                result = size * 60 / 100;
            } else {
                result = size * 15 / 100;
            }
        } else if (size < 15 * 1024 * 1024) {
            if (quality == 1) {
                result = size * 56 / 100;
            } else {
                result = size * 19 / 100;
            }
        } else {
            if (quality == 1) {
                result = size * 53 / 100;
            } else {
                result = size * 15 / 100;
            }
        }
        return result;
    }


    /**
     * Turns directories into items with the given isFolder flag and 24-digit page files into page
     * items with a size text. Other files are ignored, and a missing or empty directory gives an
     * empty list.
     */
    public static ArrayList<ImageOptions> listEntries(String inputPath, boolean isFolder,boolean standardModel) {
        ArrayList<ImageOptions> out = new ArrayList<>();
        ImageOptions item;
        File dir = new File(inputPath);
        if (!dir.exists()) {
            return out;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return out;
        }
        for (int i = 0; i < files.length; i++) {
            File entry = files[i];
            if (entry.isDirectory()) {
                String dirName = entry.getName();
                item = new ImageOptions();
                item.isFolder = isFolder;
                item.fileName = dirName;
                item.timestamp = entry.lastModified();
                // With standardModel true, the short-circuit skips updateCounts entirely, so empty
                // directories are kept and sampleSize and coverPath stay unset.
                boolean flag = standardModel || updateCounts(entry.getPath(), item);
                if (flag) {
                    item.filePath = entry.getPath();
                    out.add(item);
                }
            } else {
                if (entry.getName().matches("[0-9]{24}.jpg")) {
                    item = new ImageOptions();
                    item.filePath = entry.getPath();
                    // Only page items get visible set here. Directory items are left as a new
                    // ImageOptions has them.
                    item.visible = true;
                    item.fileName = entry.getName();
                    item.timestamp = entry.lastModified();
                    // sizeText holds the display size text, such as "1.50M".
                    item.sizeText = formatSize(entry.length());
                    out.add(item);
                }

            }
        }
        return out;
    }

    /**
     * Scales by powers of 1024 and prints two decimals. For example, 1536 bytes becomes 1.5 and
     * then "1.50K". The "#.00" pattern prints no leading zero, so 0 bytes gives ".00B".
     */
    public static String formatSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String unit;
        String result="";
        if (size < 1024L) {
            unit="B";
            result = decimalFormat.format((double) size) + unit;
        }else if (size < 1024L*1024L) {
            unit="K";
            result = decimalFormat.format((double) size / 1024L) + unit;
        }else if (size < 1024L*1024L*1024L) {
            unit="M";
            result = decimalFormat.format((double) size / (1024L*1024L)) + unit;
        }else{
            unit="G";
            result = decimalFormat.format((double) size / (1024L*1024L*1024L)) + unit;
        }
        return result;
    }

    /**
     * For isFolder items sampleSize counts child directories holding pages, and the result is always
     * true. For others it counts pages and is false when there are none.
     */
    public static boolean updateCounts(String inputPath, ImageOptions item) {
        boolean notEmpty = true;
        int count;
        File dir = new File(inputPath);
        if (!dir.exists()) {
            notEmpty = false;
        } else {
            if (item.isFolder) {
                File[] files = dir.listFiles();
                count = 0;
                // Every child is examined. Children that are not directories give a null listing
                // and are not counted.
                for (int i = 0; i < files.length; i++) {
                    File subDir = files[i];
                    JpgNameFilter filter = new JpgNameFilter();
                    File[] imgFiles = subDir.listFiles(filter);
                    if (imgFiles != null && imgFiles.length > 0) {
                        count++;
                    }
                }
                item.sampleSize = count;
            } else {
                File[] imgFiles = dir.listFiles(new JpgNameFilter());
                if (imgFiles != null && imgFiles.length > 0) {
                    item.sampleSize = imgFiles.length;
                    // The cover is the lowest-numbered page, found by findFirstPath, which needs
                    // the non-empty array checked above.
                    item.coverPath = findFirstPath(imgFiles);
                } else {
                    notEmpty = false;
                }
            }
        }
        return notEmpty;
    }

    /**
     * Lists a document's entries, marks those with a .txt sidecar, and sorts them by page number.
     */
    public static ArrayList<ImageOptions> loadFilesSortedByPage(Context context,String fp) {
        ArrayList<ImageOptions> all = FileUtil.listEntries(fp, false,false);
        for(int i=0; i<all.size(); i++){
            // The sidecar is looked up by the first 21 characters of the page name. label gets its
            // path and selected marks that it exists.
            String txtPath = FileUtil.findTextPath(context,all.get(i).fileName);
            if(txtPath!=null){
                all.get(i).label= txtPath;
                all.get(i).selected= true;
            }
        }
        Collections.sort(all, pageOrderComparator);
        return all;
    }

    /**
     * Orders pages by the number between index 21 and the four-character extension, so only names
     * of at least 25 characters with digits there parse.
     */
    public static Comparator<ImageOptions> pageOrderComparator = new Comparator() {
        @Override
        public int compare(Object obj, Object obj2) {
            final ImageOptions c1 = (ImageOptions) obj;
            final ImageOptions c2 = (ImageOptions) obj2;
            String a = c1.fileName;
            String b = c2.fileName;
            int num1 = Integer.parseInt(a.substring(21,a.length()-4));
            int num2 = Integer.parseInt(b.substring(21, b.length()-4));
            if (num1 == num2) {
                return 0;
            }
            // Page numbers are three digits, at most 999, so the subtraction cannot overflow.
            return num1 - num2;
        }
    };

    /**
     * Does the same page-number ordering for File objects, for example the list from
     * collectImageFiles.
     */
    public static Comparator<File> fileNumberComparator = new Comparator() {
        @Override
        public int compare(Object obj, Object obj2) {
            final File c1 = (File) obj;
            final File c2 = (File) obj2;
            String a = c1.getName();
            String b = c2.getName();
            int num1 = Integer.parseInt(a.substring(21,a.length()-4));
            int num2 = Integer.parseInt(b.substring(21, b.length()-4));
            if (num1 == num2) {
                return 0;
            }
            return num1 - num2;
        }
    };

    /**
     * Reads the file line by line in the platform charset and joins the lines with "\n". The
     * result always ends with a newline, and "\r\n" line ends become "\n".
     */
    public static String readText(File file) {
        String res = "";
        try {
            InputStream input = new FileInputStream(file);
            InputStreamReader inputReader = new InputStreamReader(input);
            BufferedReader buffReader = new BufferedReader(inputReader);

            String line="";
            while((line = buffReader.readLine()) != null){
                res += (line+"\n");
            }
            input.close();
        } catch (Exception e) {

        }
        return res;
    }

    // returns the path of the image with the lowest page number
    public static String findFirstPath(File[] fs) {
        int idx = 0;
        int minNumber=0;
        for (int i = 0; i < fs.length; i++) {
            String base = fs[i].getName();
            int value = Integer.parseInt(base.substring(21, base.length() - 4));
            // The first entry seeds the minimum, and later entries replace it only when strictly
            // smaller, so the earliest of equal numbers wins. An empty array would make fs[0]
            // throw.
            if (i == 0 || value < minNumber) {
                minNumber = value;
                idx = i;
            }
        }
        return fs[idx].getPath();
    }

    /**
     * Returns "" for null. Otherwise the name must have at least 21 characters, or substring
     * throws.
     */
    public static String getTimestampPrefix(String name) {
        if (name == null) {
            return "";
        }
        return name.substring(0, 21);
    }

    // highest page number among the images in the directory, 0 if it does not exist
    public static int getMaxIndex(String inputPath) {
        File dir = new File(inputPath);
        int max = 0;
        if(dir.exists()){
            File[] fs = dir.listFiles(new JpgNameFilter());
            // Only 24-digit page names are parsed. For pages numbered 001, 004 and 002, the parsed
            // values 1, 4 and 2 give a maximum of 4.
            for (int i = 0; i < fs.length; i++) {
                String base = fs[i].getName();
                String digits = base.substring(21, base.length() - 4);
                int index = Integer.parseInt(digits);
                if (max < index) {
                    max = index;
                }
            }
        }
        return max;
    }



}
