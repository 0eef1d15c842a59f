/*
 * Gesture listener whose only override returns true from onSingleTapUp, reporting every single tap
 * as handled.
 */
package fast.vappsstudio.browser;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
