/*
 * State is a centre point, a scale and a rotation in degrees. updateSize turns the first two and
 * the bitmap size into the unrotated rectangle box, and onDraw rotates the canvas about the centre
 * before drawing into that box. Touch handling undoes the rotation with toBoxFrame so hit tests
 * compare against box as if it were unturned; a mode is chosen on ACTION_DOWN and each following
 * move acts in that mode until the finger lifts. A bitmap must be set and setEditable(true) called
 * before any touch is taken.
 */
package com.jaldetor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay holding one signature over a page. While editable, the signature can be dragged, scaled
 * and turned with the handle at its bottom-right corner, and cleared with the handle at its
 * top-left corner, which sends message 1001 to the owner's handler. The merge screen reads the
 * result back: the centre point, the unrotated box size (getViewWidth/getViewHeight) and the
 * box's left/top edge, all in this view's coordinates.
 */
public class SingleTouchView extends View {
    /**
     * Sent on the lift of a gesture that began on the clear handle; what clearing does is left to
     * the owner.
     */
    public static final int MSG_CLEAR = 1001;
    /**
     * Each gesture runs in exactly one of these modes, chosen on ACTION_DOWN.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_TRANSFORM = 2;
    private static final int MODE_CLEAR = 3;

    public Bitmap imageBitmap;
    public Bitmap backBitmap;
    public Handler handler;
    /**
     * getCenterPoint returns this object itself, so changes a caller makes to it move the
     * signature at the next draw.
     */
    public PointF mCenterPoint = new PointF();
    /**
     * Clockwise turn about the centre, kept inside (-360, 360) by the remainder taken in
     * onTouchEvent.
     */
    public float degree;
    public float scale = 1.0f;
    /**
     * Scaled, unrotated box size, recomputed by updateSize; it is 0 when there is no bitmap.
     */
    public int viewWidth;
    public int viewHeight;
    public boolean editable;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unrotated box around the centre; rotation is applied only to the canvas when drawing.
     */
    private final RectF box = new RectF();
    /**
     * 12 dp; a touch counts as hitting a handle within 1.5 times this distance.
     */
    private final float handleRadius;
    private int touchMode = MODE_NONE;
    private final PointF lastTouch = new PointF();
    /**
     * Snapshot taken when a transform starts; each move is measured against this snapshot, not
     * against the previous move, so rounding does not build up.
     */
    private float startDistance;
    private float startScale;
    private float startAngle;
    private float startDegree;

    public SingleTouchView(Context context) {
        this(context, null);
    }

