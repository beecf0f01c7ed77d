/*
 * Routes taps on clickable rows to dialogs, screens or fragment methods, based on the
 * ClickableItemTag stored on the tapped view. onClick clears focus and the keyboard and drops
 * repeated taps within one second. It then runs pre-checks: the share intent, the configuration
 * password dialog and the scheduler firmware gate. After that it hands the tag to
 * handleClickableItemTag, which first waits for location permission on two device-search
 * identifiers. handleClickableItemTagAlways then either opens the tag's fragment or calls a
 * selector method on the fragment by reflection. Click time and the info click counter live in the
 * instance, so they only count taps routed through the same listener.
 */
package ch.feller.common.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.EditTextDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.lang.reflect.Method;

/**
 * A click listener for clickable items. Attach to every view that requires a click listener.
 */
public class ItemClickListener implements View.OnClickListener {
    private MainActivity activity; ///< the activity
    private CommonFragment fragment; ///< the fragment related to this click listener
    /**
     * Lets every tap through the one-second filter, and is copied into the tag before a fragment
     * is shown.
     */
    private boolean replacesFragment; ///< indicates whether the possible opened fragment replaces the current one
    /**
     * Starts at 0, so the first tap always passes the one-second filter; taps that are dropped do
     * not update it.
     */
    private long lastClickTime; ///< last click time
    /**
     * Counts consecutive "showInfo" taps, and only in the Zeptrion variant; any other identifier
     * resets it to 0.
     */
    private int infoClickCount; ///< number of consecutive clicks on the info item

    /**
     * Constructor.
     *
     * @param activity the activity
     * @param fragment the fragment
     */
    public ItemClickListener(MainActivity activity, CommonFragment fragment, boolean replacesFragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.replacesFragment = replacesFragment;
    }

