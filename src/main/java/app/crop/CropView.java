/*
 * Interactive crop editor that draws a bitmap at its own pixel size and lets the user drag the
 * four corners of a quadrilateral, either singly or two at a time by grabbing an edge midpoint.
 * The live corners are kept in a CropOverlayDrawable, which also paints the overlay, while this
 * view keeps the bitmap and the constructor's clamped points for restoring. ACTION_DOWN runs a hit
 * test that picks a mode, and ACTION_MOVE shifts the chosen corners inside the bitmap bounds.
 * ACTION_UP sorts the corners and, when a move listener is set, stores them in the hosting
 * MultiCropActivity's current page.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jaldetor.camscan.ui.activity.MultiCropActivity;
import com.jaldetor.view.MyViewPager;

import app.util.ImageUtils;

import java.util.ArrayList;

/**
 * 描  述：裁剪界面的 View
 */
public class CropView extends View {
    /**
     * Kept to convert dp sizes to pixels and to build new overlays in setPoint.
     */
    public Context context;

    // 图片
    public Bitmap bitmap;

    // 四点坐标
    /*This is the x,y coordinates of the top left of crop area.*/
    public Point topLeft;
    /*This is the x,y coordinates of the top right of crop area.*/
    public Point topRight;
    /*This is the x,y coordinates of the bottom left of the crop area.*/
    public Point bottomLeft;
    /*This is the x,y coordinates of the bottom right of crop area.*/
    public Point bottomRight;

    // 图片最大边缘
    public int maxWidth;

    /**
     * maxWidth and maxHeight stay 0 until onDraw has drawn the bitmap once; getMax reports them.
     */
    public int maxHeight;

    // 触碰方向 1:左上；2:右上；3:左下；4:右下；11:左；22:上；33:下；44:右；6:无；7:多指抬起后无效
    public int cropMode = 7;

    // 边的触碰范围
    public int edgeTouchSize;

    // 角的触碰范围
    public int cornerTouchSize;

    // 四点裁剪覆盖背景图层
    public CropOverlayDrawable cropModel;

    // 上次触碰位置
    public float downX = 0;
    /**
     * Last pointer position in view coordinates. ACTION_MOVE advances it only by the whole-pixel
     * part of each step.
     */
    public float downY = 0;

    // 触碰状态 1:单指；2、3:多指
    public int touchState = 1;
    /**
     * When set, it is cast to MultiCropActivity on touch events, so setmovelistener must receive
     * that activity or the cast throws ClassCastException.
     */
    public MyViewPager.MoveListener moveListener;// 边界监听

    /**
     * constructor
     */
    public CropView(Context c, Bitmap bm, int[] point) {
        super(c);

        context = c;
        // Hit sizes are in pixels: 24dp around each edge midpoint and 36dp around each corner,
        // checked separately on each axis.
        edgeTouchSize = ImageUtils.dpToPx(context, 24);
        cornerTouchSize = ImageUtils.dpToPx(context, 36);
        bitmap = bm;

        /*Set x and y coords of boundaries and scale for the crop view.*/
        topLeft = new Point(point[0], point[1]);
        // The array runs top-left, top-right, bottom-right, bottom-left, with x before y, so
        // bottom-right sits at indices 4 and 5; getPoint and setPoint use the same order.
        topRight = new Point(point[2], point[3]);
        bottomRight = new Point(point[4], point[5]);
        bottomLeft = new Point(point[6], point[7]);

        // A software layer makes this view render on the CPU instead of through hardware
        // acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        // Every coordinate is clamped into 0..bitmap width or height, inclusive; for a 1000x800
        // bitmap, (-15, 820) becomes (0, 800).
        topLeft.x = Math.max(topLeft.x, 0);
        topLeft.x = Math.min(topLeft.x, bm.getWidth());
        topLeft.y = Math.max(topLeft.y, 0);
        topLeft.y = Math.min(topLeft.y, bm.getHeight());
        topRight.x = Math.max(topRight.x, 0);
        topRight.x = Math.min(topRight.x, bm.getWidth());
        topRight.y = Math.max(topRight.y, 0);
        topRight.y = Math.min(topRight.y, bm.getHeight());
        bottomRight.x = Math.max(bottomRight.x, 0);
        bottomRight.x = Math.min(bottomRight.x, bm.getWidth());
        bottomRight.y = Math.max(bottomRight.y, 0);
        bottomRight.y = Math.min(bottomRight.y, bm.getHeight());
        bottomLeft.x = Math.max(bottomLeft.x, 0);
        bottomLeft.x = Math.min(bottomLeft.x, bm.getWidth());
        bottomLeft.y = Math.max(bottomLeft.y, 0);
        bottomLeft.y = Math.min(bottomLeft.y, bm.getHeight());

        // 四点裁剪
        cropModel = new CropOverlayDrawable(context, topLeft, topRight, bottomRight, bottomLeft, bitmap);

        invalidate();
    }

