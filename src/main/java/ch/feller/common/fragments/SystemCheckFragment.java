/*
 * Shows system-check results as a two-level list and exports them, together with each gateway's
 * configuration and the site's schedulers, as a PDF shared through a send chooser. onCreate takes
 * the shared ZeptrionSystemCheck instance and, on the top-level "showSystemCheck" screen, clears
 * its stored results. refresh runs the check asynchronously, and its completion handler rebuilds
 * the list through initListItems. The top level shows one row per serial number with the worst
 * severity found and pushes "showSystemCheckSub", which lists the individual results for the
 * serial number taken from the tapped row's title. handleApply turns the stored results into page
 * maps, one per gateway and one per scheduler, and hands them to PDFExport.
 */
package ch.feller.common.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.zeptrion.PDFExport;
import ch.feller.common.communication.zeptrion.ZeptrionSystemCheck;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.model.AstroTimes;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SystemCheckFragment extends ListViewFragment {

    /**
     * handleApply fills the placeholder with the current date as dd.MM.yyyy, so exports made on
     * the same day get the same file name.
     */
    public static final String              FILENAME_FOR_PDF_EXPORT     = "SystemCheck_%s.pdf"; // %s for date

    /**
     * Shared checker taken in onCreate; both list levels read their data from its results map.
     */
    public ZeptrionSystemCheck systemCheck;
    /**
     * Serial number to its check results; replaced by the refresh completion handler and by
     * initListItems, and read by handleApply to build the PDF.
     */
    public Map<String, List<ZeptrionSystemCheck.SystemCheckResult>> results;

    public Boolean shouldFilterWarnings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        systemCheck = ZeptrionSystemCheck.sharedInstance(getContext());
        // On the top level each visit starts with an empty result map and a disabled Apply button
        // until a refresh runs; the sub screen keeps the map so it can show what the parent
        // produced.
        if (clickableItemTag.getIdentifier().equals("showSystemCheck")) {
            systemCheck.getResults().clear();
            setApplyButtonEnabled(false);
        }
    }

    @Override
    public void refreshData() {
        // nothing to do here
    }

    @Override
    public void initListItems() {
        // Reloads from the shared instance, not from the field, and enables Apply (the PDF export)
        // only when at least one serial number has results.
        results = systemCheck.getResults();
        setApplyButtonEnabled(results.size() > 0);

        List<CommonMenuItem> menuItems = new ArrayList<>();

        if (getMainActivity() == null || results == null) {
            // no activity or no results yet: leave the list empty
        } else if (getClickableItemTag().getIdentifier().equals("showSystemCheck")) {
            // read stored system check results
            List<String> serialNumbers = new ArrayList<>(results.keySet());
            // Plain String order, so "1000" sorts before "999"; this gives the rows a stable order
            // between refreshes.
            Collections.sort(serialNumbers);

            for (String serialNumber : serialNumbers) {
                CommonMenuItem item = new CommonMenuItem();
                item.setLayoutId(R.layout.list_item_system_check);
                item.setTitle("zApp-" + serialNumber);

                // When no gateway has this serial number, the row keeps no subtitle.
                Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serialNumber);
                if(gateway != null) {
                    StringBuilder switches = new StringBuilder();
                    List<Switch> availableSwitches = ApplicationDataService.getInstance().getAvailableSwitches(gateway);
                    // Switches with a null title go after the titled ones; titled switches are in
                    // String order.
                    Collections.sort(availableSwitches, new Comparator<Switch>() {
                        @Override
                        public int compare(Switch lhs, Switch rhs) {
                            if(lhs.getTitle() == null){
                                return 1;
                            }
                            if(rhs.getTitle() == null){
                                return -1;
                            }
                            return lhs.getTitle().compareTo(rhs.getTitle());
                        }
                    });
                    String sep = "";
                    for (Switch sw : availableSwitches) {
                        // Types 0 and below, including -1 which the PDF export labels unused, are
                        // skipped; sep puts a comma only between names, e.g. "Hall, Kitchen".
                        if(sw.getType() > 0) {// filter out unused
                            switches.append(sep).append(sw.getTitle());
                            sep = ", ";
                        }
                    }
                    item.setSubtitle(switches.toString());
                }

                // Starts at SeverityOk and keeps any result whose enum constant compares greater,
                // so the worst severity depends on the declaration order in SystemCheckSeverity;
                // an empty list leaves the row as Ok.
                ZeptrionSystemCheck.SystemCheckSeverity severity = ZeptrionSystemCheck.SystemCheckSeverity.SeverityOk;
                for (ZeptrionSystemCheck.SystemCheckResult result : results.get(serialNumber)) {
                    if (result.severity.compareTo(severity) > 0) {
                        severity = result.severity;
                    }
                }
                item.setSymbol(symbolForSeverity(severity));
                item.setSymbolColor(colorForSeverity(severity));
                // The pushed screen receives this row, whose title it strips to find the serial
                // number.
                item.setPushIdentifier("showSystemCheckSub");

                menuItems.add(item);
            }
        } else if (getClickableItemTag().getIdentifier().equals("showSystemCheckSub")) {
            // Reverses the prefix given to the top-level rows, e.g. "zApp-12345" becomes "12345";
            // a serial number with no entry in the map gives an empty list.
            String serialNumber = clickableItemTag.getTitle().replace("zApp-", "");
            List<ZeptrionSystemCheck.SystemCheckResult> severityResults = results.get(serialNumber);
            if (severityResults != null) {
                for (ZeptrionSystemCheck.SystemCheckResult result : severityResults) {
                    CommonMenuItem item = new CommonMenuItem();
                    item.setLayoutId(R.layout.list_item_system_check);
                    item.setTitle(result.title);
                    item.setSubtitle(result.value);
                    item.setSymbol(symbolForSeverity(result.severity));
                    item.setSymbolColor(colorForSeverity(result.severity));

                    menuItems.add(item);
                }
            }
        }
        // The adapter is rebuilt even when the list is empty, so a screen without an activity or
        // results shows no rows.
        listItems = menuItems;
        setAdapter();
    }

    @Override
    public boolean refresh() {
        // Returns at once; the handler runs later, stores the new map and rebuilds the rows only
        // while the fragment is resumed, and it always stops the refresh indicator.
        systemCheck.startWithCompletionHandler(new ZeptrionSystemCheck.ZeptrionSystemCheckCompletion() {
            @Override
            public void onCompletion(Boolean success, Map<String, List<ZeptrionSystemCheck.SystemCheckResult>> res) {
                results = res;
                if (isResumed()) {
                    initListItems();
                }
                setRefreshing(false);
            }
        });

        return true;
    }

    @Override
    public void handleApply() {
        try {
            // Gateway pages follow the sorted serial numbers, and all scheduler pages come after
            // them.
            List<String> keys = new ArrayList<>(results.keySet());
            Collections.sort(keys);

            //---

            List<Map<String, Object>> pages = new ArrayList<>();
            for (String key : keys) {
                String title = String.format("zApp-%s", key);
                // Looks the gateway up by the name "zApp-<serial>" rather than by serial number;
                // serial numbers without such a gateway get no page.
                Gateway gateway = ApplicationDataService.getInstance().getGatewayByName(title);
                if (gateway != null) {

                    StringBuilder channels = new StringBuilder();
                    StringBuilder info = new StringBuilder();

                    String[] hwComponents = TextUtils.split(gateway.getHardwareType(), "-");
                    // The channel count is the second dash-separated part of the hardware type, at
                    // least 2: "X-4" gives 4, "X-1" gives 2, and no dash gives 2. A non-numeric
                    // part throws, which the outer catch logs, and then no PDF is produced.
                    int numOfChans = (hwComponents.length > 1) ? Math.max(2, Integer.valueOf(hwComponents[1])) : 2;
                    String sep1 = "";
                    // Addresses run from 1 to the channel count and are passed as strings to the
                    // switch lookup.
                    for (int addr = 1; addr <= numOfChans; addr++) {
                        String fid = "STR_UNKNOWN";
                        String symbol = "1409_Licht";
                        boolean unusedChannel = false;

                        Switch sw = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, String.valueOf(addr));
                        if (sw != null) {
                            // Types 1, 3, 5 and 6 choose a function resource name and a default
                            // symbol; -1 and every other type are printed as unused, and other
                            // types keep the STR_UNKNOWN function.
                            switch (sw.getType()) {
                                case 1:
                                    fid = "STR_SWITCHABLE_LIGHTS";
                                    symbol = "1409_Licht";
                                    break;

                                case 3:
                                    fid = "STR_DIMMABLE_LIGHTS";
                                    symbol = "1409_Licht";
                                    break;

                                case 6:
                                    fid = "STR_SHUTTERS";
                                    symbol = "1468_Markise";
                                    break;

                                case 5:
                                    fid = "STR_BLINDS_ZEPTRION";
                                    symbol = "1465_Rolladen";
                                    break;

                                case -1:
                                    fid = "STR_UNUSED";
                                    unusedChannel = true;
                                    symbol = null;
                                    break;

                                default:
                                    // unknown types are listed like unused channels
                                    unusedChannel = true;
                                    symbol = null;
                                    break;
                            }

                            // The switch's own symbol overrides the default from the type, but
                            // unused channels never print it.
                            if (sw.getSymbol() != null) {
                                symbol = sw.getSymbol();
                            }
                            // Unused channels take one line, e.g. "Channel 2:\t- Unused -"; used
                            // channels take a four-line block with name, room, function and
                            // symbol, and the room shows "-" when it is missing or has an empty
                            // title.
                            if (unusedChannel) {
                                channels.append(String.format(Locale.getDefault(), "%s%s %d:\t- %s -",
                                        sep1, getString(R.string.str_channel), addr,
                                        StringUtils.getStringResourceByName(fid, getContext())));
                            } else {
                                channels.append(String.format(Locale.getDefault(), "%s%s %d:\t%s:\t<b>%s\n\t%s:\t<b>%s\n\t%s:\t%s\n\t%s:\t%s",
                                        sep1, getString(R.string.str_channel), addr,
                                        getString(R.string.str_name), sw.getTitle(),
                                        getString(R.string.str_room),
                                        ((sw.getRoom() != null) && (sw.getRoom().getTitle().length() > 0)) ? sw.getRoom().getTitle() : "-",
                                        getString(R.string.str_function), StringUtils.getStringResourceByName(fid, getContext()),
                                        getString(R.string.str_symbol), symbol));
                            }
                        } else {
                            // An address without any switch shows only the lower-cased "unused"
                            // text, without a channel number.
                            channels.append(String.format(Locale.getDefault(), "%s- %s -", sep1, getString(R.string.str_unused).toLowerCase()));
                        }
                        // After the first channel the separator becomes a newline, so channels are
                        // separated by line breaks with none at the start.
                        sep1 = "\n";
                    }

                    // Each info entry is one "label:\tvalue" line; the final NTP line has no
                    // trailing newline.
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_serial), gateway.getSerialNumber()));
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_mac), gateway.getMacAddress()));
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_firmware), gateway.getFirmware()));
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_bootloader), gateway.getBootloader()));
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_hardware), gateway.getHardwareType()));
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_date), gateway.getDate()));
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", "IP", gateway.getAddress())); // not translated
                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", "SSID/BSSID", gateway.getSsid())); // not translated
                    info.append(String.format(Locale.getDefault(), "%s:\t%d dBm\n", "RSSI", gateway.getRssi())); // not translated

                    // Front-set details, LED color and intensity are only added when the gateway
                    // reports a front set.
                    if (gateway.getFrontSet() != null) {
                        // For these three front-set codes, adds one line for each switch of the
                        // active site from getSonosSwitches whose gateway id equals this gateway's
                        // getSonosId.
                        if (gateway.getFrontSet().equals("920-3301.36.ZS") || gateway.getFrontSet().equals("920-3304.36.ZS") ||
                                gateway.getFrontSet().equals("920-3306.36.ZS"))
                        {
                            // list the sonos switches that belong to this front set
                            long sonosId = gateway.getSonosId();
                            List<Switch> sonosSwitches = ApplicationDataService.getInstance().getSonosSwitches(ApplicationDataService.getInstance().getActiveSite());
                            for (Switch theSwitch : sonosSwitches) {
                                if (theSwitch.getGatewayId() == sonosId) {
                                    info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_multiroom_music), theSwitch.getTitle()));
                                }
                            }
                        }

                        // Codes outside the cases below leave these names empty.
                        String color = "";
                        String intensity = "";

                        switch (gateway.getColor()) {
                            case 0:
                                color = "STR_WHITE";
                                break;

                            case 1:
                                color = "STR_RED";
                                break;

                            case 2:
                                color = "STR_GREEN";
                                break;

                            case 3:
                                color = "STR_BLUE";
                                break;

                            case 4:
                                color = "STR_YELLOW";
                                break;

                            case 5:
                                color = "STR_VIOLET";
                                break;

                            case 6:
                                color = "STR_ORANGE";
                                break;

                            case 7:
                                color = "STR_PINK";
                                break;

                            case 8:
                                color = "STR_TURQUOISE";
                                break;
                        }

                        // Only codes 0, 1, 2, 4 and 5 are named; code 3 and any other value keep
                        // the empty name.
                        switch (gateway.getIntensity()) {
                            case 0:
                                intensity = "STR_OFF";
                                break;

                            case 5:
                                intensity = "STR_VERY_BRIGHT";
                                break;

                            case 4:
                                intensity = "STR_BRIGHT";
                                break;

                            case 2:
                                intensity = "STR_MEDIUM";
                                break;

                            case 1:
                                intensity = "STR_DARK";
                                break;
                        }

                        if (gateway.getStatusLight() != null) {
                            info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_status_light), StringUtils.capitalize(gateway.getStatusLight())));
                        }

                        info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_led_color), StringUtils.getStringResourceByName(color, getContext())));
                        info.append(String.format(Locale.getDefault(), "%s:\t%s\n", getString(R.string.str_led_intensity), StringUtils.getStringResourceByName(intensity, getContext())));
                    }

                    info.append(String.format(Locale.getDefault(), "%s:\t%s", getString(R.string.str_ntp_server), gateway.getNtp()));

                    List<ZeptrionSystemCheck.SystemCheckResult> checks = results.get(key);

                    // Gateway pages carry the keys title, channels, checks and text for PDFExport;
                    // scheduler pages carry only title and text.
                    Map<String, Object> page = new HashMap<>();
                    page.put("title", title);
                    page.put("channels", channels.toString());
                    page.put("checks", checks);
                    page.put("text", info.toString());
                    pages.add(page);
                }
            }

            //---

            // obtain all schedulers from store
            List<Scheduler> schedulers = ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId());
            // Each scheduler of the active site becomes one page, whatever its type.
            for (Scheduler scheduler : schedulers) {
                // generate the page title
                String name = scheduler.getTitle();

                // generate a type string
                String type = "";
                // Types other than 1, 2 and 3 leave the type line empty.
                switch (scheduler.getType()) {
                    case 1:
                        type = getString(R.string.str_automation);
                        break;

                    case 2:
                        type = getString(R.string.str_presence_simulation);
                        break;

                    case 3:
                        type = getString(R.string.str_manual);
                        break;
                }

                // generate a weekday string
                int days = scheduler.getDays();
                // Bit 0 is Monday up to bit 6 for Sunday; e.g. days = 0x41 (65) gives "Mon, Sun"
                // once joined below.
                List<String> weekdays = new ArrayList<>();
                if ((days & 1) != 0) {
                    weekdays.add(getString(R.string.str_mon));
                }
                if ((days & 2) != 0) {
                    weekdays.add(getString(R.string.str_tue));
                }
                if ((days & 4) != 0) {
                    weekdays.add(getString(R.string.str_wed));
                }
                if ((days & 8) != 0) {
                    weekdays.add(getString(R.string.str_thu));
                }
                if ((days & 0x10) != 0) {
                    weekdays.add(getString(R.string.str_fri));
                }
                if ((days & 0x20) != 0) {
                    weekdays.add(getString(R.string.str_sat));
                }
                if ((days & 0x40) != 0) {
                    weekdays.add(getString(R.string.str_sun));
                }

                StringBuilder content = new StringBuilder();
                String function = null;
                // Maps the group name to a function resource name; any other group leaves function
                // null.
                if (scheduler.getGroup().equals("Blinds")) {
                    function = "STR_BLINDS_ZEPTRION";
                } else if (scheduler.getGroup().equals("Shutters")) {
                    function = "STR_SHUTTERS";
                } else if (scheduler.getGroup().equals("Lights")) {
                    function = "STR_LIGHTS_ZEPTRION";
                } else if (scheduler.getGroup().equals("DimLights")) {
                    function = "STR_DIMMABLE_LIGHTS";
                }
                content.append(String.format(Locale.getDefault(), "%s\t\t%s\n", getString(R.string.str_function), StringUtils.getStringResourceByName(function, getContext())));
                // The label has no newline, so the first consumer follows it on the same line
                // after two tabs; actions whose object id matches no switch are left out.
                content.append(String.format(Locale.getDefault(), "%s", getString(R.string.str_consumers)));
                Switch sw;
                for (SchedulerAction action : scheduler.getActions()) {
                    if ((sw = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId())) != null) {
                        if ((sw.getRoom() != null) && (sw.getRoom().getTitle().length() > 0)) {
                            content.append(String.format(Locale.getDefault(), "\t\t%s (%s)\n", sw.getTitle(), sw.getRoom().getTitle()));
                        } else {
                            content.append(String.format(Locale.getDefault(), "\t\t%s\n", sw.getTitle()));
                        }
                    }
                }
                content.append(String.format(Locale.getDefault(), "%s\t\t%s\n", getString(R.string.str_type), type));
                content.append(String.format(Locale.getDefault(), "%s\t\t%s\n", getString(R.string.str_week_days), TextUtils.join(", ", weekdays)));
                content.append(String.format(Locale.getDefault(), "%s", getString(R.string.str_timer_events)));

                // use localized commands
                String[] commands = ApplicationDataService.getInstance().schedulerCommandsForGroup(scheduler.getGroup());
                List<SchedulerEvent> events = scheduler.getEvents();
                // Sorts the scheduler's own event list in place by hour, then minute; events with
                // negative hours come before the clock times.
                Collections.sort(events, new Comparator<SchedulerEvent>() {
                    @Override
                    public int compare(SchedulerEvent o1, SchedulerEvent o2) {
                        if (o1.getSwitchTimeHours() == o2.getSwitchTimeHours()) {
                            return Integer.valueOf(o1.getSwitchTimeMinutes()).compareTo(o2.getSwitchTimeMinutes());
                        } else {
                            return Integer.valueOf(o1.getSwitchTimeHours()).compareTo(o2.getSwitchTimeHours());
                        }
                    }
                });
                for (SchedulerEvent event : events) {
                    int index = ApplicationDataService.getInstance().schedulerIndexForCommandInGroup(scheduler.getGroup(), event.getCommand());
                    // Events whose command index lies outside the localized command array are left
                    // out of the page.
                    if ((index >= 0) && (index < commands.length)) {
                        String command = commands[index];

                        // Converts the stored hour and minute, including negative values, into a
                        // clock time printed zero-padded, e.g. 07:05.
                        AstroTimes.DateComponents date1 = AstroTimes.timeComponentsForAstroHourMinuteDate(event.getSwitchTimeHours(), event.getSwitchTimeMinutes(), null);

                        content.append(String.format(Locale.getDefault(), "\t\t%02d:%02d %s",
                                date1.getHour(), date1.getMinute(), command));
                        // Negative hours are the case that gets an extra range text from
                        // AstroTimes in parentheses.
                        if (event.getSwitchTimeHours() < 0) {
                            content.append(String.format(Locale.getDefault(), " (%s)",
                                    AstroTimes.rangeStringForHourMinute(event.getSwitchTimeHours(), event.getSwitchTimeMinutes(), false)));
                        }
                        content.append("\n");
                    }
                }

                // now insert
                Map<String, Object> page = new HashMap<>();
                page.put("title", name);
                page.put("text", content.toString());
                pages.add(page);
            }

            //---

            // generate PDF
            byte[] data = (new PDFExport()).pdfDataForSiteName(ApplicationDataService.getInstance().getActiveSite().getTitle(), pages);
            // A null result means nothing is written or shared.
            if (data != null) {

                // we assign a filename
                String filename = String.format(FILENAME_FOR_PDF_EXPORT, new SimpleDateFormat("dd.MM.yyyy").format(new Date()));

                // obtain the export directory and create if necessary
                File exportDirectory = new File(getContext().getFilesDir(), "export");
                if (!exportDirectory.exists()) {
                    // The result of mkdirs is not checked; a failed write below is only logged.
                    exportDirectory.mkdirs();
                }
                File file = new File(exportDirectory, filename);
                // Even after a failed write, the code below goes on to share the file.
                if (!FileUtils.writeFileBytes(file, data)) {
                    Log.e(CommonApplication.LOG_TAG, "Error writing PDF file to disk");
                } else {
                    Log.v(CommonApplication.LOG_TAG, "Successfully created " + file.getPath());
                }

                // share the file through the FileProvider
                Uri uri = FileProvider.getUriForFile(getContext(), CommonApplication.getFileProvider(), file);
                Intent mediaIntent = new Intent();
                mediaIntent.setAction(Intent.ACTION_SEND);
                mediaIntent.putExtra(Intent.EXTRA_STREAM, uri);
                mediaIntent.setType("application/pdf");
                startActivity(Intent.createChooser(mediaIntent, getResources().getText(R.string.str_apply)));
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Sharing file ${screenAction.title} caused exception " + e);
            e.printStackTrace();
        }
    }

    /**
     * Warning and Error share one symbol and are told apart only by the color from
     * colorForSeverity; any other value keeps the help symbol.
     */
    public String symbolForSeverity(ZeptrionSystemCheck.SystemCheckSeverity severity) {
        String symbol = "1667_Hilfe"; // Default "Help"
        switch (severity) {
            case SeverityOk:
                symbol = "1673_Bestaetigen"; // "Approve"
                break;

            case SeverityWarning:
                symbol = "1672_Warnung"; // "Warning"
                break;

            case SeverityError:
                symbol = "1672_Warnung"; // "Warning"
                break;
        }
        return symbol;
    }

    /**
     * Any severity other than the three listed gets the normal font color; the fragment must be
     * attached, since getContext() supplies the colors.
     */
    public int colorForSeverity(ZeptrionSystemCheck.SystemCheckSeverity severity) {
        int color;
        switch (severity) {
            case SeverityOk:
                color = ContextCompat.getColor(getContext(), R.color.fellerGreen);
                break;

            case SeverityWarning:
                color = ContextCompat.getColor(getContext(), R.color.fellerOrange);
                break;

            case SeverityError:
                color = ContextCompat.getColor(getContext(), R.color.fellerRed);
                break;

            default:
                color = ContextCompat.getColor(getContext(), R.color.fontColor);
        }
        return color;
    }
}
