package com.jaldetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A container for a bottom panel that casts a dark shadow upwards over the content above it. The
 * shadow is drawn behind the child with shadowPaint; shadowRadius is its blur and shadowOffset how
 * far up it is shifted (both 0 and a transparent paint remove it).
 */
public class MyShadowContainerBlack extends FrameLayout {

    public float shadowRadius;
    public float shadowOffset;
    public Paint shadowPaint;

    public MyShadowContainerBlack(Context context) {
        this(context, null);
    }

    public MyShadowContainerBlack(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** Sets the default shadow: 6 dp of blur, 2 dp up, black at 40%. */
    public void init() {
        float density = getResources().getDisplayMetrics().density;
        shadowRadius = 6 * density;
        shadowOffset = 2 * density;
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        // An alpha of 102 of 255 is the 40%.
        shadowPaint.setColor(Color.argb(102, 0, 0, 0));
        // A negative dy moves the shadow up, over the content above the panel.
        shadowPaint.setShadowLayer(shadowRadius, 0, -shadowOffset, Color.argb(102, 0, 0, 0));
        // The shadow layer of a shape is drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        setClipChildren(false);
        // Top padding leaves room above the child for the blur and shift: at density 2, 12 + 4 =
        // 16 px.
        setPadding(getPaddingLeft(), Math.round(shadowRadius + shadowOffset), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rects are drawn before the children, so a child covers its own rect and only the
        // shadow around it shows. A see-through child lets the 40% black fill show.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), shadowPaint);
            }
        }
        super.dispatchDraw(canvas);
    }
}
