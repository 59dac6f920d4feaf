/*
 * ViewPager whose swipe paging can be switched off: while moveLocked is set, touches are never
 * intercepted, so children keep them and no page drag starts.
 */
package com.jaldetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
	public boolean moveLocked;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// An exception thrown by the superclass's interception is swallowed and treated as no
		// interception.
		try {
			if (moveLocked) {
				return false;
			}
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
	}

	public void setMoveLocked(boolean locked) {
		moveLocked = locked;
	}

	public interface MoveListener {
	}

	public void setmovelistener(MoveListener l) {

	}
}
