/*
 * Forwards each touch to every added delegate and reports it handled if any one did, letting one
 * view hold several delegates.
 */
package ch.feller.common.components;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each touch to every added delegate, as a view can hold only one TouchDelegate.
 */
public class TouchDelegateComposite extends TouchDelegate {
    private final List<TouchDelegate> delegates = new ArrayList<>();

    public TouchDelegateComposite(View view) {
        // The empty Rect leaves touch selection entirely to the added delegates.
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        delegates.add(delegate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (TouchDelegate delegate : delegates) {
            // a delegate moves the event onto its view, so each one gets its own copy
            MotionEvent copy = MotionEvent.obtain(event);
            // Calling the delegate before || makes every delegate see the event, even after
            // another has handled it.
            handled = delegate.onTouchEvent(copy) || handled;
            copy.recycle();
        }
        return handled;
    }
}
