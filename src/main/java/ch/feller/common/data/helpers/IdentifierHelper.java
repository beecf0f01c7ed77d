/*
 * Builds the rows of a list screen as CommonMenuItem objects, chosen by the identifier and view
 * description carried in a ClickableItemTag. loadListItems picks one of three sources: rows
 * declared in a plist, the choices of a tapped row, or entities fetched from the
 * ApplicationDataService singleton for the identifier. Plist rows are then pruned for a few
 * identifiers, while data-driven rows get view-level properties, a layout, and optional footer and
 * info rows appended. Every builder appends to the shared listItems field, which loadListItems
 * recreates on each call and getListItems hands out afterwards.
 */
package ch.feller.common.data.helpers;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.model.AstroTimes;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds one screen's rows at a time; create it with a Context, call loadListItems for a tag, then
 * read getListItems.
 */
public class IdentifierHelper {

    /**
     * Used to resolve string resources and to reach the default shared preferences of the
     * application context.
     */
    private Context context;
    /**
     * Rows of the most recent loadListItems call; null until the first call, and addItemsForPlist
     * and addChoiceItems append to it, so they need it created first.
     */
    private ArrayList<CommonMenuItem> listItems;

    /**
     * Only stores the context; no rows are built until loadListItems runs.
     */
    public IdentifierHelper(Context context) {
        this.context = context;
    }

