/*
 * Binds an AppWidgetLarge as widget 5 with SceneAppWidgetTest's helpers and configures it for Desk
 * on the device's site. The test then drives its buttons. The left button must bring channel 0 to
 * 100, and the right one back to 0. The center button must start WidgetDetailActivity, which shows
 * switch details.
 */
package ch.feller.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetLargeTest {
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.18", "--serial", "20000118", "--ch1", "Desk,Office,1");

    @After
    public void stopDevice() {
        // Stopped in every case, since the test always starts the device.
        device.stop();
    }

    @Test
    public void consumerWidgetSwitchesTheDeviceAndOpensTheDetail() throws Exception {
        AppTestSupport.startWithDevices(device);
        ShadowAppWidgetManager widgets = SceneAppWidgetTest.bind(AppWidgetLarge.class, 5);
        // configure picks the site radio button by its text, so the title is looked up through the
        // gateway's serial.
        String site = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000118").getSite().getTitle();

        SceneAppWidgetTest.configure(5, site, "Desk", R.id.widget_switch_grid);

        View widget = widgets.getViewFor(5);
        assertEquals("Desk", SceneAppWidgetTest.title(widgets, 5));
        widget.findViewById(R.id.left_button).performClick();
        AppTestSupport.waitFor(() -> device.channels[0].val == 100, 10000);
        // Lets the first command finish before the opposite one is sent.
        AppTestSupport.idle(400);
        widget.findViewById(R.id.right_button).performClick();
        AppTestSupport.waitFor(() -> device.channels[0].val == 0, 10000);

        widget.findViewById(R.id.center_button).performClick();
        AppTestSupport.idle(300);
        // The started intent is only recorded, so the test builds the detail activity from it
        // itself.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetDetailActivity.class.getName(), detail.getComponent().getClassName());
        WidgetDetailActivity activity = Robolectric.buildActivity(WidgetDetailActivity.class, detail).setup().get();
        AppTestSupport.idle(500);
        assertEquals("showSwitchDetails", UiSteps.top(activity));
    }
}
