/*
 * Checks that KnxJsonResponseParser turns a gateway's raw parameter block into rooms and typed
 * consumers, and that it reports which stored user the gateway's login matched. Each case goes
 * through parse. It stores a site and gateway in ApplicationDataService and has KnxGatewayStandIn
 * build the parameter bytes. It wraps them as {"Data":[...]} so that Gson yields a
 * KnxJsonResponse, and runs the parser on that. Every reported user index is appended to
 * userIndexes, so the assertions check the whole sequence of reports made during one test.
 */
package ch.feller.common.communication.discovery.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxJsonResponseParserTest {
    /**
     * JUnit creates a new test instance for each test method, so this list only gathers the
     * reports of the current test.
     */
    private final List<Integer> userIndexes = new ArrayList<>();

    @After
    public void reset() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Each call stores a new site and gateway, so two calls in one test give two separate
     * gateways.
     */
    private Gateway parse(String hardware, String user, String password, String... args) {
        Site site = new Site();
        site.setTitle("Home");
        ApplicationDataService.getInstance().insertSite(site);
        Gateway gateway = new Gateway();
        gateway.setSerialNumber(hardware);
        gateway.setHardwareType(hardware);
        gateway.setUsername(user);
        gateway.setPassword(password);
        gateway.setSiteId(site.getId());
        ApplicationDataService.getInstance().insertGateway(gateway);
        // The flags become one flat array: "--hw", hardware, then the caller's args. With no args,
        // joining gives "--hw\nv2\n", and split drops the trailing empty string, leaving
        // {"--hw","v2"}. The block length depends on the hardware type: "v2" asks for the longer
        // block, anything else for the shorter one.
        byte[] data = new KnxGatewayStandIn(String.join("\n", "--hw", hardware, String.join("\n", args)).split("\n")).parameters(hardware.equals("v2") ? 11652 : 5488);
        // Gson writes a byte[] as a JSON array of numbers, so the wrapped text has the shape the
        // parser reads from the gateway.
        KnxJsonResponse response = new Gson().fromJson("{\"Data\":" + new Gson().toJson(data) + "}", KnxJsonResponse.class);
        new KnxJsonResponseParser((userIndex, g) -> userIndexes.add(userIndex), RuntimeEnvironment.getApplication()).parseKnxJsonResponse(response, gateway);
        return gateway;
    }

    private Switch sw(Gateway gateway, String address) {
        return ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, address);
    }

    /**
     * Searches only the rooms of the switch's own site and returns null when no room has its room
     * id.
     */
    private String room(Switch s) {
        for (Room r : ApplicationDataService.getInstance().getAvailableRooms(ApplicationDataService.getInstance().getGatewayById(s.getGatewayId()).getSiteId())) {
            if (r.getId() == s.getRoomId()) return r.getTitle();
        }
        return null;
    }

    @Test
    public void blocksOfBothGenerationsGiveRoomsAndFunctionsAtTheirDatapoints() {
        AppTestSupport.start();
        String[] functions = {"--fn", "Küche,Licht,1", "--fn", "Küche,Storen,5", "--fn", "Bad,Farbe,4", "--fn", "Bad,Heizung,10", "--user", "Anna", "--password", "Pw1"};

        // The stored user name differs from the gateway's only in case, yet a user is still
        // matched.
        Gateway v2 = parse("v2", "anna", "Pw1", functions);
        assertEquals("Licht", sw(v2, "14").getTitle());
        assertEquals("Küche", room(sw(v2, "14")));
        assertEquals(5, sw(v2, "20").getType());
        assertEquals(4, sw(v2, "87").getType());
        assertTrue(sw(v2, "87").needsMultipleCommandsToSend());
        assertEquals("Bad", room(sw(v2, "93")));
        assertTrue(sw(v2, "93").canEditMode() && sw(v2, "93").canEditTemperature());

        Gateway v1 = parse("v1", "ANNA", "Pw1", functions);
        assertEquals("Storen", sw(v1, "7").getTitle());
        assertEquals("Heizung", sw(v1, "79").getTitle());
        assertTrue(sw(v1, "79").canEditMode() && sw(v1, "79").canEditTemperature());
        // Both parses reported index 0, once for "anna" and once for "ANNA", so the user match
        // ignores case.
        assertEquals(List.of(0, 0), userIndexes);
    }

    @Test
    public void aWrongPasswordReportsNoUserAndKeepsTheFunctions() {
        AppTestSupport.start();
        // With no extra args, the block holds the KnxGatewayStandIn's own default functions, which
        // store five switches here.
        Gateway gateway = parse("v2", "user", "1234");
        assertEquals(5, ApplicationDataService.getInstance().getAvailableSwitches(gateway).size());

        gateway.setPassword("12345");
        // The same gateway object is parsed again with only its password changed, so any switches
        // left afterwards come from the first parse.
        new KnxJsonResponseParser((userIndex, g) -> userIndexes.add(userIndex), RuntimeEnvironment.getApplication())
                .parseKnxJsonResponse(new Gson().fromJson("{\"Data\":" + new Gson().toJson(new KnxGatewayStandIn().parameters(11652)) + "}", KnxJsonResponse.class), gateway);
        // The first parse matched user 0; the second found no user for "12345" and reported -1,
        // while the stored switches stayed in place.
        assertEquals(List.of(0, -1), userIndexes);
        assertEquals(5, ApplicationDataService.getInstance().getAvailableSwitches(gateway).size());
    }
}
