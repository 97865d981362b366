package com.fenvibex.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Layout of the play screens that hands every touch to the screen's gesture detector first,
 * so that flings anywhere on it reach the listener while the children still get their taps.
 */
public class SwipeLayout extends LinearLayout {

	/**
	 * Set by the screen; while null, touches pass straight to the children.
	 */
	public GestureDetector gestureDetector;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			// The detector's result is ignored: every event still goes on to the children, so a
			// fling never swallows a tap.
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
