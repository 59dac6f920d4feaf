/*
 * Maps corner points given for an image of width scale onto the actual bitmap, cuts the document
 * out with a perspective crop, rotates it if asked, and sends it to the listener with id 1.
 */
package scan.process;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.pdf2.FilterProcessor;

public class PerspectiveCropTask implements Runnable {
    public final ScanProcessor processor;
    public final int[] points;
    public final Bitmap bitmap;
    public final int scale;
    public final int rotation;

    public final FilterProcessor.FilterListener mFilterListener;


    public PerspectiveCropTask(ScanProcessor processor, int[] points, Bitmap bitmap, int scale, int rotation, FilterProcessor.FilterListener mFilterListener) {
        this.processor=processor;
        this.points=points;
        this.bitmap=bitmap;
        this.scale=scale;
        this.rotation=rotation;
        this.mFilterListener=mFilterListener;

    }

    @Override
    public void run() {
        Bitmap b = null;

        // With null points nothing is cropped and the listener is not called.
        if(points !=null){
            int[] corners=new int[8];

            // A 3000-pixel-wide bitmap with scale 1000 gives a factor of 3, so a corner x of 120
            // becomes 360; y values use the same width-based factor.
            float scale=(float) bitmap.getWidth()/ this.scale;

            for (int i = 0; i < 8; i++) {
                corners[i] = (int)(points[i] * scale);
            }
            b= BitmapTransformer.perspectiveCrop(processor.context, bitmap, corners);
            if(rotation !=0){

                Matrix matrix = new Matrix();

                matrix.postRotate(rotation);

                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

            }



            FilterProcessor.FilterListener listener= mFilterListener;
            if (listener != null) {
                listener.onProgress(b,1);

            }
        }


    }
}
