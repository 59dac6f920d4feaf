/*
 * Base activity that sets the layout from getLayoutId, then calls initViews, initData and
 * initListeners in that order. While it exists, it listens for the system-dialog close broadcast.
 * When the reason is the home key or the recent-apps key, it calls
 * ImageUtils.notifyMainDataChanged.
 */
package app.glide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ImageUtils;

public abstract class HomeKeyActivity extends AppCompatActivity implements View.OnClickListener {
    public HomeKeyReceiver homeKeyReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the init hooks, so the layout's views exist by the time those hooks run.
        setContentView(getLayoutId());
        // 注册广播
        homeKeyReceiver = new HomeKeyReceiver();
        this.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        initViews();
        initData();
        initListeners();
    }

    public abstract int getLayoutId();
    public abstract void initListeners();
    public abstract void initData();
    public abstract void initViews();

    public class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // A broadcast without a reason extra, or with any other reason, changes nothing.
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        ImageUtils.notifyMainDataChanged();//点击了home键的操作
                    } else if (reason.equals("recentapps")) {
                        ImageUtils.notifyMainDataChanged();//点击了按钮,home旁边的按钮的操作
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in onCreate: each activity unregisters the receiver it created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播
        this.unregisterReceiver(homeKeyReceiver);
    }

}
