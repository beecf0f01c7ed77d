package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.tags.ClickableItemTag;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxPresenceTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the list row or clickable view that shows the text, as a user does. */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    @Test
    public void recordAndPlaybackAreSentToTheGateway() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverAndLogIn(gateway, "user", "1234");
        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container)).contains("Heating"), 60000);

        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showPresence", false), false);
        AppTestSupport.waitFor(() -> find(activity.findViewById(R.id.container), activity.getString(R.string.str_record)) != null, 10000);
        click(activity.findViewById(R.id.container), activity.getString(R.string.str_record));
        AppTestSupport.waitFor(() -> gateway.recording, 30000);
        assertEquals(1, ApplicationDataService.getInstance().getActiveSite().getSimulationMode());
        assertTrue(gateway.fellerRequests.contains("PUT ghost {\"recording\": true}"));

        click(activity.findViewById(R.id.container), activity.getString(R.string.str_playback));
        AppTestSupport.waitFor(() -> !gateway.recording, 30000);
        assertEquals(0, ApplicationDataService.getInstance().getActiveSite().getSimulationMode());
    }
}
