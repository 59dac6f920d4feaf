package app.model;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A plain holder of image settings; blurSize starts at BLURSIZE_BASE and mode at 2 unless callers
 * change them.
 */
public class ImageOptions {
    public String label;
    public boolean active;
    public NativeAd nativeAd;
    public boolean ready;
    public float[] weights;
    public int sampleSize;
    public String name;
    public String title;
    public boolean selected;
    public boolean enabled;
    public boolean visible;
    public int orientation;
    public String path;
    public String description;
    public long timestamp;
    public boolean checked;
    public int width;
    public String tag;
    public boolean edited;
    public boolean loaded;
    public String fileName;
    public int height;
    public int[] offsets;
    public int[] levels;
    public int[] sizes;
    public int origin;
    public int timeStart;
    public int timeStop;
    public boolean hidden;
    public BlurSize blurSize = BlurSize.BLURSIZE_BASE;
    public int mode = 2;
    /** Absolute path of the page, document or folder; also the target folder of a move or copy. */
    public String filePath;
    /** The view's or pager page's tag; the index of a batch capture. */
    public String displayName;
    /** Formatted size, such as "1.50M". */
    public String sizeText;
    /** Path of the cover (first page) image. */
    public String coverPath;
    /** The filter applied, 1 to 6. */
    public int filterType;
    /** The rotation already applied to the file. */
    public int appliedRotation;
    /** The source's rotation in degrees, or its decode size. */
    public int maxHeight;
    /** The width of the preview that the crop corners refer to. */
    public int previewWidth;
    /** An entry that is a folder. */
    public boolean isFolder;
    /** A native-ad row. */
    public boolean isAd;
    /** A blank filler row of the grid. */
    public boolean isFiller;
    /** A page that failed or stands as a placeholder. */
    public boolean isPlaceholder;
}
