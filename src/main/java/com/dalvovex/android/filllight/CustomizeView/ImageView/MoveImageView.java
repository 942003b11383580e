/*
 * Lets the user drag the image inside its parent. A down event records the finger's raw screen
 * position. Each move shifts the view's edges by the change since the last event, clamps them into
 * the parent's bounds and lays the view out there.
 */
package com.dalvovex.android.filllight.CustomizeView.ImageView;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MoveImageView extends AppCompatImageView
{
	/**
	 * Raw screen coordinates of the previous event, refreshed after every move so each delta is
	 * incremental.
	 */
	private int lastX = 0;
	private int lastY = 0;

	private final static String TAG = "WatermarkImageView";

	public MoveImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Drags the view by raw screen deltas, clamped to the parent's real size.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;

				int left = getLeft() + dx;
				int top = getTop() + dy;
				int right = getRight() + dx;
				int bottom = getBottom() + dy;
				int parentWidth = ((View) getParent()).getWidth();
				int parentHeight = ((View) getParent()).getHeight();

				if (left < 0) {
					left = 0;
					right = left + getWidth();
				}
				// Example: parent 500 wide, view 100 wide, right 530 becomes 500 and left 400.
				if (right > parentWidth) {
					right = parentWidth;
					left = right - getWidth();
				}
				if (top < 0) {
					top = 0;
					bottom = top + getHeight();
				}
				if (bottom > parentHeight) {
					bottom = parentHeight;
					top = bottom - getHeight();
				}

				layout(left, top, right, bottom);

				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
		}
		// Consuming every event, including the down, keeps move events coming.
		return true;
	}
}
