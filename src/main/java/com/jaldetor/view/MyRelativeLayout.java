/*
 * Lets a filter panel close when the user touches outside it. While the panel is showing, touches
 * outside it are intercepted and sent to onTouchEvent, which hides the panel. Touches inside the
 * panel still reach its children.
 */
package com.jaldetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaldetor.camscan.R;

public class MyRelativeLayout extends RelativeLayout {

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		 LinearLayout filterPanel = findViewById(R.id.showfilter_lin); 
		 if(filterPanel != null && filterPanel.isShown() ) { 
		int []conPos = new int[2];//用来存储控件在屏幕上的位置
				  filterPanel.getLocationOnScreen(conPos);
				  int x=(int) ev.getRawX();
				  int y=(int) ev.getRawY();
				  // Raw event coordinates are screen-based, like getLocationOnScreen. The
				  // comparisons are strict, so a touch exactly on the panel's edge counts as
				  // outside.
				  if(x>conPos[0] && y>conPos[1] && x<conPos[0]+filterPanel.getWidth() && y<conPos[1]+filterPanel.getHeight()){
				  //如果在控件的范围内，不拦截，直接返回false
				  return false;
				  }else{
		  //如果在布局外了，直接返回true，不在进行任何响应
		  return true;
				  }
				  
				 }
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LinearLayout lytFilter = findViewById(R.id.showfilter_lin);
		if (null == lytFilter) {
			return super.onTouchEvent(event);
		}
		// Any touch that reaches this layout hides the panel, whether it was intercepted or left
		// unhandled by the children.
		lytFilter.setVisibility(View.GONE);
		return super.onTouchEvent(event);
	}
}
