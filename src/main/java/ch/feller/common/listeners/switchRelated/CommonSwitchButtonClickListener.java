/*
 * Base touch listener that turns down, up and cancel events into calls to overridable hooks:
 * onTouchDown, onClick, onLongClick and onLongClickRelease, each doing nothing by default.
 * ACTION_DOWN posts a 500 ms runnable that re-enters onTouch with a null event to detect a long
 * press, unless onTouchDown returns true. Subclasses use switchId to find their switch.
 */
package ch.feller.common.listeners.switchRelated;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class CommonSwitchButtonClickListener
        implements View.OnTouchListener
{
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    protected long switchId;

    private boolean isPressed;
    /**
     * True when onTouchDown claimed the press. Then no long-press timer runs, and a cancel counts
     * as a click.
     */
    private boolean isTouchedDown;
    private boolean isLongPressed;
    private Handler longPressHandler;

    public CommonSwitchButtonClickListener()
    {

    }

    public CommonSwitchButtonClickListener(long switchId)
    {
        this.switchId = switchId;
    }

    public void onClick(View v) {

    }

    public boolean onLongClick(View v)
    {
        return false;
    }

    public void onLongClickRelease(View v)
    {

    }

    /**
     * Returning true skips long-press detection for this touch.
     */
    public boolean onTouchDown(View v)
    {
        return false;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event)
    {
        // Non-clickable views are ignored, including the delayed null-event check, so no long
        // press is recorded if the view stops being clickable within 500 ms.
        if (!v.isClickable())
        {
            return false;
        }

        boolean isClick = false;
        boolean isLongRelease = false;

        // A null event is the delayed long press check
        if (event == null)
        {
            isLongPressed = isPressed;
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            isTouchedDown = onTouchDown(v);
            if (!isTouchedDown)
            {
                longPressHandler = new Handler();
                longPressHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CommonSwitchButtonClickListener.this.onTouch(v, null);
                    }
                }, 500);
            }
            isPressed = true;
            v.setPressed(true);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (longPressHandler != null)
            {
                // Clears every pending message on this handler and then drops it, so a late
                // runnable cannot mark a long press.
                longPressHandler.removeCallbacksAndMessages(null);
                longPressHandler = null;
            }

            if (isLongPressed)
            {
                isLongPressed = false;
                isLongRelease = true;
            }
            else
            {
                isClick = true;
            }

            isPressed = false;
            isTouchedDown = false;
            v.setPressed(false);
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (longPressHandler != null)
            {
                longPressHandler.removeCallbacksAndMessages(null);
                longPressHandler = null;
            }

            if (isLongPressed)
            {
                isLongPressed = false;
                isLongRelease = true;
            }

            isPressed = false;
            v.setPressed(false);

            // Unlike a plain cancel, a cancelled press that onTouchDown claimed still fires
            // onClick.
            if (isTouchedDown)
            {
                isTouchedDown = false;
                isClick = true;
            }
        }
        else
        {
            return false;
        }

        if (isClick)
        {
            onClick(v);
        }
        else if (isLongPressed)
        {
            // The hook's answer decides the rest of the gesture. True keeps isLongPressed, so the
            // release calls onLongClickRelease; false clears it, so the release calls onClick. The
            // value returned from this null-event call goes back to the runnable, which ignores
            // it.
            isLongPressed = onLongClick(v);
            return isLongPressed;
        }
        else if (isLongRelease)
        {
            onLongClickRelease(v);
        }

        return true;
    }
}
