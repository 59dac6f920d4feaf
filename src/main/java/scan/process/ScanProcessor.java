/*
 * Turns a scanned page image into saved, cropped and filtered output, and runs cloud text
 * recognition on it. Callers fill the public fields (source bitmap, target size, crop corners,
 * filter settings, paths, listeners) and then start a ProcessTask through runTask or restartTask
 * with an action string. doInBackground does the work for that action on a worker thread, using
 * processImage, saveProcessedImage and decodeBitmapSafe. onPostExecute then hands the result to
 * the matching listener on the main thread. All tasks read the same fields, so a field changed
 * while a task runs is seen by that task.
 */
package scan.process;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.zalmerex.core.DocumentDetector;
import com.zalmerex.core.Quadrangle;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.ui.activity.MultiImagesActivity;
import com.jaldetor.tools.LibEdgeAutoCrop;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;
import app.util.ImageUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import app.filemenu.FileUtil;
import app.model.StreamPart;
import app.net.OcrClient;
import app.pdf2.CropProcessor.CropCallback;
import app.pdf2.ImageEditor.ActivityCallback;
import app.pdf2.FilterProcessor.FilterListener;
import app.pdf2.CloudOcr.OcrCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 合并裁剪、滤镜和 OCR 处理入口
 */
public class ScanProcessor {

    /**
     * Used for the renderers in ImageUtils and BitmapTransformer, for the content resolver, for
     * the activity service and for Glide.
     */
    public Context context;
    public FirebaseAnalytics mFirebaseAnalytics;

    // 源图像
    public Bitmap sourceBitmap;

    // 裁剪参数
    public int targetWidth;
    /**
     * Together with targetWidth, this bounds the preview size: getfilterimage enlarges to it, and
     * getcropedge and processImage fit the image into it, height first.
     */
    public int targetHeight;
    public boolean useManualCrop;
    public int[] cropCorners;

    // 滤镜参数
    public int filterType;
    /**
     * Passed to the HDR and black filters for filter types 2 and 4.
     */
    public BlurSize filterParams;
    /**
     * Passed as the mode argument of BitmapTransformer.enhance for filter types 3, 5 and the
     * default case.
     */
    public int filterMode = 1;

    // 处理参数
    public String imagePath;
    /**
     * Full path of the file to replace; saveProcessedImage requires its file name to have at least
     * 21 characters.
     */
    public String outputName;
    public int outputQuality;
    public int pageIndex;

    // 文件路径
    public String tempName;
    /**
     * Directory for the short-lived JPEG that the fallback edge detector in getcropedge reads.
     */
    public String cacheDir;
    public String outputDir;

    // 任务控制
    public ProcessTask currentTask;

    // 监听器
    public OcrCallback ocrListener;
    /**
     * Gets the bitmap from getfilterimage; onPostExecute calls it only when it is non-null.
     */
    public FilterListener filterListener;
    public CropCallback cropListener;
    public ActivityCallback activityCallback;

    public int sampleSize;
    /**
     * getcropedge uses this as the default rotation passed to decodeBitmapSafe, and processImage
     * rotates the cropped image by this many degrees.
     */
    public int rotation;

    public boolean busy;

    /**
     * Endpoint for getcloudocrnew; a null or malformed value ends in a failed result.
     */
    public String serverUrl;
    /**
     * For getcloudocr this map is the same object that receives the file part, so a non-null map
     * keeps the filename[0] entry after the call.
     */
    public Map<String, Object> formFields;
    public int pendingCount;

    public float[] cropPoints;

