package ch.feller.common.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

/**
 * Represents drawing of actual set of RGB.
 * If color is too bright use dark icon instead of white one.
 */

public class RgbColorSample extends ImageButton {

    /**
     * Constructor inherits from super class.
     *
     * @param context application context
     */
    public RgbColorSample(final Context context) {
        super(context);
    }

    /**
     * Constructor inherits from super class.
     *
     * @param context application context
     * @param attrs   attributes
     */
    public RgbColorSample(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor inherits from super class.
     *
     * @param context  application context
     * @param attrs    attributes
     * @param defStyle default style
     */
    public RgbColorSample(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Changes color.
     *
     * @param color RGB color
     */
    public void setColor(final int color) {
        // The third slot starts at 1 so brightness is defined even before colorToHSV fills it;
        // colorToHSV overwrites all three slots.
        float[] hsv = new float[] {0, 0, 1};
        Color.colorToHSV(color, hsv);

        final int iconColorResource;
        // Only colors with HSV value above 0.9 get the black icon, e.g. pure yellow (value 1.0)
        // gets black while mid grey (value about 0.5) keeps white.
        if (hsv[2] > 0.9) {
            iconColorResource = R.color.fellerBlack;
        } else {
            iconColorResource = R.color.fellerWhite;
        }
        final int iconColor = ContextCompat.getColor(getContext(), iconColorResource);

        LayerDrawable layerDrawable = getLayerDrawable(
                "1410_Deckenleuchte",
                iconColor,
                R.drawable.rgb_color_sample,
                color
        );
        setImageDrawable(layerDrawable);
    }

    /**
     * Returns layer drawable.
     *
     * @param symbol          - Symbol code to load
     * @param iconForegroundColor - Color to tint the icon foreground
     * @param layerDrawableId       ID of Layer drawable
     * @param backgroundColor     Background color
     * @return LayerDrawable with applied settings
     */
    private LayerDrawable getLayerDrawable(String symbol, int iconForegroundColor, int layerDrawableId, int backgroundColor) {
        // The resource must be a layer-list whose background layer is a GradientDrawable, or the
        // casts below throw ClassCastException.
        LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(layerDrawableId);
        Drawable icon = GraphicsUtils.getTintedIcon(
                symbol,
                iconForegroundColor,
                getContext()
        );
        // The background layer must carry the id background; if it is absent the lookup yields
        // null and setColor throws.
        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);

        background.setColor(backgroundColor);

        // Replaces whatever the icon layer held with the freshly tinted symbol, so the layer-list
        // resource only needs a placeholder there.
        layerDrawable.setDrawableByLayerId(R.id.icon, icon);
        layerDrawable.setDrawableByLayerId(R.id.background, background);

        return layerDrawable;
    }

}
