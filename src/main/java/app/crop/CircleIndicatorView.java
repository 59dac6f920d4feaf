/*
 * Custom view that paints one filled, anti-aliased circle in the color passed to its constructor,
 * centered in the view.
 */
package app.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 描  述：小圆点控件
 */
public class CircleIndicatorView extends View {
    public Paint paint;
    public int color;

    public CircleIndicatorView(Context context, AttributeSet attributeSet, int color) {
        super(context, null);

        this.color = color;

        // 初始化画笔
        paint = new Paint();
    }

    /**
     * 控件自定义绘图
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true); // 设置抗锯齿
        paint.setColor(color); // 设置绘制颜色
        // The radius is half the canvas width, so a view wider than it is tall has its circle cut
        // off at the top and bottom.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);
    }
}
