package scan.process;

import android.content.Context;
import android.graphics.Bitmap;

import com.notebloc.app.PSOpenCV;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * OpenCV-based image operations. The native libraries (opencv_java3, imageproc) can't be loaded
 * here; their Java stand-ins (stubs/: Mat, Utils, PSOpenCV) do the work.
 */
public class BitmapTransformer {

	/**
	 * The returned ARGB_8888 bitmap is sized from the output Mat, not from the input bitmap.
	 */
	public static Bitmap enhance(Context context, Bitmap bitmap, int mode, int option) {

        // convert bitmap to Mat
        Mat rgba = new Mat();
        Mat output = new Mat();
        toMat(bitmap, rgba);
        // perform transform
        PSOpenCV.enhanceDocument(context, rgba.nativeObj, output.nativeObj, mode, option);
        // convert Mat back to bitmap
        Bitmap processedBitmap = Bitmap.createBitmap(output.cols(), output.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output,processedBitmap);
        rgba.release();
        output.release();

        return processedBitmap;
    }

	/**
	 * OpenCV's bitmapToMat accepts only ARGB_8888 and RGB_565, so other configs are first copied
	 * to ARGB_8888.
	 */
	public static void toMat(Bitmap bitmap, Mat mat){
        Bitmap.Config config  = bitmap.getConfig();
        if(config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565){
            Bitmap convertedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(convertedBitmap, mat);
        }else{
            Utils.bitmapToMat(bitmap, mat);
        }
    }


    /**
     * points holds four x,y pairs in bitmap pixels.
     */
    public static Bitmap perspectiveCrop(Context context, Bitmap bitmap, int points[]) {

        Mat rgba = new Mat();
        Mat output = new Mat();

        toMat(bitmap, rgba);

        // the two bottom corners are passed with the left one first
        if(points[4]<points[6]){



            PSOpenCV.perspectiveTransformRect(context, rgba.nativeObj, output.nativeObj,
                    points[0], points[1], points[2], points[3], points[4],
                    points[5], points[6], points[7],  100000);

        }else {



            // Equal bottom x values also take this swapped order.
            PSOpenCV.perspectiveTransformRect(context, rgba.nativeObj, output.nativeObj,
                    points[0], points[1], points[2], points[3], points[6],
                    points[7], points[4], points[5], 100000);

        }


        Bitmap processedBitmap = Bitmap.createBitmap(output.cols(), output.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output,processedBitmap);
        rgba.release();
        output.release();

        return processedBitmap;
    }

}