    @Override
    public void onClick(View v) {
        // Clear the focus so that the edit cursor disappears
        View view = activity.getCurrentFocus();

        if (view != null) {
            view.clearFocus();
        }

        ViewUtils.closeKeyboard(activity);

        // The tag may be null; then nothing is handled, and only the delayed drawer close below
        // runs.
        ClickableItemTag tag = (ClickableItemTag) v.getTag();

        // Example: a previous accepted tap at 4000 ms and a new one at 4600 ms gives 600, which is
        // not above 1000, so the tap is ignored unless replacesFragment is set.
        if (System.currentTimeMillis() - lastClickTime > 1000 || replacesFragment) {
            lastClickTime = System.currentTimeMillis();

            // close key board
            ViewUtils.closeKeyboard(activity);

            // show fragment
            if (tag != null) {
                if (tag.getIdentifier() != null) {
                    // the system recommendation action
                    if (tag.getIdentifier() != null && tag.getIdentifier().equals("showInfoRecommendation")) {
                        // The share intent is started directly; the return also skips the delayed
                        // drawer close.
                        showRecommendation();
                        return;
                    }

                    // show configuration
                    if (tag.getIdentifier().equals("showConfiguration") || tag.getIdentifier().equals("showDeveloper")) {
                        Context context = activity;
                        String settingsPassword = SettingsManager.getInstance().getConfigurationPassword();

                        // A null or empty password skips the dialog, and the tag opens normally
                        // through handleClickableItemTag.
                        if (settingsPassword != null && settingsPassword.length() > 0) {
                            EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment
                                    .newInstance(context.getString(R.string.str_configuration_password), null, context.getString(R.string.str_enter_password),
                                            context.getString(R.string.str_ok), 32, (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

                            // The replace flag is set before the tag is parceled into the dialog
                            // arguments, so it travels with the tag.
                            tag.setReplacesFragment(replacesFragment);
                            editTextDialogFragment.getArguments().putParcelable("parcelableClickableItemTag", tag);
                            // Request code 104 with no target fragment; whoever handles the
                            // password result must read the tag back from the
                            // "parcelableClickableItemTag" argument.
                            editTextDialogFragment.setTargetFragment(null, 104);
                            editTextDialogFragment.show(activity.getSupportFragmentManager(), "EditTextDialogFragment");

                            // Returning here leaves opening the screen to the password dialog's
                            // result handling.
                            return;
                        }
                    }

                    // check firmware version. Show only menu for firmware >= 01.07.00
                    if (tag.getIdentifier().equals("showSchedulers") && ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                        // Only checked for a real, non-demo active site; demo sites always get the
                        // scheduler screen.
                        boolean oldFirmware = false;

                        for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                            // Gateways with no known firmware are ignored; the first gateway whose
                            // firmware is not at least 01.07.00 is enough to block the screen.
                            if (gateway.getFirmware() != null) {
                                if (!gateway.firmwareHigherSameThan("01.07.00")) {
                                    oldFirmware = true;
                                    break;
                                }
                            }
                        }

                        // When blocked, an information dialog replaces the screen and the drawer
                        // stays open.
                        if (oldFirmware) {
                            SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(activity.getString(R.string.str_schedulers), activity.getString(R.string.str_msg_only_available_for_latest_firmware), activity.getString(R.string.str_ok));

                            simpleDialogFragment.show(activity.getSupportFragmentManager(), "SimpleDialogFragment");
                            return;
                        }
                    }
                } else if (tag.getEntity() != null) {
                    // special handling for switch rows, display message if switch is not reachable
                    if (!JsonUtils.hasPropertyInRowDictionary(tag.getViewIdentifier(), "pushIdentifier") && tag.getIdentifier() != null && tag.getIdentifier().equals("showSwitchDetails")) {
                        Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(tag.getItemId());

                        if (aSwitch != null) {
                            // no click action allowed for these switch types
                            if (aSwitch.getType() == 8 || aSwitch.getType() <= 0) {
                                return;
                            }

                            if (aSwitch.getGateway().getReachable() == 0) {
                                SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(aSwitch.getTitle(), fragment.getString(R.string.str_msg_switch_not_reachable), fragment.getString(R.string.str_ok));

                                dialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
                                return;
                            }
                        }
                    }
                }

                // Reached for any tag not stopped by the checks above, including tags without an
                // identifier.
                handleClickableItemTag(tag);
            }

            // close the sliding menu after a short delay
            Handler handler = new Handler();

            // The drawer closes 50 ms later, after the tag has been handled; early returns above
            // skip this.
            handler.postDelayed(new Runnable() {
                public void run() {
                    closeSlidingMenu();
                }
            }, 50);
        }
    }

    /**
     * Handle clickable item tags.
     *
     * @param clickableItemTag the clickable item tag
     */
    public void handleClickableItemTag(final ClickableItemTag clickableItemTag) {
        // check for location permission
        if (clickableItemTag.getIdentifier() != null && (clickableItemTag.getIdentifier().equals("showInfoSearchZeptrionDevices") ||
                clickableItemTag.getIdentifier().equals("showInfoFallbackZeptrionDevices"))) {

            // For these two identifiers the remaining handling runs only if and when the activity
            // runs the given runnable from its permission check.
            activity.checkLocationPermission(new Runnable() {
                @Override
                public void run() {
                    handleClickableItemTagAlways(clickableItemTag);
                }
            }, false);
        } else {
            // All other tags are handled immediately on the calling thread.
            handleClickableItemTagAlways(clickableItemTag);
        }

    }

    /**
     * Show / perform the action for the tag.
     *
     * @param clickableItemTag the tag
     */
    private void handleClickableItemTagAlways(ClickableItemTag clickableItemTag) {
        // the system recommendation action
        if (clickableItemTag.getIdentifier() != null && clickableItemTag.getIdentifier().equals("showInfoRecommendation")) {
            // Repeated here because handleClickableItemTag is public and can be called without
            // going through onClick.
            showRecommendation();
            return;
        }

        // open fragment
        if (clickableItemTag != null) {
            // A view identifier means a fragment is opened; otherwise a selector, if any, is
            // called on the fragment. A tag with neither does nothing.
            if (clickableItemTag.getViewIdentifier() != null) {
                // perform the switch actions if the row represents a switch
                if (clickableItemTag.getEntity() != null && clickableItemTag.getEntity().equals("Switch")) {
                    // The switch is looked up by the tag's item id; a switch that is not found
                    // skips both checks and opens normally.
                    Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());

                    if (aSwitch != null) {
                        // no click action allowed for these switch types
                        if (clickableItemTag.getIdentifier().equals("showSwitchDetails") &&
                                (aSwitch.getType() == 8 || aSwitch.getType() <= 0)) {
                            // Types 8 and zero or below block only the details screen; other
                            // identifiers on these switches still pass through.
                            return;
                        }

                        // if it is a switch display a warning if it is not reachable

                        if (aSwitch.getGateway().getReachable() == 0) {
                            // Any other tap on a switch behind an unreachable gateway (reachable
                            // 0) shows a message instead of opening.
                            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(aSwitch.getTitle(), fragment.getString(R.string.str_msg_switch_not_reachable), fragment.getString(R.string.str_ok));

                            dialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
                            return;
                        }
                    }
                }

                // display warning if gateway is not reachable
                if (clickableItemTag.getEntity() != null && clickableItemTag.getEntity().equals("Gateway")) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());

                    // Only in the Zeptrion variant, and only for gateways with a URL; gateways
                    // without a URL open even when reachable is 0.
                    if (gateway != null && gateway.getUrl() != null && gateway.getReachable() == 0 && CommonApplication.isZeptrion()) {
                        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(gateway.getTitle(), fragment.getString(R.string.str_msg_gateway_not_reachable), fragment.getString(R.string.str_ok));

                        dialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
                        return;
                    }
                }

                // enable dev mode
                if (CommonApplication.isZeptrion()) {
                    if (clickableItemTag.getIdentifier().equals("showInfo")) {
                        infoClickCount++;
                        // Example: nine "showInfo" taps and then "showSettings" reset the count to
                        // 0. Ten in a row switch developer mode on and rebuild the sidebar. An
                        // eleventh tap does not trigger it again, because the test is for exactly
                        // 10.
                        if (infoClickCount == 10) {
                            SettingsManager.getInstance().setDeveloperMode(true);
                            activity.populateSidebarMenu();
                        }
                    } else {
                        infoClickCount = 0;
                    }
                }

                // Runs before the fragment is shown, so a site chosen here is already active when
                // the new screen loads.
                performIdentifierRelatedActions(clickableItemTag);

                if (clickableItemTag.isBelongsToSiteMenuValid()) {
                    // The site-menu flag is applied only when the tag marks it valid; otherwise
                    // the activity keeps its current setting.
                    activity.setContentBelongsToSite(clickableItemTag.isBelongsToSiteMenu());
                }

                // found, open fragment
                clickableItemTag.setReplacesFragment(replacesFragment);
                // The same fragment and tag are passed on, with the replace flag set on the line
                // above.
                activity.getFragmentHelper().showFragment(fragment, clickableItemTag, true);
            } else if (clickableItemTag.getSelector() != null) {
                // first try to call a method with the entity and item id data object
                try {
                    // First attempt: the method gets the data object named by entity and item id,
                    // and it must accept that object's exact runtime class as its only parameter.
                    String entity = clickableItemTag.getEntity();

                    if (entity != null) {
                        // Colons are stripped from the selector, so "removeItem:" looks up a
                        // method named "removeItem".
                        String method = clickableItemTag.getSelector().replace(":", "");
                        DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(entity, clickableItemTag.getItemId());

                        // found, execute method
                        if (dataObject != null) {
                            // getMethod only finds public methods, including inherited ones. When
                            // none matches, the exception is swallowed and the second attempt
                            // still runs.
                            Method m = fragment.getClass().getMethod(method, dataObject.getClass());

                            m.invoke(fragment, dataObject);
                        }
                    }
                } catch (Exception ex) {
                }

                // execute the related selector
                try {
                    // found, execute method
                    String method = clickableItemTag.getSelector().replace(":", "");
                    // Second attempt: a public method of the same name that takes the tag itself.
                    // When the fragment declares both overloads, both are called, in this order.
                    Method m = fragment.getClass().getMethod(method, clickableItemTag.getClass());

                    // Exceptions thrown inside the invoked method are swallowed as well, so a
                    // failure here leaves no trace.
                    m.invoke(fragment, clickableItemTag);
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Close the sliding menu.
     */
    private void closeSlidingMenu() {
        // Called from the 50 ms delayed runnable in onClick.
        activity.closeNavigationDrawer();
    }

    /**
     * Peform actions related to the identifier if necessary.
     *
     * @param clickableItemTag the clickableItemTag
     */
    private void performIdentifierRelatedActions(ClickableItemTag clickableItemTag) {
        // Only "showAllSwitches" on a site row has side effects: that site becomes the active site
        // and the sidebar menu is rebuilt to match.
        if (clickableItemTag.getIdentifier().equals("showAllSwitches")) {
            if (clickableItemTag.getEntity().equals(Entity.SITE.getValue())) {
                // set the active site
                Site site = ApplicationDataService.getInstance().getSiteById(clickableItemTag.getItemId());

                ApplicationDataService.getInstance().setActiveSite(site, false);
                activity.populateSidebarMenu();
            }
        }
    }

    /**
     * Show the share intent.
     */
    private void showRecommendation() {
        // Builds an ACTION_SEND intent whose subject and body come from the product variant's
        // string resources.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        if (CommonApplication.isZeptrion()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.str_mail_recommendation_subject_zeptrion));
            // Html.fromHtml turns the markup in the string resource into styled text for the
            // message body.
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.str_mail_recommendation_body_zeptrion)));
        } else {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.str_mail_recommendation_subject_knx));
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.str_mail_recommendation_body_knx)));
        }

        // The message/rfc822 MIME type marks the content as an e-mail message for the chooser.
        sendIntent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(sendIntent, fragment.getString(R.string.str_recommend)));
    }
}
