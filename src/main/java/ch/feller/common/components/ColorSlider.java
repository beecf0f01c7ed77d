/*
 * Draws a round color wheel and turns touches on it into hue, saturation, angle and kelvin values.
 * onSizeChanged builds the wheel bitmap that onDraw copies to the center, so it must run before
 * the first draw; setKelvinMode rebuilds the bitmap once a size is known. In kelvin mode the outer
 * ring runs clockwise from the top through the kelvin color table, with white gaps at both ends
 * and a solid white inner disk. In plain mode the wheel shows hues that fade to white at the
 * center. Touches update all four values at once and fire one callback while dragging and another
 * on release.
 */
package ch.feller.common.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ch.feller.common.listeners.switchRelated.ItemChangedCallback;
import ch.feller.common.utils.graphics.ColorUtils;

/**
 * A view which allows the user to select a color. Supports a kelvin/plain color mode
 */
public class ColorSlider extends View  {

    /**
     * Called when the finger lifts (ACTION_UP), not on cancel.
     */
    public void setOnColorChangedListener(ItemChangedCallback listener)
    {
        colorChangedCallback = listener;
    }

    /**
     * Called on every ACTION_DOWN and ACTION_MOVE, after the four values have been updated.
     */
    public void setOnColorChangeListener(ItemChangedCallback listener)
    {
        colorChangeCallback = listener;
    }


    public static int DEFAULT_KELVIN_VALUE = 6500;
    public static int MIN_KELVIN_VALUE = 1000;
    public static int MAX_KELVIN_VALUE = 8000;
    /**
     * These are fractions of a full turn: 0.05 and 0.95 equal 18° and 342°, the clamp used in
     * onTouchEvent. They leave a white gap on both sides of the top of the kelvin ring.
     */
    public static float PLANE_SLIDER_GAP_START = 0.05f;
    public static float PLANE_SLIDER_GAP_END = 0.95f;

    private boolean kelvinMode = true;
    private int outerWheelRadius;
    private int innerWheelRadius;
    private int colorWheelRadius;
    private ItemChangedCallback colorChangedCallback;
    private ItemChangedCallback colorChangeCallback;

    private Paint colorWheelPaint;
    private Bitmap colorWheelBitmap;
    private Matrix gradientRotationMatrix;
    private Path valueSliderPath;
    private RectF outerWheelRect;
    private RectF innerWheelRect;

    private float angle;
    private float saturation;
    private float hue;
    private float kelvin;


    public ColorSlider(Context context)
    {
        super(context);
        init();
    }

    public ColorSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ColorSlider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        colorWheelPaint = new Paint();
        colorWheelPaint.setAntiAlias(true);
        colorWheelPaint.setDither(true);
        valueSliderPath = new Path();

