package app.model;

import app.image.BlurSize;

/**
 * A plain holder of image settings; blurSize starts at BLURSIZE_BASE and mode at 2 unless callers
 * change them.
 */
public class ImageOptions {
    public String label;
    public boolean active;
    public d.f.b.b.a.b0.b_2 ad;
    public boolean ready;
    public float[] hsvWeight;
    public int count;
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
    public String source;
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
}