    // 复位图片
    public void resetCropRect() {
        // 边界
        cropModel.topLeft = new Point(0, 0);
        // Resets to the full bitmap rectangle using fresh Points, so the constructor points held
        // in this view's fields stay as they were.
        cropModel.topRight = new Point(bitmap.getWidth(), 0);
        cropModel.bottomRight = new Point(bitmap.getWidth(), bitmap.getHeight());
        cropModel.bottomLeft = new Point(0,  bitmap.getHeight());

        // The overlay re-sorts its corners before the redraw, as it does after every drag.
        cropModel.sortCorners();
        invalidate();
    }

    // 初始图片
    public void restoreCropRect() {
        // 边界
        cropModel.topLeft = topLeft;
        // Hands the overlay the same Point objects this view keeps. The drag code assigns new
        // Points rather than editing them, so those fields keep their constructor values.
        cropModel.topRight = topRight;
        cropModel.bottomRight = bottomRight;
        cropModel.bottomLeft = bottomLeft;

        cropModel.sortCorners();
        invalidate();
    }

    /**
     * 图片最大尺寸
     */
    public ArrayList<Integer> getMax() {
        // Returns the list [maxWidth, maxHeight], which is [0, 0] before the first onDraw.
        ArrayList<Integer> m = new ArrayList<Integer>();
        m.add(maxWidth);
        m.add(maxHeight);
        return m;
    }

    /**
     * 获取四点坐标
     */
    public int[] getPoint() {
        // Snapshot of the overlay's current corners in the constructor's order, so the array can
        // be passed back to setPoint.
        int[] point = new int[8];
        point[0] = cropModel.topLeft.x;
        point[1] = cropModel.topLeft.y;
        point[2] = cropModel.topRight.x;
        point[3] = cropModel.topRight.y;
        point[4] = cropModel.bottomRight.x;
        point[5] = cropModel.bottomRight.y;
        point[6] = cropModel.bottomLeft.x;
        point[7] = cropModel.bottomLeft.y;
        return point;
    }

    /**
     * 图片选择框的高
     */
    public int getfitscreenheight() {
        // Bitmap height in pixels, which is also the view's measured height and the upper bound
        // for corner y values.
        return bitmap.getHeight();
    }

    /**
     * 图片选择框的宽
     */
    public int getfitscreenwidth() {
        return bitmap.getWidth();
    }