    public SingleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.GRAY);
        handlePaint.setColor(Color.DKGRAY);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * density);
    }

    /** Shows a new signature (or none, with null) at scale 1 and no rotation. */
    public void setImageBitmap(Bitmap bitmap, Handler handler, boolean redraw) {
        this.imageBitmap = bitmap;
        // The handler is replaced with each bitmap; with a null handler, clear taps send nothing.
        this.handler = handler;
        // The centre is left as it was, so a new signature appears where the old one was.
        this.scale = 1.0f;
        this.degree = 0;
        updateSize();
        if (redraw) {
            invalidate();
        }
    }

    /** The backing drawn under the signature inside its box, or none with null. */
    public void setBackBitmap(Bitmap bitmap, boolean redraw) {
        this.backBitmap = bitmap;
        if (redraw) {
            invalidate();
        }
    }

    public void setCenterPoint(PointF centerPoint) {
        mCenterPoint.set(centerPoint);
        invalidate();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public float getLeftDistance() {
        // Left edge of the unrotated box; on a turned box the drawn corner lies elsewhere.
        return mCenterPoint.x - viewWidth / 2f;
    }

    public float getTopDistance() {
        return mCenterPoint.y - viewHeight / 2f;
    }

    public PointF getCenterPoint() {
        return mCenterPoint;
    }

    private void updateSize() {
        if (imageBitmap == null) {
            viewWidth = 0;
            viewHeight = 0;
        } else {
            viewWidth = Math.round(imageBitmap.getWidth() * scale);
            viewHeight = Math.round(imageBitmap.getHeight() * scale);
        }
        // Example: a 200x80 bitmap at scale 1.5 with centre (500,400) gives a size of 300x120 and
        // box (350,340,650,460).
        box.set(getLeftDistance(), getTopDistance(), getLeftDistance() + viewWidth, getTopDistance() + viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap == null || imageBitmap.isRecycled()) {
            return;
        }
        // Recomputed on each draw, so a centre moved by a drag or by setCenterPoint carries the
        // box with it.
        updateSize();
        canvas.save();
        canvas.rotate(degree, mCenterPoint.x, mCenterPoint.y);
        if (backBitmap != null && !backBitmap.isRecycled()) {
            // The backing is stretched to fill the whole box, whatever its own size.
            canvas.drawBitmap(backBitmap, null, box, bitmapPaint);
        }
        canvas.drawBitmap(imageBitmap, null, box, bitmapPaint);
        if (editable) {
            canvas.drawRect(box, framePaint);
            // top-left: clear; a cross
            canvas.drawCircle(box.left, box.top, handleRadius, handlePaint);
            float d = handleRadius / 2;
            canvas.drawLine(box.left - d, box.top - d, box.left + d, box.top + d, markPaint);
            canvas.drawLine(box.left - d, box.top + d, box.left + d, box.top - d, markPaint);
            // bottom-right: scale and turn; a diagonal arrow
            canvas.drawCircle(box.right, box.bottom, handleRadius, handlePaint);
            canvas.drawLine(box.right - d, box.bottom - d, box.right + d, box.bottom + d, markPaint);
        }
        canvas.restore();
    }

    /** Maps a touch into the unrotated frame of the box, so hit tests can use box directly. */
    private PointF toBoxFrame(float x, float y) {
        float[] point = {x, y};
        Matrix matrix = new Matrix();
        // Turning by -degree undoes the draw rotation: with degree 90, a touch on the drawn
        // bottom-right handle maps back to box.right, box.bottom.
        matrix.setRotate(-degree, mCenterPoint.x, mCenterPoint.y);
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private static boolean near(PointF p, float x, float y, float radius) {
        return Math.hypot(p.x - x, p.y - y) <= radius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN lets views below take the gesture when no bitmap is shown
        // or editing is off.
        if (imageBitmap == null || !editable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                updateSize();
                PointF p = toBoxFrame(x, y);
                float reach = handleRadius * 1.5f;
                // The clear handle is tested first, so it wins where the reaches of the two
                // handles overlap on a small box.
                if (near(p, box.left, box.top, reach)) {
                    touchMode = MODE_CLEAR;
                } else if (near(p, box.right, box.bottom, reach)) {
                    touchMode = MODE_TRANSFORM;
                    // Distance and angle are measured from the centre in screen coordinates, so
                    // they do not depend on the current rotation.
                    startDistance = (float) Math.hypot(x - mCenterPoint.x, y - mCenterPoint.y);
                    startAngle = (float) Math.toDegrees(Math.atan2(y - mCenterPoint.y, x - mCenterPoint.x));
                    startScale = scale;
                    startDegree = degree;
                } else if (box.contains(p.x, p.y)) {
                    touchMode = MODE_DRAG;
                    lastTouch.set(x, y);
                } else {
                    // Outside the signature: let the page under this overlay take the gesture.
                    touchMode = MODE_NONE;
                    return false;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG) {
                    // A drag moves only the centre; box follows at the next updateSize.
                    mCenterPoint.offset(x - lastTouch.x, y - lastTouch.y);
                    lastTouch.set(x, y);
                    invalidate();
                } else if (touchMode == MODE_TRANSFORM && startDistance > 0) {
                    float distance = (float) Math.hypot(x - mCenterPoint.x, y - mCenterPoint.y);
                    float angle = (float) Math.toDegrees(Math.atan2(y - mCenterPoint.y, x - mCenterPoint.x));
                    // The box is kept at least as large as two handles, so both stay reachable.
                    float minScale = 4 * handleRadius / Math.max(1, Math.min(imageBitmap.getWidth(), imageBitmap.getHeight()));
                    // Example: a start 100 px from the centre, now 150 px, with start scale 1
                    // gives 1.5; with handleRadius 24 px and a 200x80 bitmap, minScale is 96/80 =
                    // 1.2.
                    scale = Math.max(minScale, startScale * distance / startDistance);
                    // The change in angle is added: a start at 45°, now 90°, with start degree 10
                    // gives 55.
                    degree = (startDegree + angle - startAngle) % 360;
                    updateSize();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchMode == MODE_CLEAR && handler != null) {
                    // Sent only when the finger lifts; a cancel drops the request.
                    handler.sendEmptyMessage(MSG_CLEAR);
                }
                touchMode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchMode = MODE_NONE;
                return true;
            default:
                // While a gesture runs, other actions such as a second finger are consumed; with
                // no gesture they are passed on.
                return touchMode != MODE_NONE;
        }
    }
}
