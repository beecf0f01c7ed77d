package ch.feller.common;

import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.fragments.CommonFragment;

/** Taps on what the app shows, as a user makes them: drawer entries, list rows, menu items, pager buttons, dialogs. */
public final class ScreenTaps {
    private ScreenTaps() {
    }

    /** The screen shown in the main container. */
    public static CommonFragment top(MainActivity activity) {
        return (CommonFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The last visible TextView below the view showing the text, or null. */
    public static View find(View view, String text) {
        View found = null;
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found = view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), text);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    public static void openFromDrawer(MainActivity activity, String entry) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppTestSupport.idle(200);
        View view = find(activity.findViewById(R.id.navigation_drawer), entry);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppTestSupport.idle(600);
    }

    /** Taps the last list row of the shown screen that shows the text. */
    public static void tapRow(MainActivity activity, String text) {
        ListView list = top(activity).getPullToRefresh();
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (find(list.getChildAt(i), text) != null) {
                int position = list.getPositionForView(list.getChildAt(i));
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppTestSupport.idle(600);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppTestSupport.texts(list));
    }

    /** Taps the add row ("New scene", "New functions", ...) of the shown screen. */
    public static void add(MainActivity activity) {
        top(activity).getView().findViewById(R.id.add_item).performClick();
        AppTestSupport.idle(600);
    }

    /** Taps the run button of the scene's row in the shown scene list. */
    public static void runScene(MainActivity activity, String scene) {
        View row = find(top(activity).getPullToRefresh(), scene);
        while (row.findViewById(R.id.toggle_button_2) == null) row = (View) row.getParent();
        row.findViewById(R.id.toggle_button_2).performClick();
    }

    /** Taps the options menu item with the id and returns its title. */
    public static String menu(MainActivity activity, int id) {
        activity.invalidateOptionsMenu();
        AppTestSupport.idle(100);
        android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        if (!item.isVisible() || !item.isEnabled()) throw new AssertionError("menu item not shown: " + item.getTitle());
        shadowOf(activity).clickMenuItem(id);
        AppTestSupport.idle(600);
        return item.getTitle().toString();
    }

    /** Types into the first text field of the shown screen. */
    public static void type(MainActivity activity, String text) {
        TextView field = top(activity).getView().findViewById(R.id.edit_text);
        field.requestFocus();
        field.setText(text);
    }

    /** Taps the pager button with the title; the pager sends its commands on touch up. */
    public static void tapPager(MainActivity activity, String title) {
        View view = find(activity.findViewById(R.id.view_pager), title);
        if (view == null) throw new AssertionError("no pager button " + title);
        while (view.getId() != R.id.clickable_item) view = (View) view.getParent();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        AppTestSupport.idle(300);
    }

    /** The texts of the pager buttons of the shown screen. */
    public static List<String> pager(MainActivity activity) {
        return AppTestSupport.texts(activity.findViewById(R.id.view_pager));
    }

    /** The dialog shown under the fragment tag, or null. */
    public static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null ? null : (AlertDialog) fragment.getDialog();
    }

    public static List<String> texts(AlertDialog dialog) {
        return AppTestSupport.texts(dialog.getWindow().getDecorView());
    }

    /** Picks the entry at the index in the shown choice dialog. */
    public static void pick(MainActivity activity, int index) {
        ListView list = dialog(activity, "RadioButtonsDialogFragment").getListView();
        list.performItemClick(list.getChildAt(index), index, index);
        AppTestSupport.idle(600);
    }
}
