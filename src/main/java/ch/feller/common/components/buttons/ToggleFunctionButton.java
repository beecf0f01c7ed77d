package ch.feller.common.components.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

/**
 * Represents functional button with long press flag and switchable symbols or text.
 */
public class ToggleFunctionButton extends ImageButton {
    private String icon;
    private String text;
    private double value;
    private boolean longPressed;
    private int blinkCounter;

    /**
     * Constructor calls super.
     * @param context the app context
     */
    public ToggleFunctionButton(final Context context) {
        super(context);
    }

    /**
     * Constructor calls super.
     * @param context the app context
     * @param attrs attributes
     */
    public ToggleFunctionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor calls super.
     * @param context the app context
     * @param attrs attributes
     * @param defStyle styles
     */
    public ToggleFunctionButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Draws icon from font, tinted with the color from color.xml
     * @param symbolCode symbol code to load
     * @param value state value, activated if greater than 0
     */
    public void setIcon(String symbolCode, double value) {
        // The drawable is rebuilt only when the symbol changes or either side is null, so repeated
        // calls with the same symbol just update the activated state.
        if (this.icon == null || symbolCode == null || !symbolCode.equals(this.icon)) {
            this.icon = symbolCode;
            updateDrawable();
        }
        if (value > 0) {
            setActivated(true);
        } else {
            setActivated(false);
        }
    }

    /**
     * Draws a bitmap on button.
     * @param text the text to write
     * @param value set state value to cache
     */
    public void setText(String text, double value) {
        // Only setText caches the value; setIcon does not touch it.
        this.value = value;
        if (this.text == null || text == null || !text.equals(this.text)) {
            this.text = text;
            updateDrawable();
        }
        if (value > 0) {
            setActivated(true);
        } else {
            setActivated(false);
        }
    }

    private void updateDrawable() {
        final StateListDrawable stateDrawable = new StateListDrawable();
        final int color = ContextCompat.getColor(
                getContext(), R.color.fellerWhite
        );

        Drawable drawable = null;
        // An icon takes precedence over text when both are set.
        if (this.icon != null) {
            drawable = GraphicsUtils.getTintedIcon(
                    this.icon,
                    color,
                    getContext()
            );
        } else if (this.text != null) {
            drawable = writeOnDrawable(color, R.drawable.empty_icon, this.text);
        }

        // Every state maps to the same drawable, so the image itself never changes with state; any
        // visual difference comes from the view's own background or alpha.
        if (drawable != null) {
            stateDrawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_pressed}, drawable);
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);
            stateDrawable.addState(new int[]{android.R.attr.state_activated}, drawable);
            stateDrawable.addState(new int[]{}, drawable);
            setImageDrawable(stateDrawable);
        }

    }

    /**
     * Creates and returns a drawable with text written on it.
     * @param color text color
     * @param drawableResourceId drawable to transform
     * @param text text to write
     * @return Drawable with written text
     */
    public BitmapDrawable writeOnDrawable(final int color, int drawableResourceId, String text){

        final Bitmap bitMap = BitmapFactory.decodeResource(
                getResources(),
                drawableResourceId
        ).copy(Bitmap.Config.ARGB_8888, true);

        // Text starts at half the bitmap height; for three or more characters it shrinks to two
        // thirds of that, e.g. 96 px high gives 48, then 32.
        int textSize = bitMap.getHeight() / 2;

        if (text != null && text.length() > 2) {
            // Set font little bit smaller for 3 and more characters
            textSize = textSize * 2 / 3;
        }

        final Paint paint  = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);

        final Rect bounds = new Rect();
        // Throws NullPointerException on null text; the earlier null check only guards the size
        // reduction.
        paint.getTextBounds(text, 0, text.length(), bounds);

        final Canvas canvas = new Canvas(bitMap);

        // Text is horizontally and vertically centered
        final int x = (bitMap.getWidth() - bounds.width()) / 2;
        // Adding the bounds height moves the baseline down so the glyphs sit centered vertically.
        final int y = (bitMap.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x, y, paint);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitMap);

        return bitmapDrawable;
    }

    /**
     * Change icon state for blinking.
     * @param state state to change
     */
    private void changeState(int state) {
        // Both branches may run when icon and text are set, each reapplying the same activated
        // state.
        if (getIcon() != null) {
            setIcon(getIcon(), state);
        }

        if (getText() != null) {
            setText(getText(), state);
        }
    }

    /**
     * Icon is blinking on and off.
     * @param count the count of times to blink
     * @param delay delay between state changes
     */
    public void blink(final int count, int delay) {
        Runnable turnOnAction = new Runnable() {
            @Override
            public void run() {
                changeState(1);
            }
        };

        Runnable turnOffAction = new Runnable() {
            @Override
            public void run() {
                changeState(0);
            }
        };

        // Cycle i turns on at 2i·delay and off at (2i+1)·delay, e.g. delay 200 with count 2 gives
        // on 0, off 200, on 400, off 600; the button ends deactivated.
        for (int i = 0; i < count; i++) {
            postDelayed(turnOnAction, delay * i * 2);
            postDelayed(turnOffAction, (i * 2 + 1) * delay);
        }
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public boolean isLongPressed() {
        return longPressed;
    }

    public void setLongPressed(boolean longPressed) {
        this.longPressed = longPressed;
    }
}
