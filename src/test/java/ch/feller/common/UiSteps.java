/*
 * Drives the app's screens for Robolectric tests the way a finger does. Each step finds a view by
 * its visible text, using AppTestSupport.texts, then clicks it and idles so the resulting fragment
 * or dialog work has run before the next step. Lists are searched through their adapters. Views
 * are searched through depth-first walks that accept only shown views, so a hidden copy of a text
 * is never picked. Dialogs are looked up through their fragment-manager tag, and the back-stack
 * and web helpers read the state an earlier step left behind.
 */
package ch.feller.common;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.tags.ClickableItemTag;

/** Taps a user makes: drawer entries, list rows, dialog buttons; and the page a web screen loaded. */
public final class UiSteps {
    private UiSteps() {
    }

    public static void drawer(MainActivity activity, String title) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and the idle lets its entries lay out and become
        // shown, which find requires.
        AppTestSupport.idle(200);
        // Only views tagged with a ClickableItemTag count as entries, so a plain label with the
        // same title is passed over.
        find(activity.findViewById(R.id.navigation_drawer), title).performClick();
        AppTestSupport.idle(500);
    }

    /** Taps the first row (not a group header) of the shown list that has the text. */
    public static void row(View root, String text) {
        ListView list = list(root);
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            // getView with no convertView inflates a fresh view for every position, so rows
            // scrolled out of sight are found too; the inflated view is never attached to the
            // list.
            View row = list.getAdapter().getView(pos, null, list);
            // Group headers carry a group_header_title view and are skipped even when their text
            // matches, so a header and a row with the same title resolve to the row.
            if (row.findViewById(R.id.group_header_title) == null && AppTestSupport.texts(row).contains(text)) {
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                AppTestSupport.idle(500);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static java.util.List<String> rows(View root) {
        ListView list = list(root);
        java.util.List<String> out = new java.util.ArrayList<>();
        // Headers are included here, and each row adds all its texts in view order, so a row with
        // a title and a subtitle adds two entries.
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) out.addAll(AppTestSupport.texts(list.getAdapter().getView(pos, null, list)));
        return out;
    }

    public static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // This is null only when no fragment holds the tag; a fragment under the tag whose dialog
        // is not an AlertDialog fails on the cast.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    public static void choose(MainActivity activity, String choice) {
        // The ListView is passed as the root, and list() returns it directly when it is shown.
        ListView list = dialog(activity, "RadioButtonsDialogFragment").getListView();
        row(list, choice);
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants that getButton takes.
     */
    public static void press(MainActivity activity, String tag, int button) {
        dialog(activity, tag).getButton(button).performClick();
        AppTestSupport.idle(500);
    }

    public static String top(MainActivity activity) {
        int count = activity.getSupportFragmentManager().getBackStackEntryCount();
        // This needs a non-empty back stack: with no entries, count - 1 is -1 and
        // getBackStackEntryAt throws.
        return activity.getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
    }

    /** The page the web screen shown under the tag loaded last. */
    public static String page(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        WebView web = fragment.getView().findViewById(R.id.content);
        // The shadow records only content passed to loadDataWithBaseURL, so a page loaded by URL
        // is not seen here.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The drawer entry (a view with a tag to act on) that shows the text. */
    private static View find(View view, String text) {
        // Parents are tested before their children, so when nested tagged views both contain the
        // text, the outer one is returned.
        if (view.getTag() instanceof ClickableItemTag && view.isShown() && AppTestSupport.texts(view).contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ListView list(View view) {
        // The walk is depth-first and returns the first shown ListView, so with several lists on
        // screen the earliest in child order wins.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
