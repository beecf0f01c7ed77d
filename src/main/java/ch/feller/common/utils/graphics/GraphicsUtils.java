/*
 * Static helpers for drawing and layout: typefaces loaded once from assets and kept in static
 * fields, font application across a view tree, dp-to-pixel conversion, and icon bitmaps read from
 * the asset folders "icons" or "icons_large", tinted to one colour and stored in a map keyed by
 * name, colour and size flag. The tinted-icon path runs from getTintedIcon or getTintedLargeIcon
 * into getTintedIconBitmap, which checks the cache first. On a miss, getIconBitmapFromAsset
 * decodes the PNG and makeTintedBitmap repaints it. All state is static, so the fonts and icons
 * are shared by every caller.
 */
package ch.feller.common.utils.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class GraphicsUtils {

	/**
	 * Each typeface field starts null and is filled on the first call of its getter; later calls
	 * return the same object and ignore the context passed in.
	 */
	private static Typeface FONT_HEADER;
    /**
     * Paths are relative to the assets root; File.separator is '/' on Android, which matches the
     * path form the asset manager expects.
     */
    private static String FONT_HEADER_FILE = "fonts" + File.separator + "CircularStd-Book.otf";

    private static Typeface FONT_REGULAR;
    private static String FONT_REGULAR_FILE = "fonts" + File.separator + "CircularStd-Black.otf";

	private static Typeface FONT_LIGHT;
	private static String FONT_LIGHT_FILE = "fonts" + File.separator + "CircularStd-Bold.otf";


	public static Typeface getLightFont(Context ctx) {
		if (FONT_LIGHT == null) {
			FONT_LIGHT = Typeface.createFromAsset(ctx.getAssets(), FONT_LIGHT_FILE);
		}
		return FONT_LIGHT;
	}

    public static Typeface getRegularFont(Context ctx) {
        if (FONT_REGULAR == null) {
            FONT_REGULAR = Typeface.createFromAsset(ctx.getAssets(), FONT_REGULAR_FILE);
        }
        return FONT_REGULAR;
    }

    public static Typeface getHeaderFont(Context ctx) {
        if (FONT_HEADER == null) {
            FONT_HEADER = Typeface.createFromAsset(ctx.getAssets(), FONT_HEADER_FILE);
        }
        return FONT_HEADER;
    }

	/**
	 * Assign the given font to all TextViews and EditViews 
	 * that are contained in the given layout
	 *
	 */
	public static void assignFont(View v, Typeface font) {
		// Walks the tree depth first; any TextView subclass such as EditText or Button also gets
		// the font, and a null view or child is skipped.
		if (v != null) {
			if (v instanceof TextView) {
				((TextView) v).setTypeface(font);
			}
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					assignFont(vg.getChildAt(i), font);
				}
			}
		}
	}

	
	/**
	 * Rounds to the nearest pixel, while convertDiptoPix truncates: 3 dp at density 1.33 gives
	 * 3.99, which becomes 4 here but 3 there.
	 */
	public static int getPixelsFromDp(final Context ctx, final int dpValue) {
		final Resources r = ctx.getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics()));
	}

	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Width in raw pixels from the deprecated Display.getWidth, which is why the deprecation
		// warning is suppressed above.
		int withScreen = display.getWidth();
		return withScreen;
	}

	/**
	 * Loads an icon from the assets and tints it, caching the result.
	 *
	 * @param iconName
	 *            icon name
	 * @return tinted bitmap
	 */
    static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * The cache key concatenates name, colour and size flag, so "lamp", -16777216 and true give
     * "lamp-16777216true", and the same icon in two colours or two sizes is cached twice.
     */
    public static Bitmap getTintedIconBitmap(String iconName, int color, Context context, boolean isLargeIcon) {
        Bitmap bm = null;
        String bitmapCachingName = iconName + color + isLargeIcon;

		// A null or empty name returns null without touching the cache; a failed asset load also
		// returns null and is not stored, so the next call tries the asset again.
		if (iconName != null  && iconName.length() > 0) {
            if (bitmapCache.containsKey(bitmapCachingName)) {
                bm = bitmapCache.get(bitmapCachingName);
            } else {
                Bitmap source;
                if (isLargeIcon) {
                    source = getIconBitmapFromAsset("icons_large", iconName, context);
                } else {
                    source = getIconBitmapFromAsset("icons", iconName, context);
                }
                if (source != null) {
                    bm = makeTintedBitmap(source, color);
                }
            }

            if (bm != null)  {
                bitmapCache.put(bitmapCachingName, bm);
            }
		}
		return bm;
	}

	private static Bitmap getIconBitmapFromAsset(String pathDrawable, String iconName, Context context) {
		if(iconName == null) {
			iconName = "";
		}

		Bitmap bm = null;
		// Builds paths such as "icons/lamp.png"; a missing asset raises IOException and yields
		// null.
		if (!iconName.equals("")) {
			final Options opt = new Options();
			final AssetManager assetManager = context.getAssets();
			final String fileName = pathDrawable + File.separator + iconName + ".png";
			InputStream in;
			try {
				in = assetManager.open(fileName);
				bm = BitmapFactory.decodeStream(in, null, opt);
			} catch (final IOException e) {
				bm = null;
			}
		}
    	return bm;
	}

	private static Bitmap makeTintedBitmap(Bitmap bmap, int color) {
		// The copy has the source's size and config; with SRC_IN the filter keeps each source
		// pixel's alpha and replaces its colour with the tint, so the icon shape survives in a
		// single colour.
		final Bitmap resultBitmap = Bitmap.createBitmap(bmap.getWidth(), bmap.getHeight(), bmap.getConfig());
		final Canvas canvas = new Canvas(resultBitmap);
		final Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmap, 0, 0, paint);

		return resultBitmap;
	}

	/**
	 * Method to get an Drawable for a function. The icon is
	 * taken and tinted with given tint-color.
	 * @param iconName name of the icon
	 * @param color color the icon should have
	 * @param context context used to load the icon
	 * @return icon as BitmapDrawable
	 */
	public static Drawable getTintedIcon(String iconName, int color, Context context) {
		final Bitmap bmTinted = getTintedIconBitmap(iconName, color, context, false);
		// The bitmap can be null when the icon name is empty or the asset is missing; the drawable
		// is built either way.
		final BitmapDrawable bdTinted = new BitmapDrawable(context.getResources(), bmTinted);
		return bdTinted;
	}

	@SuppressWarnings("SameParameterValue")
	public static Drawable getTintedLargeIcon(String iconName, int color, Context context) {
		final Bitmap bmTinted =  getTintedIconBitmap(iconName, color, context, true);
		final BitmapDrawable bdTinted = new BitmapDrawable(context.getResources(), bmTinted);
		return bdTinted;
	}

	public static int colorDiff(int c1, int c2) {
		// Compares bits 0-7, 8-15 and 16-23 and ignores the top byte; the mean absolute difference
		// lies in 0 to 255, e.g. 0xFF0000 against 0x000000 gives (0+0+255)/3 = 85.
		final int diffRed = Math.abs((c1 & 0xFF) - (c2 & 0xFF));
		final int diffGreen = Math.abs((c1 >> 8 & 0xFF) - (c2 >> 8 & 0xFF));
		final int diffBlue = Math.abs((c1 >> 16 & 0xFF) - (c2 >> 16 & 0xFF));
	
		final int diff = (diffRed + diffGreen + diffBlue) / 3;
		return diff;
	}
	
    public static Bitmap getFontBitmap(Context context, Typeface customTypeFace, String text, int textColor, float textSize) {
    	final int textSizePx = convertDiptoPix(context, textSize); 
    	
    	// textSize is in dp and is truncated to pixels; padding is a ninth of that on each side,
    	// e.g. 18 dp at density 2 gives 36 px and padding 4.
    	final int padding = textSizePx/9;
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setTypeface(customTypeFace);
    	paint.setColor(textColor);
    	paint.setTextSize(textSizePx);
    	
    	int width = (int) (paint.measureText(text) + padding*2);
    	// Height is 4/3 of the pixel size (36 px gives 48), while the baseline sits at y =
    	// textSizePx, leaving the lower quarter for descenders.
    	int height = (int) (textSizePx/0.75);
    	
    	//initialize the bitmap
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

    	//initialize the canvas
    	Canvas canvas = new Canvas(bitmap);
    	// The fresh ARGB_4444 bitmap starts transparent, so only the glyphs are coloured.
    	canvas.drawText(text, padding, textSizePx, paint);

    	return bitmap;
    }

    public static int convertDiptoPix(Context context, float dip) {
    	// Truncates toward zero, unlike getPixelsFromDp.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());     
    }
}
