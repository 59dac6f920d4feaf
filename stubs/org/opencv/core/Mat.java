// Stand-in for OpenCV's Mat (org.opencv:opencv, whose Java classes need the native libopencv_java3
// that can't be loaded here). It keeps an 8-bit RGBA image (CvType.CV_8UC4) in Java memory; nativeObj
// is the handle under which the other stand-ins (Utils, com.notebloc.app.PSOpenCV) reach the same
// pixels, as OpenCV's natives reach a Mat by its address (new Mat(long) wraps it again).
package org.opencv.core;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Mat {
    private static final Map<Long, WeakReference<Storage>> HANDLES = new HashMap<>();
    private static long lastHandle;

    /** Pixels of one matrix, shared by every Mat that wraps its handle. */
    private static final class Storage {
        int rows;
        int cols;
        byte[] data = new byte[0];
    }

    public final long nativeObj;
    private final Storage storage;

    /** An empty matrix (0 x 0). */
    public Mat() {
        storage = new Storage();
        synchronized (HANDLES) {
            for (Iterator<WeakReference<Storage>> it = HANDLES.values().iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            nativeObj = ++lastHandle;
            HANDLES.put(nativeObj, new WeakReference<>(storage));
        }
    }

    /** Wraps the matrix whose handle is addr. */
    public Mat(long addr) {
        Storage found = null;
        synchronized (HANDLES) {
            WeakReference<Storage> ref = HANDLES.get(addr);
            if (ref != null) {
                found = ref.get();
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No matrix at handle " + addr);
        }
        nativeObj = addr;
        storage = found;
    }

    public int rows() {
        return storage.rows;
    }

    public int cols() {
        return storage.cols;
    }

    public int channels() {
        // Always 4 in this stub, even for an empty matrix, while OpenCV's empty Mat reports one
        // channel.
        return 4;
    }

    public int type() {
        return CvType.CV_8UC4;
    }

    /** Gives the matrix rows x cols elements of type (only CV_8UC4 here); old contents are dropped
     * unless the size stays the same. */
    public void create(int rows, int cols, int type) {
        // Any other type throws in this stub, while OpenCV's create accepts every element type.
        if (type != CvType.CV_8UC4) {
            throw new UnsupportedOperationException("Only CV_8UC4 matrices are held by this stand-in");
        }
        if (rows != storage.rows || cols != storage.cols) {
            storage.rows = rows;
            storage.cols = cols;
            storage.data = new byte[rows * cols * 4];
        }
    }

    /** Frees the pixels and leaves the matrix empty (0 x 0), for every Mat that wraps its handle. */
    public void release() {
        storage.rows = 0;
        storage.cols = 0;
        storage.data = new byte[0];
    }

    /** Copies bytes from element (row, col) on into data; returns the number copied. */
    public int get(int row, int col, byte[] data) {
        int offset = (row * storage.cols + col) * 4;
        int n = Math.min(data.length, storage.data.length - offset);
        System.arraycopy(storage.data, offset, data, 0, n);
        return n;
    }

    /** Copies data into the matrix from element (row, col) on; returns the number copied. */
    public int put(int row, int col, byte[] data) {
        int offset = (row * storage.cols + col) * 4;
        int n = Math.min(data.length, storage.data.length - offset);
        System.arraycopy(data, 0, storage.data, offset, n);
        return n;
    }
}