        outerWheelRect = new RectF();
        innerWheelRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square as large as the smaller spec size; the spec mode is not consulted.
        int size = Math.min(width, height);

        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        // The bitmap's side is 2 × colorWheelRadius, so this offset centers it.
        canvas.drawBitmap(colorWheelBitmap, centerX - colorWheelRadius, centerY - colorWheelRadius, null);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        int centerX = w / 2;
        int centerY = h / 2;
        // Radii come from the width alone, which works because onMeasure keeps the view square.
        outerWheelRadius = (w / 2);
        innerWheelRadius = outerWheelRadius / 2;
        colorWheelRadius = outerWheelRadius;
        outerWheelRect.set(centerX - outerWheelRadius, centerY - outerWheelRadius, centerX + outerWheelRadius, centerY + outerWheelRadius);
        innerWheelRect.set(centerX - innerWheelRadius, centerY - innerWheelRadius, centerX + innerWheelRadius, centerY + innerWheelRadius);
        colorWheelBitmap = createColorWheelBitmap(colorWheelRadius * 2, colorWheelRadius * 2);
        gradientRotationMatrix = new Matrix();
        // Rotating 270° about the center moves the 0° start of a sweep from 3 o'clock to 12
        // o'clock.
        gradientRotationMatrix.preRotate(270f, centerX, centerY);
        // With 0° at 3 o'clock and clockwise sweeps, these arcs outline the right half of the
        // ring: the outer circle from top to bottom, then the inner circle back up.
        valueSliderPath.arcTo(outerWheelRect, 270f, 180f);
        valueSliderPath.arcTo(innerWheelRect, 90f, -180f);
    }

    private Bitmap createColorWheelBitmap(int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        SweepGradient colorsGradient;
        RadialGradient whiteGradient;

        if (kelvinMode)
        {
            // (8000 - 1000) / 100 + 1 = 71 colors, one per 100 K step. Four extra slots hold the
            // white stops at both ends.
            final int colorArraySize = (MAX_KELVIN_VALUE - MIN_KELVIN_VALUE) / 100 + 1;
            int[] colors = new int[colorArraySize + 4];
            float[] positions = new float[colorArraySize + 4];

            colors[0]    = 0xffffffff; positions[0]    = 0;
            colors[1]    = 0xffffffff; positions[1]   = PLANE_SLIDER_GAP_START;
            for (int i = 0; i < colorArraySize; i++) {
                // Reads every odd index of the table (1, 3, …, 141) and forces the alpha to full.
                colors[i + 2] = 0xff000000 | ColorUtils.kelvinToHexTableShort[i * 2 + 1];
                // Spreads the 71 stops evenly from 0.05 to 0.95: i = 35 gives 0.05 + 0.9 × 35 / 70
                // = 0.5.
                positions[i + 2] = PLANE_SLIDER_GAP_START + (PLANE_SLIDER_GAP_END - PLANE_SLIDER_GAP_START) * i / (colorArraySize - 1);
            }

            colors[colorArraySize + 2] = 0xffffffff; positions[colorArraySize + 2] = PLANE_SLIDER_GAP_END;
            colors[colorArraySize + 3] = 0xffffffff; positions[colorArraySize + 3] = 1;

            colorsGradient = new SweepGradient(width / 2, height / 2, colors, positions);
            Matrix matrix = new Matrix();
            colorsGradient.getLocalMatrix(matrix);
            // Same 270° turn as in onSizeChanged, so position 0 sits at the top and the colors
            // advance clockwise, matching the angle computed from touches.
            matrix.setRotate(270f, width / 2, height / 2);
            colorsGradient.setLocalMatrix(matrix);

            int alphaColors[] = {Color.WHITE, Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT};
            // The repeated 0.5 makes a hard edge: opaque white up to half the radius and
            // transparent beyond it, so only the outer ring shows color.
            float alphaPositions[] = {0f, 0.5f, 0.5f, 1f};

            whiteGradient = new RadialGradient(width / 2, height / 2, colorWheelRadius, alphaColors, alphaPositions, Shader.TileMode.CLAMP);
        }
        else
        {
            int[] colors = new int[13];
            float[] hsv = new float[3];
            hsv[1] = 1;
            hsv[2] = 1;
            for (int i = 0; i < colors.length - 1; i++)
            {
                // Builds 12 hues 30° apart, starting at 90: i = 0 gives 90, i = 9 gives 360 % 360
                // = 0, and i = 11 gives 60.
                hsv[0] = (i * 30 + 90) % 360;
                colors[i] = Color.HSVToColor(hsv);
            }
            colors[12] = colors[0]; // Close the circle

            colorsGradient = new SweepGradient(width / 2, height / 2,
                    colors,
                    null);
            // Opaque white at the center fades to transparent at the rim, so color strength grows
            // with distance, matching the saturation of d / radius used on touch.
            whiteGradient = new RadialGradient(width / 2, height / 2, colorWheelRadius,
                    0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        }

        // The white gradient is the source shader, so it is painted over the colors.
        ComposeShader shader = new ComposeShader(colorsGradient, whiteGradient, PorterDuff.Mode.SRC_OVER);
        colorWheelPaint.setShader(shader);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(width / 2, height / 2, colorWheelRadius,
                colorWheelPaint);

        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // getAction() is not masked, so extra-finger pointer actions and ACTION_CANCEL fall
        // through to the super call.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                int x = (int) event.getX();
                int y = (int) event.getY();

                int cx = x - getWidth() / 2;
                int cy = y - getHeight() / 2;
                // Distance from the center, clamped on the next line to the wheel radius so
                // touches outside the wheel count as its edge.
                double d = Math.sqrt(cx * cx + cy * cy);

                d = Math.min(d, colorWheelRadius);

                // Gives clockwise degrees from the top. A touch right of center (cx 10, cy 0)
                // gives 180 - 90 = 90; below gives 180, left gives 270 and above gives 360.
                hue = (float) (180 + Math.toDegrees(Math.atan2(-cx, cy)));
                saturation = (float) Math.max(0, Math.min(1, d / colorWheelRadius));

                // Keep the angle inside the kelvin part of the wheel
                angle = Math.min(Math.max(hue, 18f), 342f);
                // Maps 18°..342° onto 1000..8000 K: an angle of 180 gives (0.5 - 0.05) / 0.9 =
                // 0.5, so 4500 K.
                kelvin = ((angle / 360 - PLANE_SLIDER_GAP_START) / (PLANE_SLIDER_GAP_END - PLANE_SLIDER_GAP_START)) * (MAX_KELVIN_VALUE - MIN_KELVIN_VALUE) + MIN_KELVIN_VALUE;

                invalidate();
                if (colorChangeCallback != null)
                {
                    colorChangeCallback.onItemChanged();
                }

                // Returning true on ACTION_DOWN keeps the later MOVE and UP events of the same
                // gesture coming to this view.
                return true;

            case MotionEvent.ACTION_UP:
                if (colorChangedCallback != null)
                {
                    colorChangedCallback.onItemChanged();
                }

                return true;

        }
        return super.onTouchEvent(event);
    }

    public boolean isKelvinMode() {
        return kelvinMode;
    }

    public void setKelvinMode(boolean newMode)
    {
        // True only when the requested mode differs from the current one.
        if ((kelvinMode && !newMode) || (!kelvinMode && newMode))
        {
            kelvinMode = newMode;
            // Before the first layout the size is 0, and onSizeChanged later builds the bitmap in
            // the new mode.
            if ((getWidth() > 0) && (getHeight() > 0))
            {
                colorWheelBitmap = createColorWheelBitmap(getWidth(), getHeight());
                invalidate();
            }
        }
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        // These setters only store the value; they neither redraw nor recompute the other three
        // values.
        this.angle = angle;
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getKelvin() {
        return kelvin;
    }

    public void setKelvin(float kelvin) {
        this.kelvin = kelvin;
    }
}
