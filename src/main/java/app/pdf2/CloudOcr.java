package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Pair;

import com.google.firebase.ml.common.FirebaseMLException;

import d.f.b.b.k.j.ab;
import d.f.b.b.k.j.ba;
import d.f.b.b.k.j.bb;
import d.f.b.b.k.j.ca;
import d.f.b.b.k.j.l6;
import d.f.b.b.k.j.r8;
import d.f.b.b.k.j.ra;
import d.f.b.b.k.j.xa;
import d.f.b.b.k.j.ya;
import d.f.b.b.k.j.za;
import d.f.b.b.p.e0;
import d.f.e.h_2;
import app.model.StreamPart;
import scan.process.CloudOcrClient;
import scan.process.OcrFailureListener;
import scan.process.OcrSuccessListener;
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

/**
 * Wraps a CloudOcrClient and runs one OCR request per call, either on ML Kit or through a
 * ScanProcessor HTTP request, depending on a stored preference.
 */
public class CloudOcr {
    public CloudOcrClient client;

    public CloudOcr(Context context, CloudOcr.OcrCallback callback) {
        this.client = new CloudOcrClient(context, callback);

    }

    /**
     * Reads the image at path and sends it for text recognition. Results go to the client's
     * listeners or callback, not to the caller.
     */
    public void recognizeText(Context context, String path) {
        // The three values below are decoded with the app's SHA1 signature as input, so they
        // depend on the signing certificate.
        String sha1 = app.util.ImageUtils.getSignature(context, context.getPackageName(), "SHA1");
        String packageName = app.util.ImageUtils.decrypt("zjqhtFuH5tBme1DiEi2earSBp5AQ6DTA6V9K7Hsz8jk=", sha1);
        String apikey = app.util.ImageUtils.decrypt("+hXwasyOoGHjbT7xntrBJ6wlfEUrGkEcCaLLxg3MQPb=", sha1);
        String url = app.util.ImageUtils.decrypt("2GQa/VQNSyECI7p+Bv+4ycvBVGTQds/WPy2JFyr0hPsA2t4BZ13r7OYhcWJ1K2Kp", sha1);

        // LinkedHashMap keeps insertion order, so the request parameters are sent in the order
        // they are put here.
        Map<String, Object> inputMap = new LinkedHashMap();
        inputMap.put("version", "83");
        inputMap.put("packageName", packageName);
        inputMap.put("apikey", apikey);
        LinkedHashMap<String, InputStream> rMap = new LinkedHashMap();
        ByteArrayOutputStream bos = null;

        Bitmap bm = null;
        // A null path, or any exception while decoding, leaves bm null and the compress call below
        // throws a NullPointerException.
        if (path != null) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(path));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the bounds; no pixel memory is allocated and the
                // stream has to be reopened for the real decode.
                options.inJustDecodeBounds = true;
                bm = BitmapFactory.decodeStream(bis, null, options);
                bis.close();

                int scale = 1;
                // The image is downsampled only when both sides exceed the limits. For example,
                // 3000x4000 gives min(round(3.0), round(2.22)) = min(3, 2) = 2, and BitmapFactory
                // treats that sample size as a power of two.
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

        int quality = 80;
        bos = new ByteArrayOutputStream();
        // JPEG quality 80 sets the upload size. The re-encoded bytes are sent, not the original
        // file.
        bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        rMap.put("fileisbitmap", new ByteArrayInputStream(bos.toByteArray()));

        // Each stream becomes a part named "filename[i]", with the map key as the part name. There
        // is only one entry, so this always produces "filename[0]".
        int i = 0;
        for (Map.Entry<String, InputStream> entry : rMap.entrySet()) {
            String name = "filename[" + i + "]";

            inputMap.put(name, new StreamPart((InputStream) entry.getValue(), (String) entry.getKey()));
            i++;
        }
        // The preference key reads "usergoogleocr". The default of false selects the HTTP path.
        boolean usemlkit = client.settings.preferences.getBoolean("usergoogleocr", false);


