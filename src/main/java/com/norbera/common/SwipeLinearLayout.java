/*
 * Makes a LinearLayout report horizontal flings and single taps to a listener, by feeding its own
 * touch events through a GestureDetector whose inner listener classifies them.
 */
package com.norbera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.norbera.common.Utils.LogUtil;

public class SwipeLinearLayout extends LinearLayout {

    public interface OnSwipeListener {
        void onSwipeRight();

        void onSwipeLeft();

        void onSingleTapUp(int x, int y, View v);
    }

    private GestureDetector gestureDetector;
    private OnSwipeListener listener;

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector (context, new LeftRightSwipeListener());
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the gesture from its first event, so the later moves and the lift
        // also arrive here for the detector.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children get touches first and only touches they leave unhandled
        // reach onTouchEvent.
        return false;
    }

    private class LeftRightSwipeListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels and the velocity threshold is in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Raw coordinates are relative to the screen, not to this layout.
            int eventX = (int)e.getRawX();
            int eventY = (int)e.getRawY();
            LogUtil.i ("LeftRightSwipeListener", "onSingleTapUp");

            listener.onSingleTapUp (eventX,eventY,SwipeLinearLayout.this);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is not treated as a horizontal
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // A finger moving left leads to onSwipeRight: starting at x 400 and ending at x
                // 250 gives 150 px, which is over 120, so it fires when |velocityX| is above 100.
                // The method returns false whether or not a swipe was reported.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    listener.onSwipeRight();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    listener.onSwipeLeft();
                }
            } catch (Exception e) {

            }

            return false;
        }
    }
}
