/*
 * Runs the system check screen against two local devices and reads each gateway's result page by
 * opening its row and going back. open() starts the app, reaches the check through the drawer and
 * waits until rows show and refreshing has stopped. sub() and rows() read the list texts, and
 * fragment() finds the shown screen by the back-stack top. Every device passed to open() is kept
 * in devices, so stop() ends them and closes the NTP socket after each test. A device stopped
 * inside a test is removed from that list first.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import stubs.ZeptrionStandIn;

/**
 * The tall screen lets the list lay out all its rows, so rows() reads every result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SystemCheckFragmentTest {
    private final List<ZeptrionStandIn> devices = new ArrayList<>();
    private DatagramSocket ntp;
    private MainActivity activity;

    @After
    public void stop() {
        for (ZeptrionStandIn device : devices) device.stop();
        if (ntp != null) ntp.close();
    }

    @Test
    public void checkListsEachDevicesResultsAndExportSharesThemAsPdf() throws Exception {
        // The NTP answerer must be listening before the app starts the check. The second test
        // leaves it out and so gets the NTP error.
        answerNtp();
        open(new ZeptrionStandIn("--addr", "127.0.0.15", "--serial", "20001501", "--front", "920-3301.36.ZS", "--ch1", "Bike rack :),Office,1"),
                new ZeptrionStandIn("--addr", "127.0.0.35", "--serial", "20001502", "--rssi", "-80", "--ch1", "Lamp,Kitchen,1"));
        // The top list alternates each gateway's name with its channel names.
        assertEquals(Arrays.asList("zApp-20001501", "Bike rack :)", "zApp-20001502", "Lamp"), rows());
        assertEquals(Arrays.asList("System check successful", "No problems were found."), sub("zApp-20001501"));
        assertEquals(Arrays.asList("Signal strength", "The Wi-Fi signal is insufficient: -80 dBm"), sub("zApp-20001502"));

        // Apply exports the results. The activity started is a chooser whose wrapped intent shares
        // a PDF through the file provider, stored under the files directory's export folder.
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(300);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ch.feller.zeptrion.fileprovider", uri.getAuthority());
        File pdf = new File(new File(activity.getFilesDir(), "export"), uri.getLastPathSegment());
        List<String> text = new ArrayList<>();
        // Text is pulled from the PDF's show-text operators, and the pattern expects a space
        // inside each pair of parentheses. ISO-8859-1 maps every byte to one char, so binary parts
        // of the file cannot break the decoding. A closing parenthesis in the text comes out
        // escaped, hence the backslash in the Bike rack label.
        Matcher m = Pattern.compile("\\( (.*) \\) Tj").matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
        while (m.find()) text.add(m.group(1));
        // Each gateway heading must come before its own results and channel names, and all of the
        // first gateway's lines must end before the second heading. first > 0 requires something
        // to be printed before it.
        int first = text.indexOf("zApp-20001501"), second = text.indexOf("zApp-20001502");
        assertTrue(text.toString(), first > 0 && first < text.indexOf("No problems were found.") && text.indexOf("No problems were found.") < second);
        assertTrue(text.toString(), second < text.indexOf("The Wi-Fi signal is insufficient: -80 dBm"));
        assertTrue(text.toString(), first < text.indexOf("Bike rack :\\)") && text.indexOf("Bike rack :\\)") < second);
    }

    @Test
    public void wrongDateSilentNtpServerAndUnreachableDeviceAreErrors() throws Exception {
        // One device runs with a date offset of 3600 and the other without. With no NTP answerer,
        // both also fail the NTP check. Only the start of the date message is fixed.
        ZeptrionStandIn late = new ZeptrionStandIn("--addr", "127.0.0.15", "--serial", "20001503", "--date-offset", "3600");
        ZeptrionStandIn gone = new ZeptrionStandIn("--addr", "127.0.0.35", "--serial", "20001504");
        open(late, gone);
        List<String> lateResults = sub("zApp-20001503");
        assertEquals(Arrays.asList("Device date", "NTP server", "The NTP server 127.0.0.1 is not valid."), Arrays.asList(lateResults.get(0), lateResults.get(2), lateResults.get(3)));
        assertTrue(lateResults.get(1), lateResults.get(1).startsWith("The device date is wrong: "));
        assertEquals(Arrays.asList("NTP server", "The NTP server 127.0.0.1 is not valid."), sub("zApp-20001504"));

        // Stopping the second device and refreshing turns its page into a connectivity error.
        gone.stop();
        devices.remove(gone);
        SwipeRefreshLayout pull = fragment().getSwipeRefreshLayout();
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and the
        // test calls it directly. The spinner is set first, as a pull gesture would, and the wait
        // ends when the fragment clears it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppTestSupport.waitFor(() -> !pull.isRefreshing(), 30000);
        assertEquals(Arrays.asList("Connectivity", "not reachable"), sub("zApp-20001504"));
    }

    private void open(ZeptrionStandIn... standIns) throws Exception {
        devices.addAll(Arrays.asList(standIns));
        activity = AppTestSupport.startWithDevices(standIns);
        UiSteps.drawer(activity, activity.getString(R.string.str_configuration));
        UiSteps.row(container(), activity.getString(R.string.str_system_check));
        AppTestSupport.waitFor(() -> !rows().isEmpty() && !fragment().isRefreshing(), 30000);
    }

    /** A tiny NTP server on this machine: answers each request in server mode. */
    private void answerNtp() throws Exception {
        // Binding port 123 on loopback throws if the port is already in use.
        ntp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        new Thread(() -> {
            try {
                while (true) {
                    // Each request gets a fresh 48-byte buffer. Only its first byte is changed,
                    // and the packet goes back to its sender, because receive() stores the
                    // sender's address in the packet.
                    DatagramPacket p = new DatagramPacket(new byte[48], 48);
                    ntp.receive(p);
                    p.getData()[0] = 0x24;
                    ntp.send(p);
                }
            } catch (Exception closed) {
                // socket closed after the test
            }
        }).start();
    }

    /**
     * Going back at the end means the next call starts again from the top list.
     */
    private List<String> sub(String gateway) {
        UiSteps.row(container(), gateway);
        List<String> rows = rows();
        activity.onBackPressed();
        AppTestSupport.idle(300);
        return rows;
    }

    /**
     * While the check is starting, the container may not hold a list yet, and UiSteps.rows then
     * throws NullPointerException. That case counts as no rows, so waitFor keeps polling.
     */
    private List<String> rows() {
        try {
            return UiSteps.rows(container());
        } catch (NullPointerException noListShownYet) {
            return new ArrayList<>();
        }
    }

    private View container() {
        return activity.findViewById(R.id.container);
    }

    private CommonFragment fragment() {
        return (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag(UiSteps.top(activity));
    }
}
