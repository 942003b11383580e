/*
 * Lays both children at the top-left at their measured sizes and moves the home view only through
 * translationX animations, so a re-layout never undoes an open slide. While open, a touch at or
 * right of the home view's current left edge is taken from the children and consumed. Lifting the
 * finger there closes the menu and notifies the show listener. Touches on the exposed menu still
 * reach it.
 */
package com.dalvovex.android.filllight.ui.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the side menu (child 0) under the home view (child 1); open() slides the home view aside
 * by the menu's width, and a tap on the home view slides it back.
 */
public class FlipperLayout extends ViewGroup {
    public static final int SCREEN_STATE_CLOSE = 0, SCREEN_STATE_OPEN = 1;
    private static final int DURATION = 300;
    private int mScreenState = SCREEN_STATE_CLOSE;
    private onUgcShowListener mOnUgcShowListener;

    public interface OnOpenListener {
        void open();
    }

    public interface onUgcShowListener {
        void show();
    }

    public FlipperLayout(Context context) {
        super(context);
    }

    public void setOnUgcShowListener(onUgcShowListener listener) {
        mOnUgcShowListener = listener;
    }

    public int getScreenState() {
        return mScreenState;
    }

    public void open() {
        mScreenState = SCREEN_STATE_OPEN;
        // The offset is the menu's measured width, so this must run after measurement; the state
        // changes at once while the slide takes 300 ms.
        getChildAt(1).animate().translationX(getChildAt(0).getMeasuredWidth()).setDuration(DURATION);
    }

    private void close() {
        mScreenState = SCREEN_STATE_CLOSE;
        getChildAt(1).animate().translationX(0).setDuration(DURATION);
        if (mOnUgcShowListener != null)
            mOnUgcShowListener.show();
    }

    private boolean onHome(MotionEvent ev) {
        // getX includes translationX, so the boundary follows the moved edge: with a 240 px menu
        // and home slid by it, a touch at x 120 passes through and one at x 290 is taken.
        return mScreenState == SCREEN_STATE_OPEN && ev.getX() >= getChildAt(1).getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onHome(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!onHome(event))
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP)
            close();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
