/*
 * Handles the result of a CameraX photo capture written to the given file. On failure it shows a
 * long toast with the exception message. On success the activity's flags pick the branch: a retake
 * returns the path as the result and finishes, single mode opens the auto-crop screen with the
 * path, and otherwise the photo joins the batch list and its thumbnail is shown.
 */
package app.listener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import app.model.ImageOptions;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.AutoCropActivity;
import com.jaldetor.camscan.ui.activity.CameraActivity;

import app.util.ImageUtils;

import java.io.File;

/**
 * 图片保存回调
 */
public class ImageSaveCallback implements ImageCapture.OnImageSavedCallback {
    public final CameraActivity activity;
    public final File file;

    public ImageSaveCallback(CameraActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onError(ImageCaptureException exc) {
        Toast.makeText(activity, "save failed: " + exc.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults output) {
        String srcPath = file.getPath();
        // Both the retake result and the auto-crop extras carry the path under the same "filepath"
        // key.
        if (activity.isRetake) {
            Intent i = new Intent();
            Bundle data = new Bundle();
            data.putString("filepath", srcPath);
            i.putExtras(data);
            activity.setResult(Activity.RESULT_OK, i);
            activity.finish();
        } else if (activity.isSingleMode) {
            Intent i = new Intent(activity, AutoCropActivity.class);
            Bundle data = new Bundle();
            data.putString("filepath", srcPath);
            i.putExtras(data);
            activity.startActivity(i);
        } else {
            activity.showImageLayout.setVisibility(View.VISIBLE);
            activity.singleModeLayout.setVisibility(View.GONE);
            activity.batchModeLayout.setVisibility(View.GONE);
            ImageOptions img = new ImageOptions();
            // The display name is the index before the add, so the first photo gets "0" while the
            // count text below shows "1".
            img.displayName = activity.capturedImages.size() + "";
            img.tag = srcPath;
            activity.capturedImages.add(img);
            activity.takePhotoLayout.setEnabled(true);
            // The thumbnail is sampled to about 200 by 200 and turned by the EXIF angle; if
            // createBitmap throws, the unrotated sample is still shown.
            Bitmap bmp = ImageUtils.decodeSampledBitmap(srcPath, 200, 200);
            Matrix matrix = new Matrix();
            matrix.postRotate(ImageUtils.getExifRotation(srcPath));
            try {
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.photoView.setImageBitmap(bmp);
            activity.previewNumText.setText(activity.capturedImages.size() + "");
            // One animation instance drives both the thumbnail and the count text.
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.multitakephotoscale);
            activity.photoView.setAnimation(anim);
            activity.previewNumText.setAnimation(anim);
            anim.start();
        }
    }
}
