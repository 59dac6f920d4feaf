/*
 * Turns an image path into a bitmap sized to fit a requested box, plus eight corner coordinates of
 * the document in it, and reports both to a CropProcessor.CropCallback. detectCropEdges hands the
 * job to a new ScanProcessor's background ProcessTask, while cropImage does it on the calling
 * thread: decode, then an image-loader fallback, then corner detection by DocumentDetector with a
 * native edge detector as backup, then scaling. Which callback field is set depends on the
 * constructor used; the other stays null.
 */
package scan.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.zalmerex.core.DocumentDetector;
import com.zalmerex.core.Quadrangle;
import com.jaldetor.tools.LibEdgeAutoCrop;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import app.pdf2.CropProcessor;
import app.pdf2.ImageEditor;

public class FilterContext {
    public Context context;
    public ScanProcessor processor;

    public CropProcessor.CropCallback resultListener;
    /**
     * Sets only resultListener; bitmapCallback stays null with this constructor.
     */
    public FilterContext(Context context, CropProcessor.CropCallback callback) {
        this.context=context;
        this.resultListener=callback;
    }
    /**
     * Returns at once: the settings are copied onto a fresh ScanProcessor, and its ProcessTask
     * runs on AsyncTask's shared thread pool with the single argument "getcropedge", so results
     * reach resultListener from that task rather than from this method.
     */
    public void detectCropEdges(String imagePath, String cacheDir, int
            rotation, int reqWidth,
                           int reqHeight) {

        ScanProcessor cropperTask = new ScanProcessor(context);

        cropperTask.cacheDir = cacheDir;
        cropperTask.targetWidth= reqWidth;
        cropperTask.targetHeight= reqHeight;
        cropperTask.imagePath= imagePath;
        cropperTask.rotation= rotation;
        cropperTask.cropListener = resultListener;

        cropperTask. new ProcessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"getcropedge"});

    }
    /**
     * Runs on the calling thread. It decodes the image, finds four corners, resizes the bitmap to
     * fit reqWidth x reqHeight, and passes the resized bitmap, scaled corners and scale to
     * resultListener. The processor field is created on first use and then reused.
     */
    public void cropImage(String imagePath, String cacheDir, int
            reqWidth, int reqHeight,
                             int rotation, int position) throws IOException {

        if(processor==null) {
            processor = new ScanProcessor(context);
        }

        CropProcessor.CropCallback mResultListener=resultListener;
        boolean error = false;
        Bitmap src = null;
        ScanProcessor cropperTask=processor;

        try {

            int[] corners = new int[8];

            if (imagePath != null) {
                // Decoding uses the given rotation; a null path skips it and leaves src null.
                src = cropperTask.decodeBitmapSafe(imagePath, rotation);
            }

            // A null path is logged but does not set error, so the later "still" event fires only
            // when a real path failed to decode and the fallback failed too.
            if( imagePath==null){
                Bundle params = new Bundle();
                params.putString("key", "multicroppathnull");
                cropperTask.mFirebaseAnalytics.logEvent("makepdferror", params);
            }else if( src==null){
                error = true;

                Bundle params = new Bundle();
                params.putString("key", imagePath);
                cropperTask.mFirebaseAnalytics.logEvent("filepatherror", params);
            }


            // fall back to the image loader when the direct decode failed
            if(src==null){

                // Glide is asked for a bitmap bounded by reqWidth x reqHeight, and target.get()
                // blocks until it arrives; any exception is swallowed and leaves src null, in
                // which case no corners are computed and the callback is not called.
                try {

                    FutureTarget<Bitmap> target =
                            Glide.with(cropperTask.context)
                                    .asBitmap()
                                    .load(imagePath)
                                    .submit(reqWidth, reqHeight);


                    src = target.get();


                }catch (Exception e){

                }

            }



            if(error && src==null){

                Bundle params = new Bundle();
                params.putString("key", "multicroperror"+ " still");
                cropperTask.mFirebaseAnalytics.logEvent("makepdferror", params);

            }


            if (src != null) {
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();

                boolean detectwithopenCV = false;
                try {

                    // The detector returns corner fractions as x,y pairs, so each x is multiplied
                    // by the width and each y by the height; for a 1000x800 bitmap a point at
                    // 0.25,0.5 becomes 250,400.
                    Quadrangle result =
                            DocumentDetector
                                    .create(cropperTask.context,  DocumentDetector.Mode.FAST)
                                    .detectDocument(src);

                    if (!result.isEmpty()) {
                        float[] p = result.getPoints();
                        corners[0] = (int) (p[0] * src.getWidth());
                        corners[1] = (int) (p[1] * src.getHeight());
                        corners[2] = (int) (p[2] * src.getWidth());
                        corners[3] = (int) (p[3] * src.getHeight());
                        corners[4] = (int) (p[4] * src.getWidth());
                        corners[5] = (int) (p[5] * src.getHeight());
                        corners[6] = (int) (p[6] * src.getWidth());
                        corners[7] = (int) (p[7] * src.getHeight());
                    } else {
                        // An empty result falls back to the whole frame, listed top-left,
                        // top-right, bottom-right, bottom-left.
                        corners[0] = 0;
                        corners[1] = 0;
                        corners[2] = srcWidth;
                        corners[3] = 0;
                        corners[4] = srcWidth;
                        corners[5] = srcHeight;
                        corners[6] = 0;
                        corners[7] = srcHeight;
                    }
                } catch (Exception e) {
                    // Only an exception from the detector switches to native edge detection; an
                    // empty result does not.
                    detectwithopenCV = true;
                }


                // the document detector failed, use the native edge detection instead
                if (detectwithopenCV) {

                    // The millisecond timestamp and the worker thread's id give each call its own
                    // temp file name in cacheDir, also when pages are cropped side by side.
                    java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
                    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    String timetext = df.format(ts) + Thread.currentThread().getId();

                    // Opening the stream throws an IOException if the file can't be created in
                    // cacheDir, which ends the method through the outer catch without calling
                    // back.
                    File fileCache = new File(cacheDir + "/" + timetext + ".temp");
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileCache));

                    Bitmap processedImage;

                    // The native detector reads from a file, so a grayscale, shrunk, binarized and
                    // denoised version is written there as a quality-75 JPEG.
                    processedImage = app.util.ImageUtils.toGrayscale(src);

                    processedImage = app.util.ImageUtils.shrink(cropperTask.context, 4, processedImage);
                    processedImage = app.util.ImageUtils.binarize(cropperTask.context, 4, processedImage);

                    processedImage = app.util.ImageUtils.denoise(cropperTask.context, processedImage);

                    processedImage.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                    bos.flush();
                    bos.close();

                    String path= fileCache.getPath();
                    Log.e(">>>>>>>>","+++ path: " + path );


                    int[] edges = null;
                    edges = LibEdgeAutoCrop.ImgAutoCrop(path);

                    // The temp file is removed once the native call has read it.
                    if( fileCache.exists())
                        fileCache.delete();





                    // For a src 1000 pixels wide, gridScale below is 4, so a native corner x of 50
                    // becomes 200.
                    Log.v("mtest","tests" + src.getWidth() + "  " + src.getHeight());

                    // the native detector's corners are relative to a width of 250
                    float gridScale = src.getWidth()/(float)250;

                    // A null result or eight zeros means no edges were found, so the whole frame
                    // is used as in the detector path.
                    if (edges == null || (edges[0] == 0 && edges[1] == 0 && edges[2] == 0 && edges[3] == 0 && edges[4] == 0 && edges[5] == 0
                            && edges[6] == 0 && edges[7] == 0)) {
                        corners[0] = 0;
                        corners[1] = 0;
                        corners[2] = srcWidth;
                        corners[3] = 0;
                        corners[4] = srcWidth;
                        corners[5] = srcHeight;
                        corners[6] = 0;
                        corners[7] = srcHeight;
                    } else {
                        for (int i = 0; i < 8; i++) {
                            corners[i] = (int)(edges[i] * gridScale);
                        }

                    }

                    // Only native corners are passed to normalizeCorners, along with the source
                    // width and height.
                    cropperTask.normalizeCorners(corners, src.getWidth(), src.getHeight());
                }



                // scale first fits the height, then shrinks to fit the width if that overflows, so
                // the result fits reqWidth x reqHeight and keeps the aspect ratio.
                float scale = 1;

                // Clamping to at least 1 keeps createBitmap from receiving a zero width or height.
                int sw = Math.max(1, srcWidth);
                int sh = Math.max(1, srcHeight);
                // Downscale case: a 2000x3000 source in a 1000x1000 box gives scale 1000/3000 =
                // 0.333; 2000 x 0.333 = 667 fits, so the bitmap becomes about 667x1000.
                if ((src.getHeight() > reqHeight) || (src.getWidth() > reqWidth)) {



                    scale = reqHeight / (float) src.getHeight();
                    if (src.getWidth() * scale > reqWidth) {
                        scale = reqWidth / (float) src.getWidth();
                    }

                    Matrix m = new Matrix();
                    m.postScale(scale, scale);
                    try {
                        src = Bitmap.createBitmap(src, 0, 0, sw, sh, m, true);
                    } catch (Exception e) {
                        // If the scaled bitmap can't be created, src becomes null but the callback
                        // still runs with the scaled corners.
                        e.printStackTrace();
                        src=null;

                    }




                } else {

                    // Smaller images are enlarged the same way: 500x400 in a 1000x1000 box gives
                    // 1000/400 = 2.5, but 500 x 2.5 = 1250 is too wide, so scale becomes 2.0 and
                    // the bitmap 1000x800.
                    scale = reqHeight / (float) src.getHeight();
                    if (src.getWidth() * scale > reqWidth) {
                        scale = reqWidth / (float) src.getWidth();
                    }

                    try {
                        Matrix m = new Matrix();

                        m.postScale(scale, scale);
                        src = Bitmap.createBitmap(src, 0, 0, sw, sh, m, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        src=null;

                    }


                }

                for (int i = 0; i < 8; i++) {
                    // Corners end up in the scaled bitmap's coordinates; the compound assignment
                    // truncates each product back to int, so 100 x 0.333 gives 33.
                    corners[i] *= scale;
                }

                if (mResultListener != null) {
                    // The first argument is always null, and position is passed through unchanged.
                    mResultListener.onCropFinished(null, src ,corners, scale, position);

                }
            }
        } catch (IOException e) {
        }



    }
    /**
     * Sets only bitmapCallback; resultListener stays null, so cropImage on an instance built this
     * way computes its result but reports it nowhere.
     */
    public FilterContext(Context context, ImageEditor.ActivityCallback callback) {
        this.context=context;
        this.bitmapCallback=callback;
    }
    public ImageEditor.ActivityCallback  bitmapCallback;

}
