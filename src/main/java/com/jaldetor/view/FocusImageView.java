package com.jaldetor.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.jaldetor.camscan.R;

/**
 * The focus ring of the camera screen: setPoint shows the focusing ring centred on the tapped
 * point; the owner then shows focusSuccessRes or focusFailRes and hides the view through handler.
 * A ring left showing is hidden after 3.5 s.
 */
public class FocusImageView extends AppCompatImageView {

    /** Ring shown while the camera focuses. */
    public int focusingRes = R.drawable.focus_focusing;
    /** Ring shown when focusing worked. */
    public int focusSuccessRes = R.drawable.focus_focused;
    /** Ring shown when focusing failed. */
    public int focusFailRes = R.drawable.focus_failed;
    /** Runs the delayed hides of this view. */
    public Handler handler = new Handler(Looper.getMainLooper());

    private final int ringSize;

    public FocusImageView(Context context) {
        this(context, null);
    }

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 70 dp ring; at density 3 that is 210 px.
        ringSize = Math.round(70 * context.getResources().getDisplayMetrics().density);
        // Stays hidden until the first setPoint.
        setVisibility(GONE);
    }

    /** Shows the focusing ring centred on point (in the parent's pixels). */
    public void setPoint(Point point) {
        // The parent has to give margin layout params, because the ring is placed through its
        // margins.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.width = ringSize;
        params.height = ringSize;
        // Centres the ring on the point. A tap at (500, 800) with a 210 px ring gives margins 395
        // and 695, which go negative near the top or left edge.
        params.leftMargin = point.x - ringSize / 2;
        params.topMargin = point.y - ringSize / 2;
        setLayoutParams(params);
        setImageResource(focusingRes);
        setVisibility(VISIBLE);
        // Drops every pending hide, including any the owner posted here, so each new tap gets the
        // full 3.5 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> setVisibility(GONE), 3500);
    }
}
