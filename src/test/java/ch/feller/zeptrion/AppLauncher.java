/*
 * Launches the main activity from the package's launch intent and idles the main looper for a set
 * time. It then prints every visible non-empty text and draws the root view into a PNG. System
 * properties choose the SSDP address, the wait in seconds and the screenshot path.
 */
package ch.feller.zeptrion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import ch.feller.common.communication.sonos.SonosManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android starts it, prints the texts on the screen and writes a PNG.
 * Not matched by surefire's default includes; run with: mvn test -Dtest=AppLauncher -DskipKnx [-Dwait=seconds]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test public void launch() throws Exception {
        // Set before the activity is built, so the app uses it from its first search.
        if (System.getProperty("ssdp") != null) SonosManager.SSDP_ADDRESS = System.getProperty("ssdp");
        Context app = RuntimeEnvironment.getApplication();
        // The main activity is whichever one the manifest's launcher entry names, so one launcher
        // serves each build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible attaches the window so the root view gets a size for drawing.
        Activity activity = Robolectric.buildActivity(main, launch).setup().visible().get();
        // wait is in seconds, default 1; -Dwait=5 loops for 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 1);
        while (System.currentTimeMillis() < end) {
            // Idling every 100 ms lets work posted from background threads run on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        // Sized from the laid-out root; a root with zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Defaults to target/screenshot.png, and missing parent directories are created.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Launched " + main.getName() + ", screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