    /**
     * Replaces listItems with the rows for the tag. A plist view returns right after its
     * identifier-specific pruning, and a choice view (other than showSettings) returns after
     * listing its choices, so neither gets the decoration, footer or info rows added at the end.
     */
    public void loadListItems(ClickableItemTag clickableItemTag) {
        long startTime = System.nanoTime();
        ApplicationDataService applicationDataService = ApplicationDataService.getInstance();
        listItems = new ArrayList<CommonMenuItem>();
        // Enable state given to site-bound rows; it can turn false partway through the
        // showConfiguration loop, so only rows after the actual-site header are affected.
        boolean enable = true;

        // The view identifier is JSON; a plist property means the rows come from a static plist
        // rather than from the data service.
        if (JsonUtils.hasProperty(clickableItemTag.getViewIdentifier(), "plist")) {
            this.addItemsForPlist(clickableItemTag);
            // Rows that need a real active site are bound to it, and the actual-site header gets
            // the site title.
            if (clickableItemTag.getIdentifier().equals("showConfiguration")) {
                boolean isActualSite;
                for(Iterator<CommonMenuItem> iterator = listItems.iterator(); iterator.hasNext(); ) {
                    CommonMenuItem m = iterator.next();
                    // Rows for which ConditionsHelper reports a hide condition are tied to the
                    // active site as a SITE entity so their screens open on it.
                    if (ConditionsHelper.hideMenuWithoutRealActiveSiteForIdentifer(m.getPushIdentifier())) {
                        // Uses the current value of enable, which stays true until the actual-site
                        // header has been seen without a real site; rows earlier in the list are
                        // never disabled.
                        m.setEnabled(enable);
                        m.setEntity(Entity.SITE.getValue());
                        m.setItemId(ApplicationDataService.getInstance().getActiveSiteId());
                    } else {
                        m.setEnabled(true);
                    }
                    String title = m.getGroupTitle();
                    // The header is matched by its raw key before being replaced by the formatted
                    // string, so the replacement happens once per load.
                    if ((title != null) && (title.equals("STR_ACTUAL_SITE"))) {
                        // A missing or demo active site shows "-" in the header and disables the
                        // following site-bound rows.
                        if ((ApplicationDataService.getInstance().getActiveSite() != null) && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                            title = String.format(context.getString(R.string.str_actual_site), ApplicationDataService.getInstance().getActiveSite().getTitle());
                        } else {
                            title = String.format(context.getString(R.string.str_actual_site), "-");
                            enable = false;
                        }
                    }
                    m.setGroupTitle(title);

                    // The new-gateway row is dropped while discovery is enabled; with discovery
                    // disabled it stays.
                    if (m.getTitle().equals("STR_NEW_GATEWAY") && !SettingsManager.getInstance().isDiscoveryDisabled()) {
                        isActualSite = true;
                    } else {
                        isActualSite = false;
                    }
                    if (isActualSite) {
                        iterator.remove();
                    }
                }
            } else if (clickableItemTag.getIdentifier().equals("showConfigurationGateway")) {
                // Pruning only applies when isZeptrion() is true and the tag points at a gateway;
                // the tag item id is used as the gateway id.
                if (CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());
                    // Each flag is true when the gateway has no value for that field, so the row
                    // showing that field is removed, e.g. an empty bssid drops the row with key
                    // "bssid".
                    boolean frontSet = (gateway.getFrontSet() == null) || (gateway.getFrontSet().length() == 0);
                    boolean bssid = (gateway.getBssid() == null) || (gateway.getBssid().length() == 0);
                    boolean ntp = (gateway.getNtp() == null) || (gateway.getNtp().length() == 0);
                    boolean isPanel = NetworkUtils.isPanel();
                    boolean toDelete;
                    for(Iterator<CommonMenuItem> iterator = listItems.iterator(); iterator.hasNext(); ) {
                        CommonMenuItem m = iterator.next();
                        // On a panel the whole STR_CONFIGURATION section is removed; the match is
                        // on each row's own group title, not on the preceding header.
                        if (isPanel && (m.getGroupTitle() != null) && (m.getGroupTitle().equals("STR_CONFIGURATION"))) {
                            toDelete = true;
                        } else {
                            toDelete = false;
                        }
                        // The checks run in sequence and stop adding once toDelete is set, so a
                        // row is removed at most once per pass.
                        if (!toDelete && frontSet && m.getKey().equals("frontSet")) {
                            toDelete = true;
                        }
                        if (!toDelete && bssid && m.getKey().equals("bssid")) {
                            toDelete = true;
                        }
                        if (!toDelete && ntp && m.getKey().equals("ntp")) {
                            toDelete = true;
                        }
                        // Network and reset screens are not offered on a panel.
                        if (!toDelete && isPanel && (m.getPushIdentifier().equals("showNetworksPerGateway") || m.getPushIdentifier().equals("showZeptrionResetGateway"))) {
                            toDelete = true;
                        }
                        if (toDelete) {
                            iterator.remove();
                        }
                    }
                }
            } else if (clickableItemTag.getIdentifier().equals("showZeptrionConfigurationWlan")) {
                Network network = ApplicationDataService.getInstance().getNetworkById(clickableItemTag.getItemId());
                // True when the network is unknown, has no MAC address, or its gateway firmware is
                // not at or above "01.08.19"; in that case access-point rows and the BSSID row are
                // hidden.
                boolean networkAll = network == null || network.getMacAddress() == null || !network.getGateway().firmwareHigherSameThan("01.08.19");
                for (Iterator<CommonMenuItem> it1 = this.listItems.iterator(); it1.hasNext(); ) {
                    CommonMenuItem m = it1.next();
                    if (networkAll) {
                        if (networkAll && m.getGroupTitle() != null && m.getGroupTitle().equals("STR_ACCESS_POINT")) {
                            it1.remove();
                        }
                        if (networkAll && m.getPushIdentifier().equals("showBssid")) {
                            it1.remove();
                        }
                    }
                }
            } else if (clickableItemTag.getIdentifier().equals("showSettings")) {
                if (NetworkUtils.isPanel()) {
                    boolean gestureControl = false;
                    for(Iterator<CommonMenuItem> iterator = listItems.iterator(); iterator.hasNext(); ) {
                        CommonMenuItem m = iterator.next();
                        if (m.getGroupTitle() != null) {
                            // The flag changes only on rows that carry a group title, so once the
                            // gesture-control header is seen every following row without a group
                            // title is removed too, up to the next titled row.
                            gestureControl = m.getGroupTitle().equals("STR_GESTURE_CONTROL");
                        }
                        if (gestureControl) {
                            iterator.remove();
                        }
                    }
                }
            } else if (clickableItemTag.getIdentifier().equals("showSmartFront")) {
                // Multiroom-music rows are removed unless at least one gateway of the tag has one
                // of the listed front sets.
                boolean nonSupportedFrontSet;
                for(Iterator<CommonMenuItem> iterator = listItems.iterator(); iterator.hasNext(); ) {
                    CommonMenuItem m = iterator.next();
                    if ((m.getGroupTitle() != null) && (m.getGroupTitle().equals("STR_MULTIROOM_MUSIC"))) {
                        nonSupportedFrontSet = true;
                        // With a null or empty id array no gateway can qualify, so
                        // nonSupportedFrontSet stays true and the row is removed.
                        long[] gatewayIds = clickableItemTag.getItemIds();
                        if (gatewayIds != null && gatewayIds.length > 0) {
                            for (long gatewayId : gatewayIds) {
                                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                                if (gateway != null) {
                                    // Only an exact match on these three front-set strings keeps
                                    // the row; unknown gateway ids are skipped.
                                    if ((gateway.getFrontSet().equals("920-3301.36.ZS") ||
                                            gateway.getFrontSet().equals("920-3304.36.ZS")) ||
                                       gateway.getFrontSet().equals("920-3306.36.ZS")
                                    ) {
                                        nonSupportedFrontSet = false;
                                    }
                                }
                            }
                        }
                        if (nonSupportedFrontSet) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Plist screens end here, without the generic decoration loop, footer or info row
            // below.
            return;
        }

        // Choice views list the options of the tapped row; showSettings is excluded so it can fall
        // through to the identifier checks below.
        if (JsonUtils.hasProperty(clickableItemTag.getViewIdentifier(), "choice")) {
            if (!clickableItemTag.getIdentifier().equals("showSettings")) {
                addChoiceItems(clickableItemTag);
                return;
            }
        }

        // From here each identifier adds its rows from the data service; the checks are
        // independent ifs, so only the ones whose string equals the identifier contribute.
        if (clickableItemTag.getIdentifier().equals("showSitesForConfiguration")) {
            listItems.addAll(applicationDataService.getSitesForSiteConfigurationMenu());
        }
        if (clickableItemTag.getIdentifier().equals("showRooms")) {
            listItems.addAll(applicationDataService.getRoomsForMenu());
        }
        if (clickableItemTag.getIdentifier().equals("showRoomsForConfiguration")) {
            listItems.addAll(applicationDataService.getRoomsForConfigurationForMenu(clickableItemTag.getItemId()));
        }
        if (clickableItemTag.getIdentifier().equals("showSwitchesPerRoom")) {
            listItems.addAll(applicationDataService.getSwitchesForRoomMenu(clickableItemTag.getItemId()));
        }
        if (clickableItemTag.getIdentifier().equals("showAllSwitches")) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                listItems.addAll(applicationDataService.getAllSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), false));
            }
        }
        // Outside isZeptrion() every real site becomes a group header followed by its gateways;
        // the header carries the site as its entity and id.
        if (clickableItemTag.getIdentifier().equals("showGateways") && !CommonApplication.isZeptrion()) {
            for (Site site : applicationDataService.getRealSites()) {
                CommonMenuItem item = new CommonMenuItem();
                item.setGroupTitle(site.getTitle());
                item.setLayoutId(R.layout.list_item_group);
                item.setEditLayoutId(R.layout.list_item_group);
                item.setEntity(Entity.SITE.getValue());
                item.setItemId(site.getId());
                listItems.add(item);
                listItems.addAll(applicationDataService.getGatewaysForSiteConfigurationMenu(site));
            }
        } else if (clickableItemTag.getIdentifier().equals("showGateways") || clickableItemTag.getIdentifier().equals("showConfigurationRemoveGateway")) {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            if (site != null && !site.isDemoSite()) {
                listItems.addAll(applicationDataService.getGatewaysForSiteConfigurationMenu(site));
            }
        }
        if (clickableItemTag.getIdentifier().equals("showAddedGateways")) {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            if (site != null && !site.isDemoSite()) {
                listItems.addAll(applicationDataService.getGatewaysForAddedGatewaysMenu(site));
            }
        }
        if (clickableItemTag.getIdentifier().equals("showGatewaysForFirmwareUpdate")) {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            if (site != null) {
                listItems.addAll(applicationDataService.getGatewaysForFirmwareUpdateMenu(site));
            }
        }
        // Unlike its neighbours, this branch passes the active site without a null or demo check.
        if (clickableItemTag.getIdentifier().equals("showGatewaysWithFrontSet")) {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            listItems.addAll(applicationDataService.getGatewaysForFrontSetMenu(site));
        }
        if (clickableItemTag.getIdentifier().equals("showSonos")) {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            if (site != null && !site.isDemoSite()) {
                listItems.addAll(applicationDataService.getItemsForShowSonosGateways(site));
            }
        }
        if (clickableItemTag.getIdentifier().equals("showNetworksPerGateway")) {
            Gateway gateway = applicationDataService.getGatewayById(clickableItemTag.getItemId());
            listItems.addAll(applicationDataService.getNetworksForShowNetworksPerGatewayMenu(gateway));
        }
        // isZeptrion() offers one row per function group present among the active site's available
        // switches; otherwise a fixed consumers row and a scenes row are offered.
        if (clickableItemTag.getIdentifier().equals("showFunctionsScheduler")) {
            if (CommonApplication.isZeptrion()) {
                // A set, so each group counts once however many switches share it.
                Set<String> used = new HashSet<String>();
                for (Switch switchElement : applicationDataService.getAvailableSwitches(applicationDataService.getActiveSite())) {
                    String group = switchElement.getGroup();
                    used.add(group);
                }
                // Only these four groups get a row, always in this order; a group such as Plugs
                // produces none even when present.
                if (used.contains("Lights")) {
                    CommonMenuItem m = new CommonMenuItem();
                    m.setSymbol("1409_Licht");
                    m.setTitle("STR_LIGHTS_ZEPTRION");
                    m.setValue("Lights");
                    m.setPushIdentifier("showSchedulerSwitchesWizard");
                    listItems.add(m);

                }
                if (used.contains("Blinds")) {
                    CommonMenuItem m = new CommonMenuItem();
                    m.setSymbol("1465_Rolladen");
                    m.setTitle("STR_BLINDS_ZEPTRION");
                    m.setValue("Blinds");
                    m.setPushIdentifier("showSchedulerSwitchesWizard");
                    listItems.add(m);
                }
                if (used.contains("Shutters")) {
                    CommonMenuItem m = new CommonMenuItem();
                    m.setSymbol("1468_Markise");
                    m.setTitle("STR_SHUTTERS");
                    m.setValue("Shutters");
                    m.setPushIdentifier("showSchedulerSwitchesWizard");
                    listItems.add(m);
                }
                if (used.contains("Others")) {
                    CommonMenuItem m = new CommonMenuItem();
                    m.setSymbol("1403_Plus");
                    m.setTitle("STR_OTHER_FUNCTIONS");
                    m.setValue("Others");
                    m.setPushIdentifier("showSchedulerSwitchesWizard");
                    listItems.add(m);
                }
            } else {
                // This consumers row sets no value, while the scenes row sets "Scenes" and opens
                // the scene wizard.
                CommonMenuItem m = new CommonMenuItem();
                m.setSymbol("1409_Licht");
                m.setTitle("STR_CONSUMERS");
                m.setPushIdentifier("showSchedulerSwitchesWizard");
                listItems.add(m);
                m = new CommonMenuItem();
                m.setSymbol("1418_Szene_1");
                m.setTitle("STR_SCENES");
                m.setValue("Scenes");
                m.setPushIdentifier("showSchedulerScenesWizard");
                listItems.add(m);
            }
        }

        if (clickableItemTag.getIdentifier().equals("showFunctions")) {
            listItems.addAll(applicationDataService.getFunctionsForSite(ApplicationDataService.getInstance().getActiveSite()));
        }
        if (clickableItemTag.getIdentifier().equals("showLights")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Lights"));
        }
        if (clickableItemTag.getIdentifier().equals("showBlinds")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Blinds"));
        }
        if (clickableItemTag.getIdentifier().equals("showShutters")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Shutters"));
        }
        if (clickableItemTag.getIdentifier().equals("showPlugs")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Plugs"));
        }
        if (clickableItemTag.getIdentifier().equals("showClimate")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Climate"));
        }
        if (clickableItemTag.getIdentifier().equals("showSecurity")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Security"));
        }
        if (clickableItemTag.getIdentifier().equals("showOthers")) {
            listItems.addAll(applicationDataService.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Others"));
        }
        // Three identifiers share the scene list, which is only loaded when an active site exists.
        if (clickableItemTag.getIdentifier().equals("showScenes") || clickableItemTag.getIdentifier().equals("showScenesForSmartButton") || clickableItemTag.getIdentifier().equals("showSchedulerScenesWizard")) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                listItems.addAll(applicationDataService.getScenesForShowScenesScreen(ApplicationDataService.getInstance().getActiveSiteId()));
            }
        }
        if (clickableItemTag.getIdentifier().equals("showSceneSwitches") || clickableItemTag.getIdentifier().equals("showSceneSwitchesForScheduler")) {
            listItems.addAll(applicationDataService.getSwitchMenuItemsForScene(clickableItemTag.getItemId(), ApplicationDataService.getInstance().getActiveSite()));
        }

        // Lists the commands available for the action's object type and marks the one the action
        // currently uses.
        if (clickableItemTag.getIdentifier().equals("showSceneSwitchActions")) {
            Action actionId = applicationDataService.getActionById(clickableItemTag.getItemId());
            if (actionId != null) {
                listItems.addAll(applicationDataService.actionCommandsForSwitchType(actionId.getActionObject().getType()));
                // At this point listItems holds only the commands just added, so the loop marks at
                // most the rows whose command equals the action's.
                for (CommonMenuItem m : listItems) {
                    if (m.getCommand() == actionId.getCommand()) {
                        m.setSelected(true);
                    }
                }
            }
        }
        if (clickableItemTag.getIdentifier().equals("showNonSceneSwitches")) {
            listItems.addAll(applicationDataService.getSwitchesForAddFunctionToScene(ApplicationDataService.getInstance().getActiveSite(), ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId())));
        }
        if (clickableItemTag.getIdentifier().equals("showFavorites")) {
            listItems.addAll(applicationDataService.getFavoritesForMenu());
        }
        if (clickableItemTag.getIdentifier().equals("showNonFavorites")) {
            listItems.addAll(applicationDataService.getNonFavoritesForMenu());
        }
        if (clickableItemTag.getIdentifier().equals("showSitesForExport")) {
            listItems.addAll(applicationDataService.getSitesForExport());
        }
        // The tag item id is tried as a site id first; if no site matches, the active site is
        // used.
        if (clickableItemTag.getIdentifier().equals("showAllChannelsPerGateway")) {
            Site site = ApplicationDataService.getInstance().getSiteById(clickableItemTag.getItemId());
            if (site == null) {
                site = ApplicationDataService.getInstance().getActiveSite();
            }
            listItems.addAll(applicationDataService.getAllSwitchesForMenu(site, true));
        }
        if (clickableItemTag.getIdentifier().equals("showChannelsPerGateway")) {
            listItems.addAll(applicationDataService.getAllSwitchesPerGatewayForMenu(clickableItemTag.getItemId(), true));
        }
        // Reaches addChoiceItems also for showChoice screens that had no choice property in their
        // view identifier.
        if (clickableItemTag.getIdentifier().equals("showChoice")) {
            this.addChoiceItems(clickableItemTag);
        }
        if (clickableItemTag.getIdentifier().equals("showSchedulers")) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                listItems.addAll(applicationDataService.getSchedulersForSiteId(ApplicationDataService.getInstance().getActiveSiteId()));
            }
        }
        if (clickableItemTag.getIdentifier().equals("showPresence")) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                listItems.addAll(applicationDataService.getItemsForShowPresence(ApplicationDataService.getInstance().getActiveSite()));
            }
        }
        if (clickableItemTag.getIdentifier().equals("showSchedulerSwitches") || clickableItemTag.getIdentifier().equals("showSchedulerSwitchesWizard")) {
            listItems.addAll(applicationDataService.getAllSwitchesForScheduler(clickableItemTag.getItemId()));
        }
        // Builds the detail screen of one scheduler as a fixed sequence: consumers header and row,
        // type header and choice row, week-days header and day selector, then timer events when
        // any are used.
        if (clickableItemTag.getIdentifier().equals("showSchedulerDetails")) {
            Scheduler scheduler = applicationDataService.getSchedulerById(clickableItemTag.getItemId());
            if (scheduler != null) {
                CommonMenuItem m = new CommonMenuItem();
                m.setLayoutId(R.layout.list_item_group);
                m.setGroupTitle(context.getString(R.string.str_consumers));
                listItems.add(m);

                m = new CommonMenuItem();
                m.setLayoutId(R.layout.list_item_symbol_multi_line_text);
                m.setSymbol(ApplicationDataService.getInstance().getFunctionsMenuKnxService().defaultSymbolForFunction(scheduler.getGroup()));
                m.setTitle(ApplicationDataService.getInstance().stringWithActionObjectsForScheduler(scheduler));
                // In a wizard the consumers row is display-only; otherwise it opens the switch
                // selection for this scheduler.
                if (!clickableItemTag.isWizard()) {
                    m.setPushIdentifier("showSchedulerSwitches");
                }
                listItems.add(m);

                m = new CommonMenuItem();
                m.setLayoutId(R.layout.list_item_group);
                m.setGroupTitle(context.getString(R.string.str_type));
                listItems.add(m);

                m = new CommonMenuItem();

                // isZeptrion() offers automation (1), presence simulation (2) and manual (3); the
                // other variant has no presence simulation, so its values are 1 and 3.
                if (CommonApplication.isZeptrion()) {
                    Choice c1 = new Choice();
                    c1.setTitle(context.getString(R.string.str_automation));
                    c1.setValue("1");

                    Choice c2 = new Choice();
                    c2.setTitle(context.getString(R.string.str_presence_simulation));
                    c2.setValue("2");

                    Choice c3 = new Choice();
                    c3.setTitle(context.getString(R.string.str_manual));
                    c3.setValue("3");

                    m.setChoice(Arrays.asList(c1, c2, c3));
                } else {
                    Choice c1 = new Choice();
                    c1.setTitle(context.getString(R.string.str_automation));
                    c1.setValue("1");

                    Choice c3 = new Choice();
                    c3.setTitle(context.getString(R.string.str_manual));
                    c3.setValue("3");

                    m.setChoice(Arrays.asList(c1, c3));
                }

                m.setKey("type");
                m.setValue(String.valueOf(scheduler.getType()));
                // Type 1 shows automation and type 2 presence simulation; any other number,
                // including 0, shows manual.
                if (scheduler.getType() == 1) {
                    m.setTitle(context.getString(R.string.str_automation));
                } else if (scheduler.getType() == 2) {
                    m.setTitle(context.getString(R.string.str_presence_simulation));
                } else {
                    m.setTitle(context.getString(R.string.str_manual));
                }

                m.setSymbol(scheduler.getSymbol());
                m.setLayoutId(R.layout.list_item_menu);
                listItems.add(m);

                m = new CommonMenuItem();
                m.setLayoutId(R.layout.list_item_group);
                m.setGroupTitle(context.getString(R.string.str_week_days));
                listItems.add(m);

                m = new CommonMenuItem();
                // The day selector row carries no data here; the list_item_day_selection layout
                // supplies its content.
                m.setLayoutId(R.layout.list_item_day_selection);
                listItems.add(m);

                List<SchedulerEvent> schedulerEvents = ApplicationDataService.getInstance().getUsedSchedulerEvents(scheduler);
                if (schedulerEvents.size() > 0) {
                    m = new CommonMenuItem();
                    m.setLayoutId(R.layout.list_item_group);
                    m.setGroupTitle(context.getString(R.string.str_timer_events));
                    listItems.add(m);
                    // This local list shadows the field, so event rows are collected and sorted
                    // separately and only appended to this.listItems at the end.
                    List<CommonMenuItem> listItems = new ArrayList<CommonMenuItem>();
                    for (SchedulerEvent schedulerEvent : schedulerEvents) {
                        // Events with a command of 0 or less are skipped, so the event section can
                        // end up with a header but no rows.
                        if (schedulerEvent.getCommand() > 0) {
                            m = new CommonMenuItem();
                            m.setLayoutId(CommonApplication.isZeptrion() ? R.layout.list_item_scheduler_event : R.layout.list_item_scheduler_event_button);
                            int hour = schedulerEvent.getSwitchTimeHours();
                            int minute = schedulerEvent.getSwitchTimeMinutes();

                            String range = null;
                            // The stored hour and minute go through AstroTimes before formatting,
                            // so the title shows a resolved clock time rather than the raw values.
                            AstroTimes.DateComponents dateComponents = AstroTimes.timeComponentsForAstroHourMinuteDate(hour, minute, null);
                            m.setTitle(String.format("%02d:%02d", dateComponents.getHour(), dateComponents.getMinute()));

                            m.setSymbol("1651_Zeitschaltuhr");
                            // Only a negative stored hour gets an AstroTimes range string as
                            // subtitle; otherwise the subtitle stays null.
                            if (hour < 0) {
                                range = AstroTimes.rangeStringForHourMinute(hour, minute, true);
                            }
                            m.setSubtitle(range);
                            m.setEntity(Entity.SCHEDULER_EVENT.getValue());
                            m.setItemId(schedulerEvent.getId());

                            if (CommonApplication.isZeptrion()) {
                                // The command is mapped to its position in the group's command
                                // list and that name becomes the value; an index outside the array
                                // leaves the value unset.
                                int position = ApplicationDataService.getInstance().schedulerIndexForCommandInGroup(scheduler.getGroup(), schedulerEvent.getCommand());
                                String[] commands = ApplicationDataService.getInstance().schedulerCommandsForGroup(scheduler.getGroup());
                                if ((position >= 0) && (position < commands.length)) {
                                    m.setValue(commands[position]);
                                }
                            }
                            listItems.add(m);
                        }
                    }
                    // Titles are zero-padded "%02d:%02d", so string order matches time order, e.g.
                    // "07:30" sorts before "18:05".
                    Collections.sort(listItems, new Comparator<CommonMenuItem>() {
                        public int compare(CommonMenuItem commonMenuItem, CommonMenuItem commonMenuItem2) {
                            return commonMenuItem.getTitle().compareTo(commonMenuItem2.getTitle());
                        }
                    });

                    // Without isZeptrion() the sorted events are numbered, e.g. the third becomes
                    // the event string followed by " 3".
                    if (!CommonApplication.isZeptrion()) {
                        int k = 1;
                        for (CommonMenuItem item : listItems) {
                            item.setValue(context.getString(R.string.str_event) + " " + String.valueOf(k));
                            k++;
                        }
                    }

                    this.listItems.addAll(listItems);
                }
            }
        }
        if (clickableItemTag.getIdentifier().equals("showSwitchEvents")) {
            this.listItems.addAll(ApplicationDataService.getInstance().getAllEventsForSwitch(clickableItemTag.getItemId()));
        }

        // The remaining steps apply view-level settings from the view identifier to every
        // data-driven row.
        String cellReuseIdentifier = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "cellReuseIdentifier");
        String accessoryClass = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "accessoryClass");

        for (CommonMenuItem menuItem : this.listItems) {
            // Rows built without an entity inherit the tag's entity and ids so the next screen
            // knows what they refer to.
            if (menuItem.getEntity().equals("")) {
                menuItem.setEntity(clickableItemTag.getEntity());
                menuItem.setItemId(clickableItemTag.getItemId());
                menuItem.setItemIds(clickableItemTag.getItemIds());
            }
            // A row-dictionary pushIdentifier replaces whatever push target a row was built with,
            // including the ones set above.
            String pushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "pushIdentifier");
            if (pushIdentifier != null) {
                menuItem.setPushIdentifier(pushIdentifier);
            }
            String editPushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "editPushIdentifier");
            if (editPushIdentifier != null) {
                menuItem.setEditPushIdentifier(editPushIdentifier);
            }
            String selector = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "selector");
            if (selector != null) {
                menuItem.setSelector(selector);
            }
            // These two flags are set on every row, whatever each row had before.
            boolean hasSimpleSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSimpleSelection");
            menuItem.setHasSimpleSelection(hasSimpleSelection);

            boolean disableLargeCells = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "disableLargeCells");
            menuItem.setDisableLargeCells(disableLargeCells);

            if (cellReuseIdentifier != null) {
                menuItem.setCellReuseIdentifier(cellReuseIdentifier);
            }
            if (accessoryClass != null) {
                menuItem.setAccessoryClass(accessoryClass);
            }

            // Rows that already chose a layout, such as the scheduler detail rows, keep it; the
            // rest get one from layoutIdForItem.
            if (menuItem.getLayoutId() == 0) {
                menuItem.setLayoutId(layoutIdForItem(menuItem));
            }
        }
        // The footer and info rows are added after the loop, so they are not decorated and always
        // come last.
        String footer = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "footer");
        if (footer != null) {
            CommonMenuItem m = new CommonMenuItem();
            m.setTitle(footer);
            m.setLayoutId(R.layout.list_item_footer_centered);
            m.setEditLayoutId(R.layout.list_item_footer_centered);
            // Flagged as not movable or swappable, unlike the data rows above.
            m.setMoveDisabled(true);
            m.setSwapDisabled(true);
            listItems.add(m);

        }
        // The info row only carries the identifier to present; its content comes from the
        // list_item_info layout.
        String infoPushIdentifier = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "infoPushIdentifier");
        if (infoPushIdentifier != null) {
            CommonMenuItem m = new CommonMenuItem();
            m.setPresentIdentifier(infoPushIdentifier);
            m.setEditPresentIdentifier(infoPushIdentifier);
            m.setLayoutId(R.layout.list_item_info);
            m.setEditLayoutId(R.layout.list_item_info);
            m.setMoveDisabled(true);
            m.setSwapDisabled(true);
            listItems.add(m);
        }
    }

    /**
     * Creates a section header row using the group layout in both normal and edit mode; the title
     * is used as given.
     */
    public CommonMenuItem getGroupTitle(String groupTitle) {
        CommonMenuItem item = new CommonMenuItem();
        item.setGroupTitle(groupTitle);
        item.setLayoutId(R.layout.list_item_group);
        item.setEditLayoutId(R.layout.list_item_group);

        return item;
    }

    /**
     * Appends the rows of the plist named by the view's plist property, section by section; each
     * section's optional title becomes a header row, then its items follow.
     */
    public void addItemsForPlist(ClickableItemTag clickableItemTag) {
        String plistKey = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "plist");
        JsonArray plistItems = JsonUtils.loadFromPlist(plistKey);
        // Sections that are not JSON objects are skipped; rows inside a section are cast to
        // JsonObject directly.
        for (JsonElement plistSection : plistItems) {
            if (plistSection instanceof JsonObject) {
                if (((JsonObject) plistSection).has("title")) {
                    CommonMenuItem item = getGroupTitle(((JsonObject) plistSection).getAsJsonPrimitive("title").getAsString());
                    listItems.add(item);
                }
                for (JsonElement plistRow : ((JsonObject) plistSection).getAsJsonArray("items")) {
                    // View-level values are read again for every row as defaults, so a row
                    // override never carries over to the next row.
                    String cellReuseIdentifier = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "cellReuseIdentifier");
                    String accessoryClass = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "accessoryClass");
                    String pushIdentifier = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "pushIdentifier");
                    boolean hideRow = false;
                    // Rows with a showKey are hidden unless that preference is set: an absent key
                    // reads as false and hides the row, a stored true shows it, and a stored int
                    // shows it unless it is 0.
                    if (((JsonObject) plistRow).has("showKey")) {
                        String showKey = ((JsonObject) plistRow).getAsJsonPrimitive("showKey").getAsString();
                        try {
                            // Reading a preference with the wrong type throws ClassCastException,
                            // which is ignored so the other typed read can decide.
                            boolean showRow = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(showKey, false);
                            if (!showRow) {
                                hideRow = true;
                            }
                        } catch (ClassCastException ex) {

                        }
                        try {
                            int intValue = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(showKey, 0);
                            if (intValue == 0) {
                                hideRow = true;
                            }
                        } catch (ClassCastException ex) {

                        }
                    }
                    if (hideRow) {
                        continue;
                    }
                    CommonMenuItem item = new CommonMenuItem();
                    // titleKey asks the data service for a symbol of the tag's entity and turns it
                    // into a title; otherwise a literal title is used.
                    if (((JsonObject) plistRow).has("titleKey")) {
                        String titleKey = ((JsonObject) plistRow).getAsJsonPrimitive("titleKey").getAsString();
                        String symbol = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(clickableItemTag.getEntity(), clickableItemTag.getItemId(), titleKey);
                        item.setTitle(SettingsManager.getInstance().titleForSymbol(symbol));
                    } else if (((JsonObject) plistRow).has("title")) {
                        item.setTitle(((JsonObject) plistRow).getAsJsonPrimitive("title").getAsString());
                    }
                    if (((JsonObject) plistRow).has("symbolKey")) {
                        String symbolKey = ((JsonObject) plistRow).getAsJsonPrimitive("symbolKey").getAsString();
                        item.setSymbol(ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(clickableItemTag.getEntity(), clickableItemTag.getItemId(), symbolKey));
                    } else if (((JsonObject) plistRow).has("symbol")) {
                        item.setSymbol(((JsonObject) plistRow).getAsJsonPrimitive("symbol").getAsString());
                    }
                    if (((JsonObject) plistRow).has("accessoryClass")) {
                        accessoryClass = ((JsonObject) plistRow).getAsJsonPrimitive("accessoryClass").getAsString();
                    }
                    if (((JsonObject) plistRow).has("cellReuseIdentifier")) {
                        cellReuseIdentifier = ((JsonObject) plistRow).getAsJsonPrimitive("cellReuseIdentifier").getAsString();
                    }
                    if (((JsonObject) plistRow).has("pushIdentifier")) {
                        pushIdentifier = ((JsonObject) plistRow).getAsJsonPrimitive("pushIdentifier").getAsString();
                    }
                    if (((JsonObject) plistRow).has("presentIdentifier")) {
                        item.setPresentIdentifier(((JsonObject) plistRow).getAsJsonPrimitive("presentIdentifier").getAsString());
                    }
                    if (((JsonObject) plistRow).has("selector")) {
                        item.setSelector(((JsonObject) plistRow).getAsJsonPrimitive("selector").getAsString());
                    }
                    if (((JsonObject) plistRow).has("valueChangedSelector")) {
                        item.setValueChangedSelector(((JsonObject) plistRow).getAsJsonPrimitive("valueChangedSelector").getAsString());
                    }
                    // A row-level entity wins over the tag's; for preference rows it names the
                    // stored type, such as "boolean".
                    if (((JsonObject) plistRow).has("entity")) {
                        item.setEntity(((JsonObject) plistRow).getAsJsonPrimitive("entity").getAsString());
                    } else {
                        item.setEntity(clickableItemTag.getEntity());
                    }
                    if (((JsonObject) plistRow).has("unit")) {
                        item.setUnit(((JsonObject) plistRow).getAsJsonPrimitive("unit").getAsString());
                    }
                    if (((JsonObject) plistRow).has("groupTitle")) {
                        item.setGroupTitle(((JsonObject) plistRow).getAsJsonPrimitive("groupTitle").getAsString());
                    }
                    // The value for a keyed row is resolved in order: the room title special case,
                    // then the tag's entity, then preferences by identifier and key, then typed
                    // preferences named by the row's entity.
                    if (((JsonObject) plistRow).has("key")) {
                        String key = ((JsonObject) plistRow).getAsJsonPrimitive("key").getAsString();
                        String value = null;
                        // Uses the tag item id as a switch id; a switch without a room or with an
                        // empty room title shows STR_NO_ROOM, while an unknown switch leaves the
                        // value null.
                        if (key.equals("room.title")) {
                            Switch switchElement = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());
                            if (switchElement != null) {
                                Room room = switchElement.getRoom();
                                if (room != null) {
                                    value = room.getTitle();
                                }
                                if ((value == null) || (value.length() == 0)) {
                                    value = StringUtils.getStringResourceByName("STR_NO_ROOM", context);
                                }
                            }
                        } else if (!clickableItemTag.getEntity().equals("")) {
                            if (clickableItemTag.getEntity().length() > 0) {
                                value = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(clickableItemTag.getEntity(), clickableItemTag.getItemId(), key);
                            }
                        } else if (!((JsonObject) plistRow).has("entity")) {
                            // The preference name combines screen and key, e.g. identifier
                            // "showSettings" and key "k" read "showSettings_k".
                            String identifier = clickableItemTag.getIdentifier();
                            value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(identifier + "_" + key, null);
                        } else {
                            String entity = ((JsonObject) plistRow).getAsJsonPrimitive("entity").getAsString();
                            // Typed rows read the preference under the plain key with the row's
                            // defaultValue, or false, 0 or null; any other entity name leaves the
                            // value null.
                            if (entity.equals("boolean")) {
                                boolean defValue = false;
                                if (((JsonObject) plistRow).has("defaultValue")) {
                                    defValue = ((JsonObject) plistRow).getAsJsonPrimitive("defaultValue").getAsBoolean();
                                }
                                value = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, defValue));
                            } else if (entity.equals("int")) {
                                int defValue = 0;
                                if (((JsonObject) plistRow).has("defaultValue")) {
                                    defValue = ((JsonObject) plistRow).getAsJsonPrimitive("defaultValue").getAsInt();
                                }
                                value = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(key, defValue));
                            } else if (entity.equals("string")) {
                                String defValue = null;
                                if (((JsonObject) plistRow).has("defaultValue")) {
                                    defValue = ((JsonObject) plistRow).getAsJsonPrimitive("defaultValue").getAsString();
                                }
                                value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, defValue);
                            }
                        }

                        // For choice rows the stored value must match one of the choice values;
                        // the loop below sets valueFound to false as soon as one matches.
                        if (((JsonObject) plistRow).has("choice")) {
                            String symbol = item.getSymbol();
                            String title = item.getTitle();
                            boolean valueFound = true;
                            for (JsonElement plistChoice : ((JsonObject) plistRow).getAsJsonArray("choice")) {
                                String choiceValue = plistChoice.getAsJsonObject().getAsJsonPrimitive("value").getAsString();
                                if (value != null && value.equals(choiceValue)) {
                                    valueFound = false;
                                }
                            }
                            // A value matching no choice falls back to the row's defaultValue, or
                            // null when there is none.
                            if (valueFound) {
                                if (((JsonObject) plistRow).has("defaultValue")) {
                                    value = ((JsonObject) plistRow).getAsJsonPrimitive("defaultValue").getAsString();
                                } else {
                                    value = null;
                                }
                            }

                            // Picks the title and symbol of the choice whose value equals the
                            // resolved value; without a match the row's own title and symbol stay.
                            for (JsonElement plistChoice : ((JsonObject) plistRow).getAsJsonArray("choice")) {
                                String choiceValue = plistChoice.getAsJsonObject().getAsJsonPrimitive("value").getAsString();
                                if (value != null && value.equals(choiceValue)) {
                                    if (plistChoice.getAsJsonObject().has("title")) {
                                        title = plistChoice.getAsJsonObject().getAsJsonPrimitive("title").getAsString();
                                    }
                                    if (plistChoice.getAsJsonObject().has("symbol")) {
                                        symbol = plistChoice.getAsJsonObject().getAsJsonPrimitive("symbol").getAsString();
                                    }
                                }
                            }
                            // Value-style cells keep the row's title and symbol and show the
                            // chosen option's title as the value; other cells replace their title
                            // and symbol with the option's.
                            if ((cellReuseIdentifier != null && cellReuseIdentifier.equals("SymbolTitleValueCell")) || (accessoryClass != null && accessoryClass.equals("SettingsDualLabel"))) {
                                if (((JsonObject) plistRow).has("title")) {
                                    item.setTitle(((JsonObject) plistRow).getAsJsonPrimitive("title").getAsString());
                                }
                                if (((JsonObject) plistRow).has("symbol")) {
                                    item.setSymbol(((JsonObject) plistRow).getAsJsonPrimitive("symbol").getAsString());
                                }
                                // Value cells show the title of the selected choice as value
                                value = title;
                            } else {
                                item.setTitle(title);
                                item.setSymbol(symbol);
                            }
                        } else {
                            if (((JsonObject) plistRow).has("title")) {
                                item.setTitle(((JsonObject) plistRow).getAsJsonPrimitive("title").getAsString());
                            }
                        }

                        item.setKey(key);
                        item.setValue(value);

                        // An untitled row with a value shows the value as its title.
                        if (value != null && item.getTitle().equals("")) {
                            item.setTitle(value);
                        }
                    } else {
                        if (((JsonObject) plistRow).has("title")) {
                            item.setTitle(((JsonObject) plistRow).getAsJsonPrimitive("title").getAsString());
                        }
                    }
                    item.setItemId(clickableItemTag.getItemId());
                    item.setItemIds(clickableItemTag.getItemIds());

                    // These may be the view defaults or the row's overrides read above;
                    // pushIdentifier may still be replaced below for choice rows.
                    item.setAccessoryClass(accessoryClass);
                    item.setCellReuseIdentifier(cellReuseIdentifier);
                    item.setPushIdentifier(pushIdentifier);
                    // The raw row JSON travels with the item, so later screens can read fields
                    // such as its choice array.
                    item.setRowObject(((JsonObject) plistRow));
                    // A symbol unknown to the symbols service, i.e. one whose title comes back
                    // empty, is shown as unknown with a fallback symbol.
                    if ((pushIdentifier != null) && pushIdentifier.equals("showSymbols")) {
                        String symbolTitle = ApplicationDataService.getInstance().getSymbolsService().getSymbolTitle(item.getSymbol());
                        if (symbolTitle.equals("")) {
                            item.setTitle(StringUtils.getStringResourceByName("STR_UNKNOWN", context));
                            item.setSymbol("1667_Hilfe");
                        }
                    } else {
                        // Choice rows always open the choice list, overriding any push identifier
                        // from the row or view.
                        if (((JsonObject) plistRow).has("choice")) {
                            item.setCommonMenuItemType(CommonMenuItem.CommonMenuItemtype.belonging.getType());
                            item.setPushIdentifier("showChoice");
                            // Only these four screens parse the choices into Choice objects; a
                            // parse failure is logged and the row stays without a parsed list.
                            if (clickableItemTag.getIdentifier().equals("showConfiguration") || clickableItemTag.getIdentifier().equals("showSettings") || clickableItemTag.getIdentifier().equals("showSmartFront") || clickableItemTag.getIdentifier().equals("showMoreSettings")) {
                                Gson gson = new Gson();
                                Type listOfChoices = new TypeToken<List<Choice>>() {
                                }.getType();
                                try {
                                    item.setChoice(gson.fromJson(((JsonObject) plistRow).get("choice"), listOfChoices));
                                } catch (Exception ex) {
                                    Log.e(CommonApplication.LOG_TAG, "Choice: parsing JSON caused " + ex.getMessage());
                                }
                            }
                        }
                    }
                    if (item.getLayoutId() == 0) {
                        int layoutId = item.getSymbol().equals("") ? R.layout.list_item_common : R.layout.list_item_menu;
                        item.setLayoutId(layoutId);
                    }
                    // The layout is always recomputed from the accessory class and cell reuse
                    // identifier before the row is added.
                    item.setLayoutId(this.layoutIdForItem(item));
                    listItems.add(item);
                }
            }
        }
    }

    /**
     * Turns each entry of the tag row's choice array into a selectable row bound to the tag's
     * entity, ids and key; the option whose title equals the tag's title is marked selected.
     */
    public void addChoiceItems(ClickableItemTag clickableItemTag) {
        // Requires the tag's row object to contain a choice array; entries without title, symbol
        // or value leave those fields unset.
        for (JsonElement choice : clickableItemTag.getRowObject().getAsJsonArray("choice")) {
            CommonMenuItem item = new CommonMenuItem();
            if (choice.getAsJsonObject().has("title")) {
                item.setTitle(choice.getAsJsonObject().getAsJsonPrimitive("title").getAsString());
            }
            if (choice.getAsJsonObject().has("symbol")) {
                item.setSymbol(choice.getAsJsonObject().getAsJsonPrimitive("symbol").getAsString());
            }
            if (choice.getAsJsonObject().has("value")) {
                item.setValue(choice.getAsJsonObject().getAsJsonPrimitive("value").getAsString());
            }
            item.setEntity(clickableItemTag.getEntity());
            item.setItemId(clickableItemTag.getItemId());
            item.setItemIds(clickableItemTag.getItemIds());
            item.setKey(clickableItemTag.getKey());
            item.setCommonMenuItemType(CommonMenuItem.CommonMenuItemtype.belonging_item.getType());
            if (item.getTitle().equals(clickableItemTag.getTitle())) {
                item.setSelected(true);
            }
            // A choice with a symbol uses the menu layout; one without uses the plain layout.
            int layoutId = item.getSymbol().equals("") ? R.layout.list_item_common : R.layout.list_item_menu;
            item.setLayoutId(layoutId);
            listItems.add(item);
        }
    }

    /**
     * Maps an item's accessory class, or else its cell reuse identifier, to a layout, defaulting
     * to list_item_menu.
     */
    public int layoutIdForItem(CommonMenuItem item) {
        int layoutId = R.layout.list_item_menu;
        // A non-null accessory class wins even when unrecognized; e.g. "Other" with cell
        // "GatewayCell" still yields list_item_menu, since the cell identifier is not consulted.
        if (item.getAccessoryClass() != null) {
            if (item.getAccessoryClass().equals("SettingsTextField")) {
                layoutId = R.layout.settings_text_field;
            } else if (item.getAccessoryClass().equals("SettingsLabel")) {
                layoutId = R.layout.settings_label;
            } else if (item.getAccessoryClass().equals("SettingsDualLabel")) {
                layoutId = R.layout.settings_dual_label;
            } else if (item.getAccessoryClass().equals("SettingsDualTextField")) {
                layoutId = R.layout.settings_dual_text_field;
            } else if (item.getAccessoryClass().equals("SettingsSwitch")) {
                layoutId = R.layout.settings_switch;
            }
        } else if (item.getCellReuseIdentifier() != null) {
            if (item.getCellReuseIdentifier().equals("MenuCell")) {
                layoutId = R.layout.list_item_menu;
            } else if (item.getCellReuseIdentifier().equals("SettingsCell")) {
                layoutId = R.layout.list_item_common;
            } else if (item.getCellReuseIdentifier().equals("ActionCell")) {
                layoutId = R.layout.list_item_function;
            } else if (item.getCellReuseIdentifier().equals("SceneCell")) {
                layoutId = R.layout.list_item_function;
            } else if (item.getCellReuseIdentifier().equals("SwitchCell")) {
                layoutId = R.layout.list_item_function;
            } else if (item.getCellReuseIdentifier().equals("GatewayCell")) {
                layoutId = R.layout.list_item_gateway;
            } else if (item.getCellReuseIdentifier().equals("TftpProgressCell")) {
                layoutId = R.layout.list_item_gateway_otau;
            } else if (item.getCellReuseIdentifier().equals("AddCell")) {
                layoutId = R.layout.add_item_layout;
            } else if (item.getCellReuseIdentifier().equals("SymbolTitleImageCell")) {
                layoutId = R.layout.list_item_symbol_title_image;
            } else if (item.getCellReuseIdentifier().equals("SymbolTitleValueCell")) {
                layoutId = R.layout.list_item_symbol_title_value;
            } else if (item.getCellReuseIdentifier().equals("FooterCell")) {
                layoutId = R.layout.list_item_footer;
            } else if (item.getCellReuseIdentifier().equals("InfoCell")) {
                layoutId = R.layout.list_item_info;
            }
        }
        return layoutId;
    }

    /**
     * Returns the field itself, so the caller sees the rows of the latest loadListItems call, or
     * null before the first one.
     */
    public ArrayList<CommonMenuItem> getListItems() {
        return listItems;
    }
}
