/*
 * Routes a view's touches into four hooks. Touches outside the view are consumed and go straight
 * to onTouchOutSide. Every other event goes through a GestureDetector, whose inner listener maps
 * single taps, long presses and upward flings onto onClick, onLongPress and onSwipeUp.
 */
package vn.tb.th.doubletapstar.customview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import vn.tb.th.doubletapstar.common.Utils;

/**
 * Turns raw touches into overridable hooks: onClick, onLongPress, onSwipeUp and onTouchOutSide.
 * All of them do nothing here, so a subclass picks which gestures to act on.
 */
public class OnTouch implements View.OnTouchListener {

    private GestureDetector gestureDetector;
    private Context mContext;

    public OnTouch(Context context) {
        this.mContext = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed;
        int action = event.getAction();
        // Outside touches are never fed to the detector, so they can't count as taps or flings.
        if (action == MotionEvent.ACTION_OUTSIDE) {
            consumed = true;
            onTouchOutSide();
        } else {
            consumed = gestureDetector.onTouchEvent(event);
        }
        return consumed;
    }

    public void onClick() {
    }

    public void onLongPress() {
    }

    public void onSwipeUp() {
    }

    public void onTouchOutSide() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The distance is in pixels and the velocity in pixels per second; a vertical fling must
         * exceed both before it counts.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // onClick runs on every tap-up, including the first tap of a double tap, because
            // onSingleTapUp doesn't wait for a second tap to be ruled out.
            onClick();
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            OnTouch.this.onLongPress();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                Utils.log("diffY " + diffY);
                // Example: a fling from y=400 to y=300 at velocityY -500 gives diffY -100. Both
                // checks pass, and because diffY is negative, onSwipeUp runs. A downward fling can
                // pass the checks but triggers nothing.
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY <= 0) {
                        onSwipeUp();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