    /**
     * Takes the context that every later step uses and gets the Firebase Analytics instance for
     * it.
     */
    public ScanProcessor(Context context) {
        this.context = context;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Carries a task's output from doInBackground to onPostExecute; which fields are filled
     * depends on the action.
     */
    public class TaskResult {
        public Bitmap bitmap;
        public Bitmap sourceBitmap;
        /**
         * Factor that took original-image coordinates to the preview in getcropedge, for example
         * 0.3 for a 4000 px tall image fitted to 1200.
         */
        public float scale;
        /**
         * Eight values x0,y0 through x3,y3 in preview coordinates, already multiplied by scale.
         */
        public int[] cropPoints;
        /**
         * Stays false unless a branch sets it; getcropedge leaves it false when writing the
         * temporary file throws an IOException.
         */
        public boolean failed;
        /**
         * Copied from the requested action so that onPostExecute can pick the listener; it is null
         * if the action matches no case, and onPostExecute would then throw.
         */
        public String action;
        public String text;
    }

    /**
     * AsyncTask whose single String parameter picks the job; the work runs off the main thread,
     * and results reach listeners on the main thread in onPostExecute.
     */
    public class ProcessTask extends AsyncTask {
        /**
         * Runs on the worker thread. runTask and restartTask pass a String[] to the varargs
         * execute, so the array itself arrives as params and the cast holds.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String action = ((String[]) params)[0];
            TaskResult result = new TaskResult();

            switch (action) {
                case "getfilterimageandcrop":
                    result.action = action;
                    // Runs the full crop, rotate, filter and save pipeline with both detection
                    // switches false. The page is then saved uncropped unless cropCorners is set
                    // and useManualCrop is false, and processImage reports to activityCallback
                    // itself.
                    processImage(imagePath, outputName, targetWidth,
                            cropCorners, useManualCrop, filterType, filterParams,
                            filterMode, outputQuality, rotation, pageIndex, false, false, activityCallback);
                    break;

                // Needs sourceBitmap and the filter fields set by setSource before it runs.
                case "getfilterimage":
                    result.action = action;
                    // 按滤镜类型处理
                    Bitmap filteredBitmap;
                    // Type 1 is the original and stays unfiltered, as saveProcessedImage saves it.
                    switch (filterType) {
                        case 1:
                            filteredBitmap = sourceBitmap;
                            break;
                        case 2:
                            filteredBitmap = ImageUtils.applyHdrFilter(context, filterParams, sourceBitmap);
                            break;
                        case 3:
                            filteredBitmap = BitmapTransformer.enhance(context, sourceBitmap,
                                    filterMode, 2);
                            break;
                        case 4:
                            filteredBitmap = ImageUtils.applyBlackFilter(context, filterParams, sourceBitmap);
                            break;
                        case 5:
                            filteredBitmap = BitmapTransformer.enhance(context, sourceBitmap,
                                    filterMode, 1);
                            break;
                        case 6:
                            filteredBitmap = ImageUtils.applySharpenFilter(context, sourceBitmap);
                            break;
                        default:
                            filteredBitmap = BitmapTransformer.enhance(context, sourceBitmap,
                                    filterMode, 2);
                            break;
                    }

                    // 宽高都小于目标尺寸时放大到目标尺寸
                    if (filteredBitmap.getWidth() < targetWidth && filteredBitmap.getHeight() < targetHeight) {
                        // Only when both sides are smaller than the target: 600x800 against
                        // 1000x1200 is scaled, but 1100x800 is left as it is.
                        filteredBitmap = ImageUtils.scaleBitmap(filteredBitmap, targetWidth, targetHeight);
                    }
                    result.bitmap = filteredBitmap;
                    break;

                case "getcropimage":
                    result.action = action;
                    // With no corners the uncropped source bitmap itself is returned, not a copy.
                    if (cropCorners == null) {
                        result.bitmap = sourceBitmap;
                    } else {
                        result.bitmap = BitmapTransformer.perspectiveCrop(context, sourceBitmap, cropCorners);
                    }
                    break;

                case "getcloudocr":
                    result.action = action;
                    try {
                        // Insertion order is kept so that the parts are numbered filename[0],
                        // filename[1] and so on in the order they were added; here there is a
                        // single part.
                        Map<String, InputStream> inputMap = new LinkedHashMap<>();
                        File imageFile = new File(imagePath);

                        // 创建文件输入流
                        InputStream fileStream = new FileInputStream(imageFile);
                        inputMap.put("aa", fileStream);

                        // The request map starts from the shared form fields, or from an empty map
                        // when none are set.
                        Map<String, Object> requestParams = formFields;
                        if (requestParams == null) {
                            requestParams = new LinkedHashMap<>();
                        }

                        //文件列表
                        int i = 0;
                        for (Map.Entry<String, InputStream> entry : inputMap.entrySet()) {
                            requestParams.put("filename[" + i + "]", new StreamPart(entry.getValue(), entry.getKey()));
                            i++;
                        }

                        OcrClient ocrClient = new OcrClient();
                        // Any failure here, such as an I/O error or a response with no text
                        // member, is caught below and marks the result as failed.
                        String ocrtext = ocrClient.recognizeText(requestParams).get("text").getAsString();
                        result.text = ocrtext;

                    } catch (Exception e) {
                        result.failed = true;
                    }
                    break;

                // Posts only the text fields in formFields to serverUrl as multipart form data;
                // this branch sends no image part.
                case "getcloudocrnew":
                    result.action = "getcloudocrnew";
                    OcrClient ocrClient = new OcrClient();
                    String response = null;
                    boolean failed = false;

                    // 30 000 ms, used for both the connect and the read timeout.
                    int TIME_OUT = 1000 * 30;   //超时时间
                    String boundary = "*****";
                    HttpURLConnection conn = null;
                    InputStream input = null;
                    BufferedReader bufferedReader = null;

                    try {
                        URL url = new URL(serverUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(TIME_OUT);
                        conn.setReadTimeout(TIME_OUT);
                        conn.setRequestMethod("POST"); // Post方式
                        conn.setRequestProperty("connection", "Keep-Alive");
                        // writeFormField is given the DataOutputStream, and this boundary must
                        // match the one that method writes.
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                        Map<String, Object> textParams = formFields;
                        // An empty or null formFields sends a request with an empty body.
                        if (textParams != null && textParams.size() > 0) {
                            Set<Map.Entry<String, Object>> entrySet = textParams.entrySet();
                            for (Map.Entry<String, Object> entry : entrySet) {
                                ocrClient.writeFormField(out, entry.getKey(), entry.getValue());
                            }
                        }

                        out.flush();
                        out.close();
                        // 定义BufferedReader输入流来读取URL的响应
                        if (conn.getResponseCode() != 200) {
                            conn.getResponseCode();
                            conn.getResponseCode();
                            // Any status other than 200 is sent to the generic catch and counts as
                            // a failure.
                            throw new RuntimeException(" responseCode is not 200 ... ");
                        }
                        input = conn.getInputStream();

                        bufferedReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                        String line;
                        StringBuffer jsonstr = new StringBuffer();
                        // Lines are joined without their line breaks, which does not matter for
                        // JSON.
                        while ((line = bufferedReader.readLine()) != null) {

                            jsonstr.append(line);
                        }

                        Log.v("mtest", "jsonstr" + jsonstr.toString());
                        response = jsonstr.toString();
                    } catch (MalformedURLException e1) {
                        Log.v("mtest", "jsonstr responce  error" + e1.toString());
                        e1.toString();
                        failed = true;
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.toString();
                        failed = true;
                        Log.v("mtest", "jsonstr responce  error" + e.toString());
                        e.printStackTrace();
                    } finally {

                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                    // A network failure skips parsing, and the result is failed.
                    if (!failed) {
                        try {
                            JSONObject jo = JSON.parseObject(response);
                            // A body that is not JSON, or a missing or non-integer status, throws
                            // here and counts as a failed request.
                            int status = (Integer) jo.get("status");
                            // Only status 1 gives text to the listener; 0, -1 and any other value
                            // all mark the result as failed.
                            if (status == 1) {
                                String text = jo.getString("text");
                                result.text = text;

                            } else if (status == 0) {
                                result.failed = true;

                            } else if (status == -1) {
                                result.failed = true;

                            } else {
                                result.failed = true;

                            }
                        } catch (Exception e) {
                            result.failed = true;
                        }

                    } else {
                        result.failed = true;
                    }

                    break;

                // Finds document corners on the full image, then builds a preview that fits
                // targetWidth by targetHeight and scales the corners to match.
                case "getcropedge":
                    result.action = action;

                    // 边缘检测来裁剪
                    try {
                        float scale;
                        Matrix scaleMatrix;
                        // Corner layout is top-left, top-right, bottom-right, bottom-left, each as
                        // an x,y pair.
                        int[] cornerArray = new int[8];

                        Log.v("mtest", "cropedge2  " + rotation);

                        // 加载图像
                        Bitmap originalBitmap = null;
                        if (imagePath != null) {
                            // imagePath may be a file path or a content Uri string; decodeBitmap
                            // reads the EXIF rotation for real files.
                            originalBitmap = decodeBitmapSafe(imagePath, rotation);
                        }

                        // A decode failure sets failed with no bitmap, so onPostExecute calls
                        // onReset.
                        if (originalBitmap == null) {
                            result.failed = true;
                            break;
                        }

                        Log.v("mtest", "cropedge3");

                        // 通知裁剪监听器原始图像已加载
                        if (cropListener != null) {
                            // Called on the worker thread, not the main thread, because
                            // doInBackground is still running.
                            cropListener.onImageReady(originalBitmap);
                        }

                        int originalWidth = originalBitmap.getWidth();
                        int originalHeight = originalBitmap.getHeight();

                        // 检测出错时改用 LibEdgeAutoCrop
                        boolean applyDefault = true;

                        // Any exception from creating the detector or running it leaves
                        // applyDefault true, and the fallback path below is used.
                        try {
                            // 使用GeniusScan SDK边缘检测
                            DocumentDetector detector = DocumentDetector.create(context, DocumentDetector.Mode.FAST);
                            Quadrangle detectedQuad = detector.detectDocument(originalBitmap);

                            // With no quadrangle found, the whole image is used as the crop.
                            if (detectedQuad.isEmpty()) {
                                //默认为整张图片的大小
                                cornerArray[0] = 0;
                                cornerArray[1] = 0;
                                cornerArray[2] = originalWidth;
                                cornerArray[3] = 0;
                                cornerArray[4] = originalWidth;
                                cornerArray[5] = originalHeight;
                                cornerArray[6] = 0;
                                cornerArray[7] = originalHeight;
                            } else {
                                // The points are read as fractions of width and height: 0.25 on a
                                // 2000 px wide image becomes x = 500.
                                float[] points = detectedQuad.getPoints();
                                // 计算8个坐标点的值
                                cornerArray[0] = (int) (points[0] * originalBitmap.getWidth());
                                cornerArray[1] = (int) (points[1] * originalBitmap.getHeight());
                                cornerArray[2] = (int) (points[2] * originalBitmap.getWidth());
                                cornerArray[3] = (int) (points[3] * originalBitmap.getHeight());
                                cornerArray[4] = (int) (points[4] * originalBitmap.getWidth());
                                cornerArray[5] = (int) (points[5] * originalBitmap.getHeight());
                                cornerArray[6] = (int) (points[6] * originalBitmap.getWidth());
                                cornerArray[7] = (int) (points[7] * originalBitmap.getHeight());
                            }
                            // Reached only when detection ran without throwing, so the fallback is
                            // skipped even when the full-image corners were used.
                            applyDefault = false;

                        } catch (Exception e) {
                            // 检测失败，下面改用自动裁剪库
                        }

                        // 使用libEdgeAutoCrop库进行自动裁剪
                        if (applyDefault) {
                            // A millisecond timestamp gives each temporary file its own name
                            // within cacheDir.
                            Timestamp ts = new Timestamp(System.currentTimeMillis());
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                            String timeText = df.format(ts);

                            // Creating this stream throws an IOException if cacheDir is missing;
                            // that aborts the whole action with no bitmap and no failed flag, so
                            // no listener is called.
                            File cropTempFile = new File(cacheDir + "/" + timeText + ".temp");
                            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(cropTempFile));

                            // The image is made grayscale, shrunk by 4, binarized and denoised,
                            // then written as a JPEG at quality 75 for the native corner finder to
                            // read.
                            Bitmap grayBitmap = ImageUtils.toGrayscale(originalBitmap);
                            Bitmap shrunkBitmap = ImageUtils.shrink(context, 4, grayBitmap);
                            Bitmap binaryBitmap = ImageUtils.binarize(context, 4.0f, shrunkBitmap);

                            ImageUtils.denoise(context, binaryBitmap).compress(Bitmap.CompressFormat.JPEG, 75, outStream);
                            outStream.flush();
                            outStream.close();
                            String stringPathTemp = cropTempFile.getPath();
                            Log.e(">>>>>>>>", "+++ path: " + stringPathTemp);
                            // Returns eight corner values, or null; the temporary file is removed
                            // right after, whether or not corners came back.
                            int[] corners = LibEdgeAutoCrop.ImgAutoCrop(stringPathTemp);

                            // Deleting right after the native call keeps cacheDir from piling up
                            // temporary files.
                            if (cropTempFile.exists()) {
                                cropTempFile.delete();
                            }
                            Log.v("mtest", "tests" + originalBitmap.getWidth() + "  " + originalBitmap.getHeight());
                            // Both x and y are multiplied by this width-based factor: on a 2000 px
                            // wide image it is 8, so a returned value of 30 becomes 240.
                            float scaleXY = originalBitmap.getWidth() / 250.0f;

                            // Null or all-zero corners mean nothing was found, and the full image
                            // is used.
                            if (corners != null
                                    && (corners[0] != 0 || corners[1] != 0 ||
                                    corners[2] != 0 || corners[3] != 0 || corners[4] != 0 || corners[5] != 0 || corners[6] != 0 || corners[7] != 0)) {
                                for (int i = 0; i < 8; i++) {
                                    cornerArray[i] = (int) (corners[i] * scaleXY);
                                }
                            } else {
                                //默认为整张图片的大小
                                cornerArray[0] = 0;
                                cornerArray[1] = 0;
                                cornerArray[2] = originalWidth;
                                cornerArray[3] = 0;
                                cornerArray[4] = originalWidth;
                                cornerArray[5] = originalHeight;
                                cornerArray[6] = 0;
                                cornerArray[7] = originalHeight;
                            }
                        }

                        // 计算缩放比例
                        float targetHeightLimit = targetHeight;
                        // The fit rule is the same in both branches below: scale to the target
                        // height, then to the target width if that would be too wide.
                        float targetWidthLimit = targetWidth;
                        Bitmap scaledBitmap = null;

                        //边缘编辑的时候，需要对图片进行缩放
                        if (originalBitmap.getHeight() > targetHeightLimit || originalBitmap.getWidth() > targetWidthLimit) {
                            // 以高度为基准缩放
                            scale = targetHeightLimit / originalBitmap.getHeight();
                            // Example: 3000x4000 against 1000x1200 gives 1200/4000 = 0.3, and
                            // 3000*0.3 = 900 fits; a 500x400 image gives 3, but 1500 > 1000, so it
                            // falls back to 2, giving 1000x800.
                            if (scale * originalBitmap.getWidth() > targetWidthLimit) {
                                scale = targetWidthLimit / originalBitmap.getWidth();
                            }
                            scaleMatrix = new Matrix();
                            scaleMatrix.postScale(scale, scale);
                            // If scaling throws, scaledBitmap stays null, and onPostExecute calls
                            // no listener because failed is false.
                            try {
                                // 使用Bitmap.createBitmap方法进行缩放
                                scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                                        Math.max(1, originalWidth), Math.max(1, originalHeight),
                                        scaleMatrix, true);
                            } catch (Exception e) {
                                // 只打印异常
                                e.printStackTrace();
                            }

                            // The corners are scaled with the same factor so they line up with the
                            // preview bitmap; casting to int truncates, so 333*0.3 becomes 99.
                            for (int i = 0; i < 8; i++) {
                                cornerArray[i] = (int) (cornerArray[i] * scale);
                            }

                        } else {
                            // 同样以高度为基准，宽度超出时改用宽度
                            scale = targetHeightLimit / originalBitmap.getHeight();
                            // Images smaller than the target take this branch and are enlarged,
                            // since the factor here is above 1.
                            if (scale * originalBitmap.getWidth() > targetWidthLimit) {
                                scale = targetWidthLimit / originalBitmap.getWidth();
                            }
                            scaleMatrix = new Matrix();
                            scaleMatrix.postScale(scale, scale);
                            try {

                                // 使用Bitmap.createBitmap方法进行缩放
                                scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                                        Math.max(1, originalWidth), Math.max(1, originalHeight),
                                        scaleMatrix, true);
                            } catch (Exception e) {
                                // 只打印异常
                                e.printStackTrace();
                            }

                            for (int i = 0; i < 8; i++) {
                                cornerArray[i] = (int) (cornerArray[i] * scale);
                            }
                        }

                        // The full-size bitmap is kept so the listener can crop at full resolution
                        // later, dividing the corners by scale.
                        result.sourceBitmap = originalBitmap;

                        result.bitmap = scaledBitmap;
                        result.scale = scale;
                        result.cropPoints = cornerArray;

                    } catch (IOException e) {
                        // 临时文件写入失败时不返回结果
                    }
                    // Any other unchecked exception in this case is not caught here and leaves
                    // doInBackground.
                    break;
            }

            return result;
        }

        /**
         * Runs on the main thread and only for tasks that were not cancelled, so a task replaced
         * by restartTask reports nothing.
         */
        @Override
        public void onPostExecute(Object obj) {
            TaskResult result = (TaskResult) obj;

            switch (result.action) {
                // processImage already reported through activityCallback from the worker thread,
                // so nothing is left to do here.
                case "getfilterimageandcrop":
                    break;

                case "getfilterimage":
                    // A missing listener drops the bitmap without an error.
                    if (result.bitmap != null && filterListener != null) {
                        filterListener.onBitmapReady(result.bitmap);
                    }
                    break;

                case "getcropimage":
                    // Reached with the source bitmap itself when cropCorners was null.
                    if (result.bitmap != null && cropListener != null) {
                        cropListener.onCropped(result.bitmap);
                    }
                    break;
                case "getcropedge":
                    // A non-null bitmap means success; with no bitmap, only a set failed flag
                    // leads to onReset, so an IOException on the temporary file or a failed scale
                    // calls nothing.
                    if (result.bitmap != null) {
                        if (cropListener != null) {
                            cropListener.onCropFinished(result.sourceBitmap, result.bitmap, result.cropPoints, result.scale, 0);
                        }
                    } else {
                        if (result.failed) {
                            if (cropListener != null) {
                                cropListener.onReset();
                            }
                        }
                    }

                    break;
                // Exactly one of onFailure or onResult is called, provided ocrListener is set.
                case "getcloudocr":
                    if (result.failed) {
                        if (ocrListener != null) {
                            ocrListener.onFailure();
                        }
                    } else {
                        if (ocrListener != null) {
                            ocrListener.onResult(result.text);
                        }
                    }

                    break;
                // Handled the same way as getcloudocr, with onResult getting the text from a
                // status 1 response.
                case "getcloudocrnew":
                    if (result.failed) {
                        if (ocrListener != null) {
                            ocrListener.onFailure();
                        }
                    } else {
                        if (ocrListener != null) {
                            ocrListener.onResult(result.text);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Starts a separate task each time without keeping a reference to it, so it cannot be
     * cancelled later. With execute, AsyncTask's default serial executor runs the tasks one after
     * another.
     */
    public void runTask(String action) {
        ProcessTask task = new ProcessTask();
        task.execute(new String[]{action});
    }

    /**
     * Keeps a single tracked task: any earlier one is cancelled with interruption first, so its
     * onPostExecute is not called, even though its background work may still finish.
     */
    public void restartTask(String action) {

        if (currentTask == null) {
            currentTask = new ProcessTask();
            currentTask.execute(new String[]{action});
        } else {
            currentTask.cancel(true);
            currentTask = new ProcessTask();
            currentTask.execute(new String[]{action});
        }
    }

    /**
     * 处理图像（裁剪 + 旋转 + 滤镜）并保存
     */
    public void processImage(String imagePath, String outputName, int cacheWidth,
                             int[] cornerArray, boolean useManualCrop, int filterType,
                             BlurSize filterParams, int filterMode, int qualityFlag,
                             int rotation, int pageIndex,
                             boolean outputAndShrink, boolean selectImage,
                             ActivityCallback callback) {

        // Any exception, including the cast of callback to MultiImagesActivity, is only logged:
        // nothing is saved and the callback gets no page path.
        try {
            // A null decode ends the method without saving anything or calling the callback.
            Bitmap sourceBitmap = decodeBitmapSafe(imagePath, qualityFlag);
            if (sourceBitmap == null) return;

            Bitmap croppedBitmap;

            // Preset corners are used only when manual crop is off; otherwise the code may detect
            // the corners itself or keep the whole image.
            if (cornerArray != null && !useManualCrop) {
                int[] matrixCorners = new int[8];
                // The corners come from an image cacheWidth pixels wide. With a 3200 px source and
                // cacheWidth 800, the factor is 4, so a corner at x = 100 becomes 400.
                float scale = (float) sourceBitmap.getWidth() / cacheWidth;
                Log.v("mtest", "aaaasa22  " + scale + "  " + sourceBitmap.getHeight() + "  " + sourceBitmap.getWidth() + "   " + cacheWidth);
                for (int i = 0; i < 8; i++) {
                    matrixCorners[i] = (int) (cornerArray[i] * scale);
                }
                croppedBitmap = BitmapTransformer.perspectiveCrop(context, sourceBitmap, matrixCorners);
            } else {
                Log.v("mtest", "aaaaaatt" + useManualCrop);

                // 两个开关都打开时才进行边缘检测和自动裁剪
                if (selectImage && outputAndShrink) {
                    // A new array is used, so the caller's cornerArray is not changed.
                    cornerArray = new int[8];

                    // 使用GeniusScan SDK边缘检测
                    DocumentDetector detector = DocumentDetector.create(context, DocumentDetector.Mode.FAST);
                    // Unlike getcropedge, there is no try or fallback here: a detector exception
                    // goes to the outer catch and the page is not saved.
                    Quadrangle detectedQuad = detector.detectDocument(sourceBitmap);

                    // With no document found, the perspective crop keeps the full image.
                    if (detectedQuad.isEmpty()) {
                        cornerArray[0] = 0;
                        cornerArray[1] = 0;
                        cornerArray[2] = sourceBitmap.getWidth();
                        cornerArray[3] = 0;
                        cornerArray[4] = sourceBitmap.getWidth();
                        cornerArray[5] = sourceBitmap.getHeight();
                        cornerArray[6] = 0;
                        cornerArray[7] = sourceBitmap.getHeight();
                    } else {
                        float[] points = detectedQuad.getPoints();
                        // 计算8个坐标点的值
                        cornerArray[0] = (int) (points[0] * sourceBitmap.getWidth());
                        cornerArray[1] = (int) (points[1] * sourceBitmap.getHeight());
                        cornerArray[2] = (int) (points[2] * sourceBitmap.getWidth());
                        cornerArray[3] = (int) (points[3] * sourceBitmap.getHeight());
                        cornerArray[4] = (int) (points[4] * sourceBitmap.getWidth());
                        cornerArray[5] = (int) (points[5] * sourceBitmap.getHeight());
                        cornerArray[6] = (int) (points[6] * sourceBitmap.getWidth());
                        cornerArray[7] = (int) (points[7] * sourceBitmap.getHeight());
                    }


                    // The crop uses full-resolution corners, before they are scaled down for the
                    // page.
                    croppedBitmap = BitmapTransformer.perspectiveCrop(context, sourceBitmap, cornerArray);

                    // 按目标尺寸计算缩放比例，并把缩放后的角点交给页面
                    if (callback != null) {
                        // The same height-first fit as in getcropedge, using the targetWidth and
                        // targetHeight fields rather than cacheWidth.
                        float scale;
                        int imageWidth = sourceBitmap.getWidth();
                        int imageHeight = sourceBitmap.getHeight();
                        float targetWidthLimit = targetWidth;
                        float targetHeightLimit = targetHeight;
                        if (imageHeight > targetHeightLimit || imageWidth > targetWidthLimit) {
                            scale = targetHeightLimit / imageHeight;
                            if (imageWidth * scale > targetWidthLimit) {
                                scale = targetWidthLimit / imageWidth;
                            }
                        } else {
                            scale = targetHeightLimit / imageHeight;

                            if (imageWidth * scale > targetWidthLimit) {
                                scale = targetWidthLimit / imageWidth;
                            }
                        }

                        // 计算调整比例后的坐标
                        for (int i = 0; i < 8; i++) {
                            // The corners are scaled in place: with scale 0.3, x = 1000 becomes
                            // 300, which matches the preview the page uses.
                            cornerArray[i] = (int) (cornerArray[i] * scale);
                        }

                        // For a 3000 px wide image with scale 0.3, the page gets width 900 along
                        // with the corners.
                        int newWidth = (int) (imageWidth * scale);
                        ((MultiImagesActivity) callback).setPageCorners(
                                pageIndex,
                                cornerArray,
                                newWidth);
                    }
                } else {
                    // Reached when neither preset corners nor both detection switches apply; the
                    // decoded image is saved uncropped.
                    croppedBitmap = sourceBitmap; //不进行边缘检测和自动裁剪
                }
            }

            // 按角度旋转
            if (rotation != 0) {
                // The rotation is applied after the crop, so the corners above always refer to the
                // unrotated image.
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.postRotate(rotation);
                croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(),
                        croppedBitmap.getHeight(), rotateMatrix, true);
            }

            // 应用滤镜效果并保存裁剪后的图片
            String savedPath = saveProcessedImage(sourceBitmap, croppedBitmap, filterType,
                    filterParams, filterMode, outputName, false, outputAndShrink);

            // savedPath is null when saveProcessedImage failed, and the page is still updated with
            // that null.
            if (callback != null) {
                ((MultiImagesActivity) callback).updatePagePath(pageIndex, savedPath);
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal.
            Log.v("mtest", "aaaasa5" + e.toString());
        }
    }

    /**
     * 应用滤镜并保存图片
     */
    public String saveProcessedImage(Bitmap sourceBitmap, Bitmap processedBitmap,
                                     int filterType, BlurSize filterParams,
                                     int filterMode, String outputName,
                                     boolean highQuality, boolean preserveOriginal) {
        // Applies the filter for filterType, writes a JPEG next to outputName under a name with a
        // new timestamp, updates the related files, and returns the new path, or null on any
        // exception.
        try {
            // 应用滤镜
            Bitmap finalBitmap = processedBitmap;
            // The same filter table as getfilterimage, except that type 1 keeps the processed
            // bitmap itself.
            switch (filterType) {
                case 1:
                    break;
                case 2:
                    finalBitmap = ImageUtils.applyHdrFilter(context, filterParams, processedBitmap);
                    break;
                case 3:
                    finalBitmap = BitmapTransformer.enhance(context, processedBitmap,
                            filterMode, 2);
                    break;
                case 4:
                    finalBitmap = ImageUtils.applyBlackFilter(context, filterParams, processedBitmap);
                    break;
                case 5:
                    finalBitmap = BitmapTransformer.enhance(context, processedBitmap,
                            filterMode, 1);
                    break;
                case 6:
                    finalBitmap = ImageUtils.applySharpenFilter(context, processedBitmap);
                    break;
                default:
                    finalBitmap = BitmapTransformer.enhance(context, processedBitmap,
                            filterMode, 2);
                    break;
            }

            // 生成输出文件名
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // This pattern gives 17 characters, the same length as the stamp it replaces at the
            // start of the file name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            // outputName must be a path with a parent directory; getParent returning null would
            // give a path that starts with "null/".
            File sourceFile = new File(outputName);
            String fileDir = sourceFile.getParent();
            String fileName = sourceFile.getName();
            // The first 21 characters of the name are the base, and the first 17 of those are
            // taken to be the stamp. A shorter name throws here, and null is returned.
            String baseName = fileName.substring(0, 21);
            String stamp = baseName.substring(0, 17);
            // For a name made of stamp S, then four more characters, then an extension, the new
            // base is the new stamp plus the same four characters.
            String newBaseName = baseName.replace(stamp, dateFormat.format(timestamp));

            // String.replace changes every occurrence of the stamp in the name, not only the
            // leading one.
            File outputFile = new File(fileDir + "/" + fileName.replace(stamp, dateFormat.format(timestamp)));

            // processImage always passes false here, so its pages are written at quality 85.
            int quality = highQuality ? 100 : 85;
            // A failure while writing leaves the stream open and returns null, and the old file
            // stays in place.
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            // With type 1, finalBitmap is the caller's bitmap, so it is not recycled here.
            if (filterType != 1) {
                finalBitmap.recycle();
            }

            // 保存预览图
            if (preserveOriginal) {
                // When preserveOriginal is set, the unfiltered source is saved under the new base
                // name; otherwise FileUtil.renameImagePair gets the old and new base names.
                FileUtil.saveBitmap(context, sourceBitmap, newBaseName);
            } else {
                FileUtil.renameImagePair(context, baseName, newBaseName);
            }

            // 删除原文件 (not when the new stamp equals the old one: then it is the file just written)
            if (!outputFile.equals(sourceFile))
            FileUtil.deleteFile(context, sourceFile);

            // The same path as outputFile, since the timestamp object and the pattern are
            // unchanged.
            return fileDir + "/" + fileName.replace(stamp, dateFormat.format(timestamp));

        } catch (Exception e) {
            Log.v("mtest", "timeas " + e.toString());
            // Callers must handle null, since every failure above ends here.
            return null;
        }
    }

    /**
     * 将四个顶点限制在图像范围内，并按左上、右上、右下、左下的顺序写回
     */
    public final void normalizeCorners(int[] cornerArray, int maxWidth, int maxHeight) {
        // Works on copies as Points and writes the result back into cornerArray in place, so the
        // array needs at least eight entries.
        Point[] corners = {
                new Point(cornerArray[0], cornerArray[1]),
                new Point(cornerArray[2], cornerArray[3]),
                new Point(cornerArray[4], cornerArray[5]),
                new Point(cornerArray[6], cornerArray[7])
        };

        // 要求图片顶点坐标的x值在0到width之间，y值在0到height之间
        corners[0].x = Math.min(Math.max(corners[0].x, 0), maxWidth);
        // Each coordinate is clamped to 0..maxWidth or 0..maxHeight: (-3, 950) with a 900 px
        // height becomes (0, 900).
        corners[0].y = Math.min(Math.max(corners[0].y, 0), maxHeight);
        corners[1].x = Math.min(Math.max(corners[1].x, 0), maxWidth);
        corners[1].y = Math.min(Math.max(corners[1].y, 0), maxHeight);
        corners[2].x = Math.min(Math.max(corners[2].x, 0), maxWidth);
        corners[2].y = Math.min(Math.max(corners[2].y, 0), maxHeight);
        corners[3].x = Math.min(Math.max(corners[3].x, 0), maxWidth);
        corners[3].y = Math.min(Math.max(corners[3].y, 0), maxHeight);

        // The list holds the corners in the order 0, 1, 3, 2, which decides which point wins when
        // y values tie.
        List<Point> pointList = new ArrayList<>();
        pointList.add(corners[0]);
        pointList.add(corners[1]);
        pointList.add(corners[3]);
        pointList.add(corners[2]);

        Point p1 = new Point();
        Point p2 = new Point();
        Point p3 = new Point();
        Point p4 = new Point();

        // 找出y值最小的
        p1 = pointList.get(0);
        // On equal y the earlier point in the list is kept, because the comparison is strict.
        int minIndex = 0;
        for (int i = 1; i < 4; i++) {
            if (p1.y > pointList.get(i).y) {
                p1 = pointList.get(i);
                minIndex = i;
            }
        }
        // The two smallest y values form the top edge, and the remaining two form the bottom edge.
        pointList.remove(minIndex);

        // 找出剩下的点中y值最小的
        p2 = pointList.get(0);
        minIndex = 0;
        for (int i = 1; i < 3; i++) {
            if (p2.y > pointList.get(i).y) {
                p2 = pointList.get(i);
                minIndex = i;
            }
        }
        pointList.remove(minIndex);

        // 找出剩下的p3,p4,p3在右边，p4在左边
        p3 = pointList.get(0);
        p4 = pointList.get(1);
        // Orders the top pair so p1 is the left one; on equal x the two are swapped.
        if (p1.x >= p2.x) {
            Point store = p1;
            p1 = p2;
            p2 = store;
        }
        //交换
        if (p3.x < p4.x) {
            // Orders the bottom pair so p3 is the right one. Example: (10,5), (100,8), (95,120),
            // (5,110) comes out as 10,5, 100,8, 95,120, 5,110.
            Point store = p3;
            p3 = p4;
            p4 = store;
        }

        cornerArray[0] = p1.x;
        cornerArray[1] = p1.y;

        cornerArray[2] = p2.x;
        cornerArray[3] = p2.y;

        cornerArray[4] = p3.x;
        cornerArray[5] = p3.y;

        cornerArray[6] = p4.x;
        cornerArray[7] = p4.y;

    }

    /**
     * Decodes a file path or content Uri string into a bitmap small enough for the device's
     * memory: it reads the size first, works out a pixel budget, then has Glide load at that size.
     * It returns null on any failure.
     */
    public final Bitmap decodeBitmap(String imagePath, int defaultRotation) {
        int imageHeight;
        int imageWidth;
        int scaledWidth;
        int scaledHeight;
        FutureTarget<Bitmap> glideRequest;

        try {
            File imageFile = new File(imagePath);
            InputStream inputStream;
            // The default rotation only takes effect when the path is not a local file; otherwise
            // the rotation read from the file replaces it.
            int rotation = defaultRotation;

            // The EXIF rotation is read only for real files; Uri input keeps defaultRotation.
            // Either way it is used only to swap the requested width and height.
            if (imageFile.exists()) {
                // 如果文件存在，读取旋转角度并打开文件流
                rotation = ImageUtils.getExifRotation(imagePath);
                inputStream = new FileInputStream(imageFile);
            } else {
                // 如果文件不存在，按Uri打开输入流
                Uri fileUri = Uri.parse(imagePath);
                // May return null for an unknown Uri; the decode call below then throws, and null
                // is returned.
                inputStream = context.getContentResolver().openInputStream(fileUri);
            }

            Log.v("mtest", "aaaaaaaaaa 111 " + rotation);

            // 获取图像尺寸
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            // The bounds-only decode reads the width and height without allocating pixels, and
            // that stream is closed right after.
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, sizeOptions);
            inputStream.close();

            imageHeight = sizeOptions.outHeight;
            imageWidth = sizeOptions.outWidth;

            Log.v("mtest", "aaaaaaaaaa 222");

            // 按可用内存限制像素总数
            int maxPixels = ((ActivityManager) context.getSystemService("activity")).getLargeMemoryClass() * 130000 / 8;
            // Pixel budget: largeMemoryClass * 130000 / 8, capped at 7 800 000. A class of 512
            // gives 8 320 000, which is then capped.
            float currentPixels = imageHeight * imageWidth;
            float pixelLimit = maxPixels > 7800000 ? 7800000 : maxPixels;

            // 缩放比例
            float scaleFactor;
            // Images under the budget keep their size; larger ones shrink by the square root of
            // the ratio so that the area fits.
            if (currentPixels < pixelLimit) {
                scaleFactor = 1.0f;
            } else {
                // 4000x3000 is 12 000 000 px; the square root of 7.8/12 is about 0.806, giving
                // about 3224x2418.
                scaleFactor = (float) Math.sqrt(pixelLimit / currentPixels);
            }

            // 缩放图像尺寸
            scaledWidth = (int) (imageWidth * scaleFactor);
            scaledHeight = (int) (imageHeight * scaleFactor);

            // 处理旋转：非 0/180 度时宽高互换
            rotation = rotation % 360;
            // rotation % 360 keeps the sign, so 450 becomes 90 and -90 stays -90; both swap the
            // sides.
            int requestWidth;
            int requestHeight;
            // A 90 degree image with a 3224x2418 budget is requested as 2418x3224.
            if (rotation != 0 && rotation != 180 && rotation != -180) {
                requestWidth = scaledHeight;
                requestHeight = scaledWidth;
            } else {
                requestWidth = scaledWidth;
                requestHeight = scaledHeight;
            }

            // 使用Glide加载图片
            glideRequest = Glide.with(context).asBitmap().load(imagePath).submit(requestWidth, requestHeight);
        } catch (Exception e) {
            // Errors while opening or measuring the image end here.
            Log.v("mtest", "aaaaaaaaaa " + e.toString() + "  " + imagePath);
            return null;
        }

        try {
            // Blocks until Glide finishes; this is fine on a worker thread but would block the
            // main thread if called there.
            Bitmap resultBitmap = glideRequest.get();
            Log.v("mtest", "aaaaaaaaaa" + scaledHeight + "  " + scaledWidth + "   " + imageHeight + "   " + imageWidth + "   " + resultBitmap.getHeight() + "  " + resultBitmap.getWidth());
            return resultBitmap;
        } catch (Exception e) {
            Log.v("mtest", "aaaaaaaaaa " + e.toString() + "  " + imagePath);
            return null;
        }

    }

    /**
     * Wraps decodeBitmap so that any exception becomes null; callers then only need to check for
     * null.
     */
    public final Bitmap decodeBitmapSafe(String imagePath, int defaultRotation) {
        Bitmap resultBitmap;

        try {
            resultBitmap = decodeBitmap(imagePath, defaultRotation);
        } catch (Exception e) {
            return null;
        }
        // A null from decodeBitmap is passed on as it is.
        if (resultBitmap == null) {
            return null;
        }

        return resultBitmap;
    }

    /**
     * 设置源图像和参数
     */
    public void setSource(Bitmap bitmap, int targetWidth, int targetHeight,
                          BlurSize params, int filterType, int filterMode,
                          FilterListener listener) {
        // Sets the inputs that the getfilterimage task reads; the listener receives its bitmap on
        // the main thread.
        this.sourceBitmap = bitmap;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.filterParams = params;
        this.filterType = filterType;
        this.filterMode = filterMode;
        this.filterListener = listener;
    }
}