    /**
     * 控件自定义绘图
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Without a bitmap nothing is drawn, not even the overlay.
        if (bitmap == null) {
            return;
        }

        try{
            // 绘制图片
            canvas.drawBitmap(bitmap, 0, 0, null);
            // These are recorded only after drawBitmap succeeds; if it throws, the previous values
            // remain.
            maxWidth = bitmap.getWidth();
            maxHeight = bitmap.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 绘制图层
        cropModel.scale = getScaleX();
        // The overlay gets the view's horizontal scale on every frame and draws on top of the
        // bitmap.
        cropModel.draw(canvas);
    }

    /**
     * 按图片尺寸测量
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null) {
            // Placeholder size used while there is no bitmap.
            setMeasuredDimension(200, 200);
            return;
        }

        try {
            // Uses the exact bitmap size whatever the parent's specs say, so view coordinates
            // equal bitmap pixels and touch points compare directly with the corners.
            setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * 监听触碰边界返回模式
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touchState goes from 1 to 2 when a second finger appears, then to 3 on the next
        // multi-finger event, and then stays at 3.
        if (event.getPointerCount() > 1) {
            if (touchState == 1) {
                touchState = 2;
            }else if(touchState == 2){
                touchState = 3;
            }
        } else {
            // Going back to one finger after a multi-finger phase resets the drag origin, so the
            // jump between fingers is not read as movement.
            if (touchState == 2 || touchState == 3) {
                downX = event.getX();
                downY = event.getY();

            }
            touchState = 1;
        }
        // Cleared on every event; only a corner drag in ACTION_MOVE sets it again, so the
        // overlay's touch point lasts a single event.
        if (cropModel != null) {
            cropModel.touchX = -1;
            cropModel.touchY = -1;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drag origin for ACTION_MOVE. The hit test below measures from edge midpoints
                // found by integer halving; e.g. for a top edge from (0,0) to (400,0) with
                // edgeTouchSize 24, a touch at (210,10) is 10 from (200,0) on each axis, giving
                // mode 22.
                downX = event.getX();
                downY = event.getY();
                // 依次判断上边、左边、下边、右边，再判断左上、右上、左下、右下，否则无模式
                int mode = 6;
                // Each edge hit box is a square of ±edgeTouchSize around the edge midpoint. Edges are
                // tested before corners, so a touch near both picks the edge.
                if (Math.abs((int) downX - cropModel.topLeft.x - ((cropModel.topRight.x - cropModel.topLeft.x) / 2)) <= edgeTouchSize && Math.abs((int) downY - cropModel.topLeft.y - ((cropModel.topRight.y - cropModel.topLeft.y) / 2)) <= edgeTouchSize) {
                    //上边
                    mode = 22;
                } else if (Math.abs((int) downX - cropModel.topLeft.x - ((cropModel.bottomLeft.x - cropModel.topLeft.x) / 2)) <= edgeTouchSize && Math.abs((int) downY - cropModel.topLeft.y - ((cropModel.bottomLeft.y - cropModel.topLeft.y) / 2)) <= edgeTouchSize) {
                    //左边
                    mode = 11;
                } else if (Math.abs((int) downX - cropModel.bottomRight.x - ((cropModel.bottomLeft.x - cropModel.bottomRight.x) / 2)) <= edgeTouchSize && Math.abs((int) downY - cropModel.bottomRight.y - ((cropModel.bottomLeft.y - cropModel.bottomRight.y) / 2)) <= edgeTouchSize) {
                    //下边
                    mode = 33;
                } else if (Math.abs((int) downX - cropModel.bottomRight.x - ((cropModel.topRight.x - cropModel.bottomRight.x) / 2)) <= edgeTouchSize && Math.abs((int) downY - cropModel.bottomRight.y - ((cropModel.topRight.y - cropModel.bottomRight.y) / 2)) <= edgeTouchSize) {
                    //右边
                    mode = 44;
                } else if (Math.abs((int) downX - cropModel.topLeft.x) <= cornerTouchSize && Math.abs((int) downY - cropModel.topLeft.y) <= cornerTouchSize) {
                    //左上
                    mode = 1;
                } else if (Math.abs((int) downX - cropModel.topRight.x) <= cornerTouchSize && Math.abs((int) downY - cropModel.topRight.y) <= cornerTouchSize) {
                    //右上
                    mode = 2;
                } else if (Math.abs((int) downX - cropModel.bottomLeft.x) <= cornerTouchSize && Math.abs((int) downY - cropModel.bottomLeft.y) <= cornerTouchSize) {
                    //左下
                    mode = 3;
                } else if (Math.abs((int) downX - cropModel.bottomRight.x) <= cornerTouchSize && Math.abs((int) downY - cropModel.bottomRight.y) <= cornerTouchSize) {
                    //右下
                    mode = 4;
                } else {
                    //无模
                    mode = 6;
                }

                // The mode holds until the next ACTION_DOWN, or until ACTION_POINTER_UP sets it to
                // 7.
                cropMode = mode;
                Log.v("mtest", "aaaass"+cropMode);
                if(moveListener != null){
                    // A hit on any handle calls setMoveLocked(true) on the activity's pager, and a
                    // miss (mode 6) calls setMoveLocked(false).
                    if(cropMode != 6){
                        ((MultiCropActivity)moveListener).viewPager.setMoveLocked(true);
                    }else{
                        ((MultiCropActivity)moveListener).viewPager.setMoveLocked(false);
                    }

                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 多指抬起后本次拖动无效
                if(moveListener != null){
                    ((MultiCropActivity)moveListener).viewPager.setMoveLocked(false);
                }

                // Mode 7 matches no case in the move switch, so after one of several fingers lifts
                // nothing moves until a new ACTION_DOWN.
                cropMode = 7;
                cropModel.touchX = -1;
                cropModel.touchY = -1;
                cropModel.sortCorners();
                invalidate();
                break;
            // Lifting the last finger ends the drag: the corners are sorted, the pager is
            // unlocked, and with a listener the current page receives the new points and has its
            // ready flag cleared.
            case MotionEvent.ACTION_UP:
                cropModel.touchX = -1;
                cropModel.touchY = -1;
                cropModel.sortCorners();
                if(moveListener != null){
                    ((MultiCropActivity)moveListener).viewPager.setMoveLocked(false);
                }

                if(moveListener != null){
                    // getPoint runs after sortCorners, so the page stores the sorted corners in a
                    // new array.
                    int[] point = getPoint();
                    ((MultiCropActivity)moveListener).pages.get(((MultiCropActivity)moveListener).currentPosition).ready = false;
                    ((MultiCropActivity)moveListener).pages.get(((MultiCropActivity)moveListener).currentPosition).levels =point;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves drag; touchState 2 or 3 means extra fingers are down.
                if (touchState == 1) {
                    // The step is truncated, and only that truncated amount is added to the
                    // origin, so the fractions carry over; e.g. downX 100.0 with moves to 100.7
                    // and then 101.4 gives steps 0 and 1, leaving downX at 101.0.
                    int widthdiff = (int) ((event.getX() - downX));
                    int heightdiff = (int) (event.getY() - downY);
                    downX += widthdiff;
                    downY += heightdiff;

                    // Corners are limited to 0..width and 0..height of the bitmap, matching the
                    // constructor's clamp.
                    int maxwidth = bitmap.getWidth();
                    int maxheight = bitmap.getHeight();

                    // A sub-pixel move changes nothing, so the redraw is skipped.
                    if (widthdiff == 0 && heightdiff == 0) {
                        break;
                    }

                    // Modes 6 and 7 match no case, so a touch that missed every handle only
                    // updates the origin.
                    switch(cropMode) {
                        // 左上
                        case 1:
                            // Corner modes add the step to one corner and clamp it; e.g. top-left
                            // (5, 40) moved by (-12, 3) in a 1000x800 bitmap becomes (0, 43).
                            int top_left_x = cropModel.topLeft.x + widthdiff;
                            int top_left_y = cropModel.topLeft.y + heightdiff;
                            top_left_x = Math.min(maxwidth, Math.max(0, top_left_x));
                            top_left_y = Math.min(maxheight, Math.max(0, top_left_y));
                            cropModel.topLeft = new Point(top_left_x, top_left_y);
                            // The overlay receives the dragged corner's clamped position as its
                            // touch point.
                            cropModel.touchX = top_left_x;
                            cropModel.touchY = top_left_y;
                            break;
                        // 右上
                        case 2:
                            int top_right_x = cropModel.topRight.x + widthdiff;
                            int top_right_y = cropModel.topRight.y + heightdiff;
                            top_right_x = Math.min(maxwidth, Math.max(0, top_right_x));
                            top_right_y = Math.min(maxheight, Math.max(0, top_right_y));
                            cropModel.topRight = new Point(top_right_x, top_right_y);
                            cropModel.touchX = top_right_x;
                            cropModel.touchY = top_right_y;
                            break;
                        // 左下
                        case 3:
                            int bottom_left_x = cropModel.bottomLeft.x + widthdiff;
                            int bottom_left_y = cropModel.bottomLeft.y + heightdiff;
                            bottom_left_x = Math.min(maxwidth, Math.max(0, bottom_left_x));
                            bottom_left_y = Math.min(maxheight, Math.max(0, bottom_left_y));
                            cropModel.bottomLeft = new Point(bottom_left_x, bottom_left_y);
                            cropModel.touchX = bottom_left_x;
                            cropModel.touchY = bottom_left_y;
                            break;
                        // 右下
                        case 4:
                            int bottom_right_x = cropModel.bottomRight.x + widthdiff;
                            int bottom_right_y = cropModel.bottomRight.y + heightdiff;
                            bottom_right_x = Math.min(maxwidth, Math.max(0, bottom_right_x));
                            bottom_right_y = Math.min(maxheight, Math.max(0,  bottom_right_y));
                            cropModel.bottomRight = new Point(bottom_right_x, bottom_right_y);
                            cropModel.touchX = bottom_right_x;
                            cropModel.touchY = bottom_right_y;
                            break;
                        // 上边：左上、右上只上下移动
                        case 22:
                            // Edge modes move both corners of that edge along one axis; the other
                            // coordinate is re-clamped unchanged, and the touch point stays at -1.
                            top_left_x = cropModel.topLeft.x;
                            top_left_y = cropModel.topLeft.y + heightdiff;
                            top_left_x = Math.min(maxwidth, Math.max(0, top_left_x));
                            top_left_y = Math.min(maxheight, Math.max(0, top_left_y));
                            cropModel.topLeft = new Point(top_left_x, top_left_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            top_right_x = cropModel.topRight.x;
                            top_right_y = cropModel.topRight.y + heightdiff;
                            top_right_x = Math.min(maxwidth, Math.max(0, top_right_x));
                            top_right_y = Math.min(maxheight, Math.max(0, top_right_y));
                            cropModel.topRight = new Point(top_right_x, top_right_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            break;
                        // 左边：左上、左下只左右移动
                        case 11:
                            // Each corner is clamped on its own, so at a border the edge can tilt;
                            // e.g. top-left x 5 and bottom-left x 30 moved by -10 become 0 and 20.
                            top_left_x = cropModel.topLeft.x + widthdiff;
                            top_left_y = cropModel.topLeft.y;
                            top_left_x = Math.min(maxwidth, Math.max(0, top_left_x));
                            top_left_y = Math.min(maxheight, Math.max(0, top_left_y));
                            cropModel.topLeft = new Point(top_left_x, top_left_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            bottom_left_x = cropModel.bottomLeft.x + widthdiff;
                            bottom_left_y = cropModel.bottomLeft.y;
                            bottom_left_x = Math.min(maxwidth, Math.max(0, bottom_left_x));
                            bottom_left_y = Math.min(maxheight, Math.max(0, bottom_left_y));
                            cropModel.bottomLeft = new Point(bottom_left_x, bottom_left_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            break;
                        // 右边：右上、右下只左右移动
                        case 44:
                            top_right_x = cropModel.topRight.x + widthdiff;
                            top_right_y = cropModel.topRight.y;
                            top_right_x = Math.min(maxwidth, Math.max(0, top_right_x));
                            top_right_y = Math.min(maxheight, Math.max(0, top_right_y));
                            cropModel.topRight = new Point(top_right_x, top_right_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            bottom_right_x = cropModel.bottomRight.x + widthdiff;
                            bottom_right_y = cropModel.bottomRight.y;
                            bottom_right_x = Math.min(maxwidth, Math.max(0, bottom_right_x));
                            bottom_right_y = Math.min(maxheight, Math.max(0,  bottom_right_y));
                            cropModel.bottomRight = new Point(bottom_right_x, bottom_right_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            break;
                        // 下边：左下、右下只上下移动
                        case 33:
                            bottom_left_x = cropModel.bottomLeft.x;
                            bottom_left_y = cropModel.bottomLeft.y + heightdiff;
                            bottom_left_x = Math.min(maxwidth, Math.max(0, bottom_left_x));
                            bottom_left_y = Math.min(maxheight, Math.max(0, bottom_left_y));
                            cropModel.bottomLeft = new Point(bottom_left_x, bottom_left_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            bottom_right_x = cropModel.bottomRight.x;
                            bottom_right_y = cropModel.bottomRight.y + heightdiff;
                            bottom_right_x = Math.min(maxwidth, Math.max(0, bottom_right_x));
                            bottom_right_y = Math.min(maxheight, Math.max(0,  bottom_right_y));
                            cropModel.bottomRight = new Point(bottom_right_x, bottom_right_y);
                            cropModel.touchX = -1;
                            cropModel.touchY = -1;
                            break;
                    }
                    // One redraw per handled move, after whichever corners changed.
                    invalidate();
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * 设置点
     */
    public void setPoint(int[] point) {
        // Unlike the constructor, this does not clamp to the bitmap. The locals shadow the fields,
        // so restoreCropRect still returns to the constructor's points.
        Point topLeft = new Point(point[0], point[1]);
        Point topRight = new Point(point[2], point[3]);
        Point bottomRight = new Point(point[4], point[5]);
        Point bottomLeft = new Point(point[6], point[7]);

        cropModel = new CropOverlayDrawable(context, topLeft, topRight, bottomRight, bottomLeft, bitmap);
        invalidate();
    }

    /**
     * 设置缩放比例
     */
    @Override
    public void setScaleY(float value) {
        // Forces a redraw after the vertical scale changes.
        super.setScaleY(value);
        invalidate();
    }

    public void setmovelistener(MyViewPager.MoveListener moveListener){
        this.moveListener = moveListener;
    }

}
