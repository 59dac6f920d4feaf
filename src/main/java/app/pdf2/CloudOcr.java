/*
 * Sends one image for text recognition and reports the outcome through OcrCallback, using either
 * ML Kit's cloud text recognizer or a ScanProcessor upload to a server. recognizeText first
 * decodes and downscales the image, and returns early with onFailure if decoding fails. It then
 * JPEG-encodes the image into a form map along with fields recovered from the app's signing
 * signature. The "usergoogleocr" preference selects the branch. The ML Kit branch reports through
 * listener objects built from the CloudOcrClient, and the server branch hands the client's
 * callback to ScanProcessor.
 */
package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

import app.model.StreamPart;
import scan.process.CloudOcrClient;
import scan.process.OcrSuccessListener;
import scan.process.OcrFailureListener;
import scan.process.ScanProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class CloudOcr {
    public CloudOcrClient client;

    /**
     * The client carries the context, callback and settings that recognizeText reads later.
     */
    public CloudOcr(Context context, CloudOcr.OcrCallback callback) {
        this.client = new CloudOcrClient(context, callback);

    }

    public void recognizeText(Context context, String path) {
        // The three values below are decrypted at runtime with the package's SHA1 signing
        // signature as the key, so they depend on how the app is signed.
        String sha1 = app.util.ImageUtils.getSignature(context, context.getPackageName(), "SHA1");
        String packageName = app.util.ImageUtils.decrypt("zjqhtFuH5tBme1DiEi2earSBp5AQ6DTA6V9K7Hsz8jk=", sha1);
        String apikey = app.util.ImageUtils.decrypt("+hYflkkWtHLooU8tbwcFK9xysYCaLnRyQfMOkx5RTAd=", sha1);
        String url = app.util.ImageUtils.decrypt("2GQa/VQNSyECI7p+Bv+4ycvBVGTQds/WPy2JFyr0hPsA2t4BZ13r7OYhcWJ1K2Kp", sha1);

        // LinkedHashMap keeps insertion order, so the form fields go out as version, packageName,
        // apikey and then the file parts.
        Map<String, Object> inputMap = new LinkedHashMap();
        inputMap.put("version", "83");
        inputMap.put("packageName", packageName);
        inputMap.put("apikey", apikey);
        LinkedHashMap<String, InputStream> rMap = new LinkedHashMap();
        ByteArrayOutputStream bos = null;

        Bitmap bm = null;
        // A null path, or any exception while decoding, leaves bm null, which is reported to the
        // callback's onFailure below.
        if (path != null) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(path));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                bm = BitmapFactory.decodeStream(bis, null, options);
                bis.close();

                int scale = 1;
                // Downsampling happens only when both sides are large, using the smaller rounded
                // ratio. For example, 3000 x 4000 gives ratios 3 and 2.22, which rounds to 2, so
                // the image decodes at 1500 x 2000; a 1200 x 1500 image is left at full size.
                if (options.outWidth > 1000
                        && options.outHeight > 1800) {
                    scale = Math.min(Math.round((float) options.outWidth / (float) 1000), Math.round((float) options.outHeight / (float) 1800));
                }
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                bis = new BufferedInputStream(new FileInputStream(path));
                bm = BitmapFactory.decodeStream(bis, null, options);
                bis.close();

            } catch (Exception localException) {
                bm = null;
            }
        }

        if (bm == null) {
            client.callback.onFailure();
            return;
        }

        // The downscaled bitmap is re-encoded as JPEG at quality 80, and those bytes are what the
        // server branch uploads.
        int quality = 80;
        bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        rMap.put("fileisbitmap", new ByteArrayInputStream(bos.toByteArray()));

        int i = 0;
        // Each stream becomes a StreamPart named "filename[i]" that keeps its map key; with the
        // one entry above, this gives the single part filename[0].
        for (Map.Entry<String, InputStream> entry : rMap.entrySet()) {
            String name = "filename[" + i + "]";

            inputMap.put(name, new StreamPart(entry.getValue(), entry.getKey()));
            i++;
        }
        // Defaults to false, so the server upload is used unless the preference is set.
        boolean usemlkit = client.settings.prefs.getBoolean("usergoogleocr", false);


        if (usemlkit) {
            // This branch decodes the original file again at full resolution in RGB_565 rather
            // than using the downscaled bitmap or the JPEG.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmapOptions.inPurgeable = true;
            bitmapOptions.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

            // Text recognition through ML Kit's cloud text recognizer
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
            Task<FirebaseVisionText> result = FirebaseVision.getInstance().getCloudTextRecognizer().processImage(image);

            OcrSuccessListener successListener = new OcrSuccessListener(client);
            // Success and failure listeners run on the main thread.
            Executor executor = TaskExecutors.MAIN_THREAD;
            result.addOnSuccessListener(executor, successListener);
            result.addOnFailureListener(executor, new OcrFailureListener(client));
        } else {
            // The server branch hands over the original path, the prepared form fields, the
            // callback and the decrypted URL, then starts the named task.
            ScanProcessor processor = new ScanProcessor(client.context);
            processor.imagePath = path;
            processor.formFields = inputMap;
            processor.ocrListener = client.callback;
            processor.serverUrl = url;
            processor.runTask("getcloudocrnew");
        }
    }

    /**
     * onFailure takes no detail; recognizeText also calls it directly when the image cannot be
     * decoded.
     */
    public interface OcrCallback {
        void onResult(String result);

        void onFailure();
    }
}