        if (usemlkit) {
            // The image is decoded a second time, at full size and without the downsampling above,
            // because ML Kit gets the original file, not the compressed JPEG.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmapOptions.inPurgeable = true;
            bitmapOptions.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

            // Text recognition through ML Kit: the on-device model when present, otherwise the cloud model
            d.f.e.w.b.e.a_2 image = new d.f.e.w.b.e.a_2(bitmap);
            d.f.e.w.b.f.a_2 defaultOptions = d.f.e.w.b.a_2.b;
            h_2 app = h_2.b();
            d.f.b.b.d.a_2.o(app, "MlKitContext can not be null");
            app.a();
            ba mlKitContext = app.d_4.a(d.f.e.w.b.a_2.class).a;
            d.f.e.w.b.f.a_2 cloudOptions = d.f.e.w.b.a_2.b;
            Map<bb, d.f.e.w.b.f.c_2> recognizers = d.f.e.w.b.f.c_2.n;
            d.f.e.w.b.f.c_2 recognizer;
            // Recognizers are cached per cloud key under the class lock, so concurrent calls share
            // one instance instead of creating duplicates.
            synchronized (d.f.e.w.b.f.c_2.class) {
                d.f.b.b.d.a_2.o(mlKitContext, "MlKitContext must not be null");
                d.f.b.b.d.a_2.o(mlKitContext.a(), "Persistence key must not be null");
                d.f.b.b.d.a_2.o(cloudOptions, "Options must not be null");
                ab cloudKey = ab.a(mlKitContext, cloudOptions);
                Map<ab, d.f.e.w.b.f.c_2> cloudRecognizers = d.f.e.w.b.f.c_2.o;
                recognizer = cloudRecognizers.get(cloudKey);
                if (recognizer == null) {
                    recognizer = new d.f.e.w.b.f.c_2(null, cloudKey, 2);
                    cloudRecognizers.put(cloudKey, recognizer);
                }
            }
            d.f.b.b.d.a_2.e(recognizer.b != null || recognizer.m != null,
                    "Either on-device or cloud text recognizer should be enabled.");
            xa onDeviceRecognizer = recognizer.b;
            d.f.b.b.p.g_2 result;
            if (onDeviceRecognizer != null) {
                d.f.b.b.d.a_2.o(image, "FirebaseVisionImage can not be null");
                d.f.b.b.q.a_2 frame;
                synchronized (image) {
                    d.f.b.b.d.a_2.e(true, "Can't restrict to bitmap-only and NV21 byte buffer-only");
                    // The converted frame is cached on the image, so this conversion runs once per
                    // image object.
                    if (image.d_4 == null) {
                        d.f.b.b.q.a_2 newFrame = new d.f.b.b.q.a_2(null);
                        if (image.b != null) {
                            // Format 17 is NV21 and 842094169 is YV12. YV12 is rewritten to NV21
                            // before the frame is built.
                            if (image.c.d != 17) {
                                if (image.c.d != 842094169) {
                                    throw new IllegalStateException("Must be one of: IMAGE_FORMAT_NV21, IMAGE_FORMAT_YV12");
                                }
                                // Convert the YV12 buffer to NV21
                                ByteBuffer yv12Buffer = image.b;
                                ((Buffer) yv12Buffer).rewind();
                                int limit = yv12Buffer.limit();
                                byte[] yv12Bytes = new byte[limit];
                                yv12Buffer.get(yv12Bytes, 0, limit);
                                image.b = ByteBuffer.wrap(ya.c(yv12Bytes));
                                d.f.b.b.d.a_2.d(true);
                                int bufferWidth = image.c.a;
                                d.f.b.b.d.a_2.e(bufferWidth > 0, "Image buffer width should be positive.");
                                int bufferHeight = image.c.b;
                                d.f.b.b.d.a_2.e(bufferHeight > 0, "Image buffer height should be positive.");
                                int bufferRotation = image.c.c;
                                d.f.b.b.d.a_2.d(bufferRotation == 0 || bufferRotation == 1 || bufferRotation == 2 || bufferRotation == 3);
                                image.c = new d.f.e.w.b.e.b_2(bufferWidth, bufferHeight, bufferRotation, 17, null);
                            }
                            ByteBuffer data = image.b;
                            int dataWidth = image.c.a;
                            int dataHeight = image.c.b;
                            int imageFormat = image.c.d;
                            int frameFormat;
                            if (imageFormat != 17) {
                                if (imageFormat != 842094169) {
                                    frameFormat = 0;
                                } else {
                                    frameFormat = 842094169;
                                }
                            } else {
                                frameFormat = 17;
                            }
                            if (data == null) {
                                throw new IllegalArgumentException("Null image data supplied.");
                            }
                            // The buffer must hold at least one byte per pixel for the luminance
                            // plane.
                            if (data.capacity() < dataWidth * dataHeight) {
                                throw new IllegalArgumentException("Invalid image data size.");
                            }
                            if (frameFormat != 16 && frameFormat != 17 && frameFormat != 842094169) {
                                throw new IllegalArgumentException("Unsupported image format: " + frameFormat);
                            }
                            newFrame.b = data;
                            d.f.b.b.q.a_2.a_3 newMetadata = newFrame.a;
                            newMetadata.a = dataWidth;
                            newMetadata.b = dataHeight;
                            newMetadata.e = frameFormat;
                            int rotation = image.c.c;
                            int frameRotation;
                            if (rotation != 0) {
                                if (rotation != 1) {
                                    if (rotation != 2) {
                                        if (rotation != 3) {
                                            throw new IllegalArgumentException("Invalid rotation: " + rotation);
                                        }
                                        frameRotation = 3;
                                    } else {
                                        frameRotation = 2;
                                    }
                                } else {
                                    frameRotation = 1;
                                }
                            } else {
                                frameRotation = 0;
                            }
                            newFrame.a.d = frameRotation;
                        } else {
                            Bitmap frameBitmap = image.c();
                            int width = frameBitmap.getWidth();
                            int height = frameBitmap.getHeight();
                            newFrame.c = frameBitmap;
                            d.f.b.b.q.a_2.a_3 newMetadata = newFrame.a;
                            newMetadata.a = width;
                            newMetadata.b = height;
                        }
                        long timestamp = image.f;
                        newFrame.a.c = timestamp;
                        if (newFrame.b == null && newFrame.c == null) {
                            throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
                        }
                        image.d_4 = newFrame;
                    }
                    frame = image.d_4;
                }
                d.f.b.b.q.a_2.a_3 frameMetadata = frame.a;
                // Images smaller than 32 pixels on either side are rejected with a failed task
                // instead of being sent to the model.
                result = frameMetadata.a >= 32 && frameMetadata.b >= 32 ? onDeviceRecognizer.m.b(onDeviceRecognizer.b, new za(image, frame))
                        : d.f.b.b.d.a_2.K(new FirebaseMLException("Image width and height should be at least 32!", 3));
            } else {
                ab cloudModel = recognizer.m;
                r8 detectType = cloudModel.q.b == 2 ? r8.CLOUD_DOCUMENT_TEXT_DETECT : r8.CLOUD_TEXT_DETECT;
                ca.a(cloudModel.p, 1).b(l6.r(), detectType);
                d.f.b.b.d.a_2.o(image, "Input image can not be null");
                int width;
                int height;
                if (image.c != null) {
                    // Rotations 1 and 3 are quarter turns, so width and height are swapped before
                    // the size limit is computed.
                    boolean rotated = image.c.c == 1 || image.c.c == 3;
                    d.f.e.w.b.e.b_2 metadata = image.c;
                    width = rotated ? metadata.b : metadata.a;
                    height = rotated ? image.c.a : image.c.b;
                } else {
                    width = image.c().getWidth();
                    height = image.c().getHeight();
                }
                // The image is fitted into 1024x768. For example, 2048x1536 gives min(0.5, 0.5) =
                // 0.5, while smaller images are sent unscaled at scale 1.
                float scale = Math.min((float) 1024 / width, (float) 768 / height);
                byte[] imageBytes;
                if (scale < 1.0F) {
                    Bitmap source = image.c();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    imageBytes = ya.a(Bitmap.createBitmap(source, 0, 0, image.a.getWidth(), image.a.getHeight(), matrix, true));
                } else {
                    imageBytes = image.b(true);
                    scale = 1.0F;
                }
                Pair<byte[], Float> pair = Pair.create(imageBytes, scale);
                if (pair.first == null) {
                    result = d.f.b.b.d.a_2.K(new FirebaseMLException("Can not convert the image format", 3));
                } else {
                    List features = Collections.singletonList(cloudModel.m);
                    result = cloudModel.n.b(cloudModel.b, new ra(pair.first, pair.second, features, cloudModel.o));
                }
            }

            // Both listeners run on the same executor, and each reports back through the client.
            OcrSuccessListener successListener = new OcrSuccessListener(client);
            e0 task = (e0) result;
            Executor executor = d.f.b.b.p.i.a;
            task.d(executor, successListener);
            task.c(executor, new OcrFailureListener(client));
        } else {
            // Without ML Kit, the path, parameters and decoded URL go to the "getcloudocrnew"
            // request, which reports results through the client callback.
            ScanProcessor s = new ScanProcessor(client.context);
            s.imagePath = path;
            s.params = inputMap;
            s.callback = client.callback;
            s.url = url;
            s.request("getcloudocrnew");
        }
    }

    public interface OcrCallback {
        void onResult(String result);

        void onFailure();
    }
}
