/*
 * Turns touch events on a view into four swipe callbacks. onTouch feeds each event to a
 * GestureDetector, whose FlingListener claims each down event so the detector keeps receiving the
 * gesture, then classifies every fling by its dominant axis. Subclasses override the empty onSwipe
 * methods to act.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new FlingListener());
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result becomes the touch result, so the view consumes events the listener
        // claims.
        return detector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event keeps the rest of the gesture flowing to the
            // detector; without it no fling would be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // e1 can be null on some platform versions; the exception is caught and the fling is
            // reported unhandled.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // Equal horizontal and vertical distances fall to the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Distance must exceed 100 pixels and speed 100 pixels per second; diffX -150,
                    // diffY 40, velocityX -800 calls onSwipeLeft.
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }

    }

}
