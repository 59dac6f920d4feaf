package app.listener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The privacy policy words in the purchase terms: a tap opens the policy page, as the settings
 * screen's privacy row does.
 */
public class PrivacyLinkSpan extends ClickableSpan {
    public final Activity activity;

    public PrivacyLinkSpan(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        // Opens in whichever app handles ACTION_VIEW for the link; startActivity throws
        // ActivityNotFoundException when no app does.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"));
        activity.startActivity(intent);
    }
}
