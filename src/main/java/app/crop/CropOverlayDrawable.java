/*
 * Draws a crop editor over a bitmap: the whole canvas is dimmed, the bitmap is redrawn unshaded
 * inside the four-corner quad, and the quad gets an accent outline, round corner handles and a
 * pill-shaped handle at the middle of each edge. Callers move the corner Points or set
 * touchX/touchY and scale, then redraw; draw reads these public fields every time. The constructor
 * orders the corners with sortCorners so each corner field matches its position. Whenever a touch
 * point is set, a round loupe shows the bitmap around it at three times size, with a crosshair, in
 * a top corner away from the finger.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.jaldetor.camscan.R;

import java.util.ArrayList;

import app.util.AppUtils;

public class CropOverlayDrawable extends Drawable {
	/**
	 * Touch point in bitmap pixel coordinates; the loupe is hidden only while both are -1.
	 */
	public int touchX;
	public int touchY;
	
	/**
	 * Radius of the loupe circle and the base size for all handle sizes; the constructor replaces
	 * the 80.
	 */
	public int loupeSize = 80;
	public Path loupePath = new Path();
	public Matrix loupeMatrix = new Matrix();
	public Paint loupePaint = new Paint();
	
	/**
	 * After sortCorners each field names the corner at that position; the fields hold the caller's
	 * Point objects, not copies, so moving such a Point moves that corner.
	 */
	public Point topLeft;
	public Point bottomRight;
	public Point topRight;
	public Point bottomLeft;
	
	public int accentColor;
	public Bitmap sourceBitmap;

	public int handleRadius = 25;
	public int handleInnerRadius = 20;

	public int edgeHandleSize = 16;
	public Paint borderPaint;

	/**
	 * Divisor for handle sizes and stroke width in draw; any value other than exactly 1 takes the
	 * divided branch.
	 */
	public float scale;
	
	public CropOverlayDrawable(Context context, Point tl, Point tr, Point br, Point bl, Bitmap bitmap) {
		borderPaint = new Paint();
		borderPaint.setARGB(200, 50, 50, 50);
		borderPaint.setStrokeWidth(1);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(0xffffffff);
		
		touchY = -1;
		touchX = -1;
		topLeft = tl;
		bottomRight = br;
		topRight = tr;
		bottomLeft = bl;
        accentColor = context.getResources().getColor(R.color.colorAccent);
        
        WindowManager windowManager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Example: a 1080 by 1920 display gives loupeSize 108, handleRadius 27, handleInnerRadius
        // 24 (108/4.5) and edgeHandleSize 19 (108/5.5 = 19.6, truncated).
        loupeSize = Math.min(windowManager.getDefaultDisplay().getWidth(),windowManager.getDefaultDisplay().getHeight())/10;
        handleRadius = loupeSize/4;
        handleInnerRadius = (int)(loupeSize/4.5);
        edgeHandleSize = (int)(loupeSize/5.5);
        sourceBitmap = bitmap;
        // The circle is centred at (loupeSize, loupeSize), so it fills a 2*loupeSize square
        // starting at the origin; draw's translations rely on this.
        loupePath.addCircle(loupeSize, loupeSize, loupeSize, Path.Direction.CW);
        // The factor 3 here must match the touchX*3 and touchY*3 translation in draw, or the touch
        // point leaves the loupe's centre.
        loupeMatrix.setScale(3, 3);
        loupePaint.setColor(0xff000000);
        loupePaint.setStrokeWidth(3);
        loupePaint.setStrokeCap(Paint.Cap.ROUND);
        loupePaint.setAntiAlias(true);
        loupePaint.setStyle(Style.STROKE);

        sortCorners();
	}
	
	// The two corners with the smallest y form the top pair; each pair is then ordered by x.
	public void sortCorners()
	{
		ArrayList<Point> list = new ArrayList<Point>();

    	list.add(topLeft);
    	list.add(topRight);
    	list.add(bottomLeft);
    	list.add(bottomRight);
    	
    	Point temp1 = new Point();
    	Point temp2 = new Point();
    	Point temp3 = new Point();
    	Point temp4 = new Point();
    	
    	// First pass finds the lowest y; the strict comparison keeps the earliest list entry on a
    	// tie.
    	temp1=list.get(0);
    	int index=0;
        
    	for(int j = 1; j < 4; j++)
    	{
    		if(temp1.y>list.get(j).y)
    		{
    			temp1=list.get(j);
    			index=j;
    		}
    	}
    	
    	// index is an int, so this removes by position, dropping exactly the chosen Point even if
    	// another Point has equal coordinates.
    	list.remove(index);
    	temp2=list.get(0);
    	index=0;
    	
    	for(int j = 1; j < 3; j++)
    	{
    		if(temp2.y>list.get(j).y)
    		{
    			temp2=list.get(j);
    			index=j;
    		}
    	}
    	
    	list.remove(index);
    	// The two Points left over form the bottom pair.
    	temp3=list.get(0);
    	temp4=list.get(1);
    	
    	// Equal x goes to the else branch, so temp2 becomes the left corner. Example:
    	// (10,5),(90,8),(85,95),(12,90) gives top (10,5),(90,8), bottomLeft (12,90) and
    	// bottomRight (85,95).
    	if(temp1.x < temp2.x)
    	{
    		topLeft=temp1;
    		topRight=temp2;
    	}
    	else
    	{
    		topLeft=temp2;
    		topRight=temp1;
    	}
    	if(temp3.x < temp4.x)
    	{
    		bottomLeft=temp3;
    		bottomRight=temp4;
    	}
    	else
    	{
    		bottomLeft=temp4;
    		bottomRight=temp3;
    	}

    }

	@Override
	public void draw(Canvas canvas) {
		
		// Example with loupeSize 108 and scale 2: 27/2f = 13.5, so handleRadius is 13; 24/2 gives
		// 12; 19.6/2 gives 9.
		if(scale!=1) {
			handleRadius = (int)((loupeSize/4)/scale);
			handleInnerRadius = (int)(loupeSize/4.5/scale);
			edgeHandleSize = (int)(loupeSize/5.5/scale);
		}else{
			handleRadius = loupeSize/4;
			handleInnerRadius = (int)(loupeSize/4.5);
			edgeHandleSize = (int)(loupeSize/5.5);
		}
		
		int strokeWidth = 4;
		
		if(scale !=1) {
			// With scale 2 the stroke is 2; scales above 4 truncate it to 0, a hairline.
			strokeWidth = (int)(4f/scale);
		}
		Path path = new Path();
		Paint linePaint = new Paint();

		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeCap(Cap.ROUND);
		linePaint.setAntiAlias(true);
		linePaint.setColor(
			Color.rgb(30,35,66));
		linePaint.setStrokeWidth(strokeWidth);
        // Dims everything first; the clipped redraw below then uncovers only the quad, so the area
        // outside the crop stays shaded.
        canvas.drawColor(0x88333333);

		canvas.save();
		Path clipPath = new Path();

		clipPath.moveTo(topLeft.x, topLeft.y);
		clipPath.lineTo(topRight.x, topRight.y);
		clipPath.lineTo(bottomRight.x, bottomRight.y);
		clipPath.lineTo(bottomLeft.x, bottomLeft.y);
		clipPath.lineTo(topLeft.x, topLeft.y);
		clipPath.close();

		canvas.clipPath(clipPath);
		// The bitmap is drawn with an identity matrix, so the corner coordinates are bitmap pixel
		// coordinates.
		canvas.drawBitmap(sourceBitmap, new Matrix(), null);
		// Restoring lifts the clip so handles and the loupe can draw outside the quad.
		canvas.restore();
		
		linePaint.setStyle(Style.FILL);
		linePaint.setColor(accentColor);
		linePaint.setAntiAlias(true);

        // Adds anti-aliasing and bitmap filtering to the paints of later draws on this canvas,
        // including the magnified loupe bitmap.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        
		path.moveTo(topLeft.x,topLeft.y);
		path.lineTo(topRight.x,topRight.y);
		path.lineTo(bottomRight.x,bottomRight.y);
		path.lineTo(bottomLeft.x,bottomLeft.y);
		path.close();
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(accentColor);
		canvas.drawPath(path, linePaint);
		
		// draw marker circles
		linePaint.setStyle(Style.FILL);
		linePaint.setColor(accentColor);
		linePaint.setAntiAlias(true);

		canvas.drawCircle(topLeft.x, topLeft.y, handleRadius, linePaint);
		canvas.drawCircle(topRight.x, topRight.y, handleRadius, linePaint);
		canvas.drawCircle(bottomLeft.x, bottomLeft.y, handleRadius, linePaint);
		canvas.drawCircle(bottomRight.x, bottomRight.y, handleRadius, linePaint);
		
		// White discs over the accent discs leave an accent ring of handleRadius minus
		// handleInnerRadius, e.g. 27 - 24 = 3.
		linePaint.setColor(
			Color.rgb(250,250,250));
		canvas.drawCircle(topLeft.x, topLeft.y, handleInnerRadius, linePaint);
		canvas.drawCircle(topRight.x, topRight.y, handleInnerRadius, linePaint);
		canvas.drawCircle(bottomLeft.x, bottomLeft.y, handleInnerRadius, linePaint);
		canvas.drawCircle(bottomRight.x, bottomRight.y, handleInnerRadius, linePaint);

		Paint edgePaint = new Paint();
		
		edgePaint.setStyle(Style.FILL);
		edgePaint.setColor(accentColor);
		edgePaint.setAntiAlias(true);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		// Top edge
		canvas.save();
		// Angle of the edge from topRight toward topLeft; a level edge gives 180 degrees, which
		// leaves a symmetric rect looking the same.
		double degrees = Math.atan2(topLeft.y - topRight.y, topLeft.x - topRight.x) * 180 / Math.PI;
		edgePaint.setStyle(Style.FILL);
		edgePaint.setAntiAlias(true);
		// Rotating about the edge's centre lets the rect below be built axis-aligned and still lie
		// along the edge.
		canvas.rotate(
			(float) degrees,
			AppUtils.subtractDivideAdd(topRight.x, topLeft.x, 2, topLeft.x),
			AppUtils.subtractDivideAdd(topRight.y, topLeft.y, 2, topLeft.y));
		// The rect is 6*edgeHandleSize long and 2*edgeHandleSize thick around that centre, e.g.
		// 114 by 38 when edgeHandleSize is 19.
		RectF r = new RectF(
					AppUtils.subtractDivideAdd(topRight.x, topLeft.x, 2, topLeft.x) - (edgeHandleSize * 3),
					(topRight.y - topLeft.y) / 2 + topLeft.y - edgeHandleSize,
					AppUtils.subtractDivideAdd(topRight.x, topLeft.x, 2, topLeft.x) + (edgeHandleSize * 3),
					(topRight.y - topLeft.y) / 2 + topLeft.y + edgeHandleSize);
		canvas.drawRoundRect(r, edgeHandleSize, edgeHandleSize, edgePaint);
		
		// Inner rect
		r = new RectF(
					AppUtils.subtractDivideAdd(topRight.x, topLeft.x, 2, topLeft.x) - (edgeHandleSize * 3 - 4),
					AppUtils.subtractDivideAdd(topRight.y, topLeft.y, 2, topLeft.y) - (edgeHandleSize - 4),
					AppUtils.subtractDivideAdd(topRight.x, topLeft.x, 2, topLeft.x) + (edgeHandleSize * 3) - 4,
					(topRight.y - topLeft.y) / 2 + topLeft.y + edgeHandleSize - 4);

		// linePaint is still white fill, so this smaller rect, 4 shorter at each x end and 4
		// higher at the bottom, leaves an accent border around a white pill.
		canvas.drawRoundRect(r, edgeHandleSize - 4, edgeHandleSize - 4, linePaint);
		canvas.restore();
		
		// Left edge
		canvas.save();
		// A vertical left edge, with topLeft above bottomLeft, gives atan2(negative, 0) = -90
		// degrees, turning the wide rect upright.
		degrees = Math.atan2(topLeft.y - bottomLeft.y, topLeft.x - bottomLeft.x) * 180 / Math.PI;
		canvas.rotate(
			(float) degrees,
			AppUtils.subtractDivideAdd(bottomLeft.x, topLeft.x, 2, topLeft.x),
			AppUtils.subtractDivideAdd(bottomLeft.y, topLeft.y, 2, topLeft.y));
		r = new RectF(
					AppUtils.subtractDivideAdd(bottomLeft.x, topLeft.x, 2, topLeft.x) - edgeHandleSize * 3,
					(bottomLeft.y - topLeft.y) / 2 + topLeft.y - edgeHandleSize,
					AppUtils.subtractDivideAdd(bottomLeft.x, topLeft.x, 2, topLeft.x) + edgeHandleSize * 3,
					(bottomLeft.y - topLeft.y) / 2 + topLeft.y + edgeHandleSize);
		canvas.drawRoundRect(r, edgeHandleSize, edgeHandleSize, edgePaint);
		
		// Inner rect
		r = new RectF(
					AppUtils.subtractDivideAdd(bottomLeft.x, topLeft.x, 2, topLeft.x) - (edgeHandleSize * 3 - 4),
					AppUtils.subtractDivideAdd(bottomLeft.y, topLeft.y, 2, topLeft.y) - (edgeHandleSize - 4),
					AppUtils.subtractDivideAdd(bottomLeft.x, topLeft.x, 2, topLeft.x) + (edgeHandleSize * 3) - 4,
					(bottomLeft.y - topLeft.y) / 2 + topLeft.y + edgeHandleSize - 4);
		canvas.drawRoundRect(r, edgeHandleSize - 4, edgeHandleSize - 4, linePaint);
		canvas.restore();
		
		// Bottom edge
		canvas.save();
		// A level bottom edge gives 0 degrees, so no turn is needed.
		degrees = Math.atan2(bottomRight.y - bottomLeft.y, bottomRight.x - bottomLeft.x) * 180 / Math.PI;
		canvas.rotate(
			(float) degrees,
			AppUtils.subtractDivideAdd(bottomLeft.x, bottomRight.x, 2, bottomRight.x),
			AppUtils.subtractDivideAdd(bottomLeft.y, bottomRight.y, 2, bottomRight.y));
		r = new RectF(
					AppUtils.subtractDivideAdd(bottomLeft.x, bottomRight.x, 2, bottomRight.x) - edgeHandleSize * 3,
					(bottomLeft.y - bottomRight.y) / 2 + bottomRight.y - edgeHandleSize,
					AppUtils.subtractDivideAdd(bottomLeft.x, bottomRight.x, 2, bottomRight.x) + edgeHandleSize * 3,
					(bottomLeft.y - bottomRight.y) / 2 + bottomRight.y + edgeHandleSize);
		canvas.drawRoundRect(r, edgeHandleSize, edgeHandleSize, edgePaint);
		
		// Inner rect
		r = new RectF(
					AppUtils.subtractDivideAdd(bottomLeft.x, bottomRight.x, 2, bottomRight.x) - (edgeHandleSize * 3 - 4),
					AppUtils.subtractDivideAdd(bottomLeft.y, bottomRight.y, 2, bottomRight.y) - (edgeHandleSize - 4),
					AppUtils.subtractDivideAdd(bottomLeft.x, bottomRight.x, 2, bottomRight.x) + (edgeHandleSize * 3) - 4,
					(bottomLeft.y - bottomRight.y) / 2 + bottomRight.y + edgeHandleSize - 4);
		canvas.drawRoundRect(r, edgeHandleSize - 4, edgeHandleSize - 4, linePaint);
		canvas.restore();
		
		// Right edge
		canvas.save();
		// A vertical right edge, with bottomRight below topRight, gives 90 degrees.
		degrees = Math.atan2(bottomRight.y - topRight.y, bottomRight.x - topRight.x) * 180 / Math.PI;
		canvas.rotate(
			(float) degrees,
			AppUtils.subtractDivideAdd(topRight.x, bottomRight.x, 2, bottomRight.x),
			AppUtils.subtractDivideAdd(topRight.y, bottomRight.y, 2, bottomRight.y));
		r = new RectF(
					AppUtils.subtractDivideAdd(topRight.x, bottomRight.x, 2, bottomRight.x) - edgeHandleSize * 3,
					(topRight.y - bottomRight.y) / 2 + bottomRight.y - edgeHandleSize,
					AppUtils.subtractDivideAdd(topRight.x, bottomRight.x, 2, bottomRight.x) + edgeHandleSize * 3,
					(topRight.y - bottomRight.y) / 2 + bottomRight.y + edgeHandleSize);
		canvas.drawRoundRect(r, edgeHandleSize, edgeHandleSize, edgePaint);
		
		// Inner rect
		r = new RectF(
					AppUtils.subtractDivideAdd(topRight.x, bottomRight.x, 2, bottomRight.x) - (edgeHandleSize * 3 - 4),
					AppUtils.subtractDivideAdd(topRight.y, bottomRight.y, 2, bottomRight.y) - (edgeHandleSize - 4),
					AppUtils.subtractDivideAdd(topRight.x, bottomRight.x, 2, bottomRight.x) + (edgeHandleSize * 3) - 4,
					(topRight.y - bottomRight.y) / 2 + bottomRight.y + edgeHandleSize - 4);
		canvas.drawRoundRect(r, edgeHandleSize - 4, edgeHandleSize - 4, linePaint);
		canvas.restore();
		
		//loupe
		
		canvas.save();
		
		// Any set coordinate shows the loupe; the outer save and the restore at the end keep this
		// block's canvas changes from leaking.
		if(touchY != -1 || touchX != -1)
		{
			
			canvas.save();
			// A touch in the bitmap's top-left quarter puts the loupe at the top right, e.g. x =
			// 1000 - 216 - 10 = 774 for a 1000-wide bitmap and loupeSize 108; any other touch puts
			// it at (10, 10).
			if(touchX<sourceBitmap.getWidth()/2 && touchY<sourceBitmap.getHeight()/2) {
				canvas.translate(sourceBitmap.getWidth() - loupeSize * 2 - 10, 10);
			}
			else{
				canvas.translate(10, 10);
			}
			loupePaint.setColor(0xffffffff);
			loupePaint.setStrokeWidth(5);
			// The white ring is stroked before clipping so its outer half stays visible.
			canvas.drawPath(loupePath, loupePaint);
			loupePaint.setColor(0xff000000);
			loupePaint.setStrokeWidth(3);
			canvas.clipPath(loupePath);
			// The matrix scales pixel (touchX, touchY) to three times its coordinates, and this
			// shift moves it to the circle centre. Example: touch (50,40), loupeSize 108: shift
			// (-42,-12), so (150,120) lands on (108,108).
			canvas.translate((loupeSize-(touchX*3)),loupeSize-(touchY*3));
			canvas.drawBitmap(sourceBitmap, loupeMatrix, null);
			// Restoring drops both the clip and the magnifying translation before the accent ring
			// is drawn.
			canvas.restore();
			
			// The same corner choice is repeated so the accent ring lands exactly on the white
			// one. It is drawn after the magnified bitmap, which covered the white ring's inner
			// half.
			canvas.save();
			if(touchX<sourceBitmap.getWidth()/2 && touchY<sourceBitmap.getHeight()/2) {
				canvas.translate(sourceBitmap.getWidth() - loupeSize * 2 - 10, 10);
			}
			else{
				canvas.translate(10, 10);
			}
			loupePaint.setColor(accentColor);
			loupePaint.setStrokeWidth(5);
			canvas.drawPath(loupePath, loupePaint);
			// Leaves loupePaint black at width 2 for the crosshair lines below.
			loupePaint.setColor(0xff000000);
			loupePaint.setStrokeWidth(2);
			canvas.restore();
			
			if(touchX<sourceBitmap.getWidth()/2 && touchY<sourceBitmap.getHeight()/2) {
				// Without a translation these use the loupe centre directly: width - loupeSize -
				// 10, e.g. 882, and loupeSize + 10. Each arm reaches 15 pixels either way.
				canvas.drawLine(sourceBitmap.getWidth() - loupeSize - 10 - 15, loupeSize + 10, sourceBitmap.getWidth() - loupeSize - 10 + 15, loupeSize+ 10, loupePaint);
				canvas.drawLine(sourceBitmap.getWidth() - loupeSize - 10, loupeSize - 15 + 10, sourceBitmap.getWidth() - loupeSize - 10, loupeSize + 15 + 10, loupePaint);
			}
			else{
				canvas.drawLine(loupeSize - 15 + 10, loupeSize + 10, loupeSize + 15 + 10, loupeSize + 10, loupePaint);
				canvas.drawLine(loupeSize + 10, loupeSize - 15 + 10, loupeSize + 10, loupeSize + 15 + 10, loupePaint);
			}
		}
		canvas.restore();
	}

	/**
	 * Alpha and colour-filter requests are ignored; the paints' own colours are always used.
	 */
	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf){}

	/**
	 * Reports unknown opacity, since the drawing mixes a translucent shade with opaque shapes.
	 */
	@Override
	public int getOpacity() {return PixelFormat.UNKNOWN;}
}
