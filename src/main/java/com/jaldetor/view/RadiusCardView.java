/*
 * Card view that gives each corner its own radius. The radii are read from layout attributes at
 * construction, and onDraw clips the canvas to a matching rounded rectangle before the card draws
 * itself.
 */
package com.jaldetor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.jaldetor.camscan.R;

import app.res.AttrIds;

public class RadiusCardView extends CardView {

    public float topLeftRadius;
    public float topRightRadius;
    public float bottomRightRadius;
    public float bottomLeftRadius;

    public RadiusCardView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.materialCardViewStyle);
        // The uniform card radius is zeroed, so only the per-corner clip in onDraw shapes the
        // corners.
        setRadius(0);
        setCardElevation(10f);

        TypedArray t = context.obtainStyledAttributes(attrs, AttrIds.tagAttrIds);
        // Attribute index 2 sets top-left, 3 top-right, 1 bottom-right and 0 bottom-left. An
        // absent attribute gives 0, a square corner.
        topLeftRadius = t.getDimension(2, 0);
        topRightRadius = t.getDimension(3, 0);
        bottomRightRadius = t.getDimension(1, 0);
        bottomLeftRadius = t.getDimension(0, 0);
        t.recycle();

        setBackground(new ColorDrawable());
    }

    private RectF getRectF() {
        Rect rect = new Rect();
        this.getDrawingRect(rect);
        return new RectF(rect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path path = new Path();
        RectF rect = getRectF();
        // Path expects an x and y radius per corner, clockwise from top-left. Each pair repeats
        // one value, so every corner is a circular arc.
        float[] radii = {
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
        };
        path.addRoundRect(rect, radii, Path.Direction.CW);
        // Clipping before super.onDraw cuts everything the card draws to the rounded shape.
        canvas.clipPath(path, Region.Op.INTERSECT);

        super.onDraw(canvas);
    }
}
