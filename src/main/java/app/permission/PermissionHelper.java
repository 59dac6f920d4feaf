/*
 * Wraps runtime permission checks. requestPermission uses the request code as an index into
 * storagePermissions and asks for one permission at a time, or calls the callback at once when
 * that permission is already granted. The activity must forward its permission results, with the
 * same callback, to onRequestPermissionsResult. That method calls onGranted or shows a dialog
 * leading to the app's system settings page. Code 100 is handled there as a batch of several
 * permissions, and the other codes as a single permission.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jaldetor.camscan.R;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * Indexed by request code: 0 is camera, 1 is read storage and 2 is write storage.
     */
    public static final String[] storagePermissions;

    public static final String[] basicPermissions;

    static {
        basicPermissions = new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        storagePermissions = new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    /**
     * 申请权限
     *
     * @param requestCode 权限Requestcode
     */
    public static void requestPermission(Activity context, final int requestCode, PermissionCallback callback) {
        if (context == null) {
            return;
        }
        // Codes outside 0..2 return with no callback, so code 100 cannot be requested through this
        // method.
        if (requestCode < 0 || requestCode >= storagePermissions.length) {
            return;
        }
        String[] requests;
        // Only the permission at this index is checked and requested; the system delivers the
        // result later to the activity's onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(context, storagePermissions[requestCode]) !=
                PackageManager.PERMISSION_GRANTED)) {
            //请求权限
            requests = new String[]{storagePermissions[requestCode]};
            if (requestCode == 1) {
                requests = new String[]{storagePermissions[requestCode]};
            } else if (requestCode == 2) {
                requests = new String[]{storagePermissions[requestCode]};
            }
            /**
             * shouldShowRequestPermissionRationale 如果返回true表示你需要在真正请求权限前向用户显示一段解释代码来请求此权限。
             * 返回false的话表示
             * 用户拒绝了权限 或者 权限请求系统对话框中选择了Don't ask asking或这个权限策略公布这个请求
             **/
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, storagePermissions[requestCode])) {
                ActivityCompat.requestPermissions(context, requests, requestCode);
            } else {
                ActivityCompat.requestPermissions(context, requests, requestCode);

            }
        } else {
            // When the permission is already granted, the callback runs synchronously and no
            // system dialog appears.
            callback.onGranted(requestCode);
        }
    }

    /**
     * The positive button opens this app's details page in system settings, built from the package
     * name; the negative button only dismisses the dialog.
     */
    public static void showSettingsDialog(final Activity context, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("GO TO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent permissionsintent = new Intent();
                        permissionsintent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        permissionsintent.setData(uri);
                        context.startActivity(permissionsintent);
                    }
                })
                .setNegativeButton("NOT NOW", null)
                .create();
        // Taps outside the dialog do not close it, so the user has to choose a button.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * 监听请求权限结果
     **/
    public static void onRequestPermissionsResult(Activity context, int requestCode,
                                                  String[] permissions, int[] grantResults,
                                                  PermissionCallback callback, boolean showTip) {
        // Batch path: each denied permission goes into one of two lists, depending on whether the
        // system would still show a rationale for it.
        if (requestCode == 100) {
            ArrayList<String> hintList = new ArrayList<>();//可以显示提示的权限
            ArrayList<String> neverList = new ArrayList<>();//不能显示提示的权限
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //用户选择了拒绝
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i])) {
                        hintList.add(permissions[i]);
                    } else {
                        //获取权限失败（这里包括两种情况：1.用户选择了拒绝，并且勾选了不再提醒 2.系统默认的不再提醒）
                        neverList.add(permissions[i]);
                    }
                }
            }
            // Any permission that can no longer be prompted for takes precedence: with showTip the
            // settings dialog appears, and otherwise nothing happens and the callback is not
            // called.
            if (neverList.size() > 0) {//有权限被用户设置为不再提醒
                if (showTip) {
                    showSettingsDialog(context, context.getString(R.string.nogranterpermissiontip));
                }
            } else {
                // If nothing was denied, including when the arrays are empty, onGranted(100) is
                // called.
                if (hintList.size() == 0) {//请求的权限全部授权成功
                    callback.onGranted(100);
                } else {
                    // When some permissions are denied but can still be prompted for,
                    // onGranted(100) is still called if showTip is false; with showTip true
                    // nothing happens.
                    if (!showTip) {
                        callback.onGranted(100);
                    }
                }
            }
        } else {
            // Single-permission path: only the first result is read, matching requestPermission,
            // which sends one permission per request.
            if (requestCode >= 0 && requestCode < storagePermissions.length) {
                // grantResults must hold at least one entry, since an empty array throws
                // ArrayIndexOutOfBoundsException. A denial that can no longer be prompted for
                // opens the settings dialog here even when showTip is false, unlike in the batch
                // path.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback.onGranted(requestCode);
                } else {
                    //用户选择了拒绝
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[0])) {
                        // When the permission is denied but can still be prompted for, onGranted
                        // runs only if showTip is false; otherwise nothing happens.
                        if (!showTip) {
                            callback.onGranted(requestCode);
                        }
                    } else {
                        //获取权限失败（这里包括两种情况：1.用户选择了拒绝，并且勾选了不再提醒 2.系统默认的不再提醒）
                        PermissionHelper.showSettingsDialog(context, context.getResources().
                                getString(R.string.nogranterpermissiontip));
                    }
                }
            }
        }
    }

    /**
     * 权限申请回调接口
     */
    public interface PermissionCallback {

        /**
         * 响应权限请求回调
         *
         * @param requestCode 权限码
         */
        void onGranted(final int requestCode);
    }

}
