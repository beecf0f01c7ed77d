package ch.feller.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.database.DatabaseHelper;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.model.AppModel;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.settings.SettingsManager;
import org.robolectric.fakes.RoboMenuItem;
import stubs.ZeptrionStandIn;

/** Starts the app as Android does (manifest launcher) and runs its main looper while background work goes on. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static org.robolectric.android.controller.ActivityController<MainActivity> startController() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            if (field(ApplicationDataService.class, "context").get(ApplicationDataService.getInstance()) != app) restartApp();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        org.robolectric.android.controller.ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        idle(500);
        return activity;
    }

    public static MainActivity start() {
        return startController().get();
    }

    /**
     * Robolectric keeps static fields from test to test: clears this test app's data, points the data service at a new
     * database, drops the other singletons and cached file roots and runs the application's onCreate again (fresh install).
     */
    public static void restartApp() {
        restartApp(false);
    }

    /** As restartApp(), but with keepData the database and settings stay: the installed app starts again. */
    public static void restartApp(boolean keepData) {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationDataService data = ApplicationDataService.getInstance();
        SynchronizationManager.sharedInstance().stopIndications();
        try {
            SynchronizationManager.sharedInstance().uninit();
        } catch (IllegalArgumentException notRegistered) {
            // registered with an earlier test's application only
        }
        if (!keepData) {
            app.deleteDatabase(CommonApplication.DB_NAME);
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        }
        try {
            ((DatabaseHelper) field(ApplicationDataService.class, "databaseHelper").get(data)).close();
            field(ApplicationDataService.class, "context").set(data, app);
            field(ApplicationDataService.class, "databaseHelper").set(data, new DatabaseHelper(app));
            field(ApplicationDataService.class, "activeSite").set(data, null);
            ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
            for (Object[] f : new Object[][]{{SettingsManager.class, "instance"}, {SettingsManager.class, "prefs"},
                    {AppModel.class, "instance"}, {SynchronizationManager.class, "sharedInstance"},
                    {LocalBroadcastManager.class, "mInstance"}}) {
                field((Class<?>) f[0], (String) f[1]).set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        ((android.app.Application) app).onCreate();
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Opens the terms of use as the app does when they are not accepted yet, and presses accept. */
    public static void acceptTerms(MainActivity activity) {
        ClickableItemTag tag = new ClickableItemTag(null, "showTermsOfUseWithAccept", false);
        tag.setShowAsDialog(true);
        activity.getFragmentHelper().showFragment(null, tag, true);
        idle(300);
        CommonFragment terms = (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept");
        terms.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        idle(300);
    }

    /**
     * Starts the app with the device stand-ins running (each on its own loopback address, port 80,
     * announced by mDNS), accepts the terms when the first discovery asks for them and waits until
     * the discovered devices are reachable in the active site.
     */
    public static MainActivity startWithDevices(ZeptrionStandIn... devices) throws java.io.IOException {
        for (ZeptrionStandIn device : devices) device.start(80);
        MainActivity activity = start();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept") != null, 20000);
        CommonFragment terms = (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept");
        terms.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        for (ZeptrionStandIn device : devices) {
            String serial = device.flag("serial", "12345678").toLowerCase();
            waitFor(() -> {
                Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber(serial);
                return g != null && g.getReachable() == 1 && g.getSite() != null && !g.getSite().isDemoSite();
            }, 30000);
        }
        idle(1000);
        return activity;
    }

    /** Starts a device stand-in on a free loopback port and adds it by address; returns its gateway once reachable. */
    public static Gateway addDevice(ZeptrionStandIn device) throws java.io.IOException {
        device.start(0);
        SynchronizationManager.sharedInstance().discoverIp("127.0.0.1:" + device.getPort());
        String serial = device.flag("serial", "12345678").toLowerCase();
        waitFor(() -> ApplicationDataService.getInstance().getGatewayBySerialNumber(serial) != null
                && ApplicationDataService.getInstance().getGatewayBySerialNumber(serial).getReachable() == 1, 20000);
        return ApplicationDataService.getInstance().getGatewayBySerialNumber(serial);
    }

    /**
     * The app keeps its data service, settings, sync manager and the local broadcast receivers of its screens in
     * static fields, which outlive a test in the shared Robolectric sandbox: stops the sync, empties the database
     * and the settings and drops the receivers, so the next test starts as a fresh install.
     */
    public static void reset() throws ReflectiveOperationException {
        SynchronizationManager.sharedInstance().stopIndicationSessionForActiveSite();
        ApplicationDataService.getInstance().setActiveSite(null, false);
        SQLiteDatabase db = ApplicationDataService.getInstance().getDb();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null)) {
            while (tables.moveToNext()) db.delete(tables.getString(0), null, null);
        }
        ((SharedPreferences) staticField(SettingsManager.class, "prefs").get(null)).edit().clear().commit();
        staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper for the given time, moving its clock along, and lets threads post back to it. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            sleep(20);
        }
    }

    /** Types into the screen's first text field, ends the input with the done key and presses apply. */
    public static void typeAndApply(CommonFragment screen, String text) {
        EditText field = screen.getView().findViewById(R.id.edit_text);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        idle(500);
    }

    /** The first shown TextView below the view with the text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row or clickable view that holds the view with the text. */
    static View holder(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** Clicks the list row or clickable view that shows the text, as a user does. */
    public static void click(View root, String text) {
        View view = holder(root, text);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** The on/off button of the consumer's row on the home screen. */
    public static View toggle(MainActivity activity, String consumer) {
        return holder(activity.findViewById(R.id.container), consumer).findViewById(R.id.toggle_button_2);
    }

    /** The texts of the visible TextViews below the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
