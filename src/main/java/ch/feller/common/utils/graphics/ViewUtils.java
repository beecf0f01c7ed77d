/*
 * Static view helpers: an orientation check, hit testing and rectangle mapping in screen
 * coordinates, showing and hiding the soft keyboard through InputMethodManager, square layout
 * params for toggle buttons, and a NumberPicker divider recolour done through reflection. The
 * methods share no state and can be called in any order.
 */
package ch.feller.common.utils.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.NumberPicker;

import ch.feller.common.R;
import ch.feller.common.components.buttons.ToggleFunctionButton;

import java.lang.reflect.Field;

@SuppressWarnings("UnusedDeclaration")
public class ViewUtils {

    public static boolean isPortrait(Context context) {
        // 1 is the value of Configuration.ORIENTATION_PORTRAIT.
        return context.getResources().getConfiguration().orientation == 1;
    }

	public static boolean isPointInsideView(float x, float y, View view) {
        final Rect rect = new Rect();
        final int[] location = new int[2];

        view.getDrawingRect(rect);
        view.getLocationOnScreen(location);

        // x and y must be screen coordinates, such as MotionEvent.getRawX(); a view at screen
        // (100, 200) sized 50x40 gives rect (100, 200, 150, 240), and because right and bottom are
        // exclusive and the point is truncated, x = 149.9 is inside but 150 is not.
        rect.offset(location[0], location[1]);

        return rect.contains((int) x, (int) y);
	}

    /**
     * Converts a Rect from one view to be map to another.
     */
    public static Rect convertRect(final Rect from, final View fromView,
                                         final View toView) {
        final int[] fromLocation = new int[2];
        final int[] toLocation = new int[2];
        fromView.getLocationOnScreen(fromLocation);
        toView.getLocationOnScreen(toLocation);

        // Adding fromView's screen position minus toView's expresses the rect in toView's
        // coordinates; with fromView at y 100 and toView at y 40, top and bottom shift by 60.
        final int offsetx = fromLocation[0] - toLocation[0];
        final int offsety = fromLocation[1] - toLocation[1];

        return new Rect(from.left + offsetx, from.top + offsety, from.right
                + offsetx, from.bottom + offsety);
    }

	/**
	 * Method to close the keyboard, if the user is currently editing something.
	 */
	public static void closeKeyboard(Activity activity) {
	    final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The activity's layout must contain a view with id toolbar, whose window token identifies
	    // the window whose keyboard is hidden.
	    imm.hideSoftInputFromWindow(activity.findViewById(R.id.toolbar).getWindowToken(), 0);
	}

	public static void closeKeyboard(View view, Context context) {
	    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Method to activate the keyboard of the device to enter some chars.
	 */
	public static void showKeyboard(Context context) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard when it is hidden but hides it when it is already
		// shown.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void setButtonLayoutParams(ToggleFunctionButton button, Context context) {
		int size = (int) context.getResources().getDimension(R.dimen.toggle_function_button_dimen);
		// AbsListView params suit only a button whose parent is a list or grid; the square side is
		// the dimension truncated to whole pixels.
		AbsListView.LayoutParams layoutParams4 = new AbsListView.LayoutParams(size, size);
		button.setLayoutParams(layoutParams4);
	}

    public static void setDividerColor(NumberPicker picker, int color) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // Looks up the private field by name; if no field matches, the picker is left
            // unchanged, and the loop stops after the first match.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (Exception e) {

                }
                break;
            }
        }
    }
}
