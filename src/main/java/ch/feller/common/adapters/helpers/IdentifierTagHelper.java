/*
 * Turns a menu item into the ClickableItemTag that describes what tapping the item, or its edit
 * button, opens, or null when nothing applies. Each method takes its target from the first source
 * that is set, in a fixed priority order. Once a tag exists, it copies the item's row object, key,
 * entity, item id(s) and dialog flag onto it, so both methods return the same shape of result.
 */
package ch.feller.common.adapters.helpers;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.tags.ClickableItemTag;

public class IdentifierTagHelper {

    private MainActivity activity;

    public IdentifierTagHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Build a ClickableItemTag from the CommonMenuItem object
     * @param menuItem
     * @return the ClickableItemTag for the CommonMenuItem
     */
    public ClickableItemTag getIdentifierTag(CommonMenuItem menuItem) {
        // The push identifier wins. A present identifier is used only when the push identifier is
        // null or empty, and choosing it marks the tag to be shown as a dialog.
        String identifier = menuItem.getPushIdentifier();
        boolean presentAsDialog = false;
        // if the pushIdentifier is not set
        if ((identifier == null || identifier.equals("")) && menuItem.getPresentIdentifier() != null){
            identifier = menuItem.getPresentIdentifier();
            presentAsDialog = true;
        }
        // Passed as false to every tag built with an identifier here.
        boolean dismissBeforPresentingDialog = false;
        String selector = menuItem.getSelector();

        ClickableItemTag tag = null;
        // Priority order is identifier, selector, simple selection, switch, then scheduler event;
        // the first branch that matches builds the tag and the rest are skipped.
        if (identifier != null && !identifier.equals("")) {// if the identifier is set
            tag = new ClickableItemTag(menuItem.getTitle(), identifier, dismissBeforPresentingDialog);
        } else if (selector != null && !selector.equals("")) {
            tag = new ClickableItemTag(menuItem.getTitle(), selector, menuItem.getEntity(), menuItem.getItemId());
        } else if (menuItem.hasSimpleSelection()) {
            // A simple-selection tag has no title or identifier but still receives the copied
            // fields below.
            tag = new ClickableItemTag(null, null, false);
        } else if (identifier != null && menuItem.getMySwitch() != null) {
            String selectorName = "showSwitchDetails";
            if (menuItem.getMySwitch().getType() == 4) {
                selectorName = "showRgbSwitchDetails";
            }
            tag = new ClickableItemTag(menuItem.getTitle(), selectorName, dismissBeforPresentingDialog);
        } else if  (menuItem.getEntity() != null && menuItem.getEntity().equals("SchedulerEvent")) {
            // If the event or its scheduler is missing, or the scheduler has no group, no tag is
            // built. Groups Lights, Blinds and Scenes open switch details; any other group keeps
            // the identifier unchanged, which at this point is null or empty.
            SchedulerEvent event = ApplicationDataService.getInstance().getSchedulerEventById(menuItem.getItemId());
            if (event != null) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(event.getSchedulerId());
                if (scheduler != null && scheduler.getGroup() != null) {
                    if (scheduler.getGroup().equals("Lights") || scheduler.getGroup().equals("Blinds") || scheduler.getGroup().equals("Scenes")) {
                        identifier = "showSwitchDetails";
                    }
                    tag = new ClickableItemTag(menuItem.getTitle(), identifier, dismissBeforPresentingDialog);
                }
            }
        }
        // Runs only when a branch built a tag; otherwise null is returned.
        if (tag != null) {
            tag.setRowObject(menuItem.getRowObject());
            tag.setKey(menuItem.getKey());
            tag.setEntity(menuItem.getEntity());
            tag.setItemId(menuItem.getItemId());
            tag.setItemIds(menuItem.getItemIds());
            tag.setShowAsDialog(presentAsDialog);
        }
        return tag;
    }

    /**
     * Build a ClickableItemTag for the edit button from the CommonMenuItem object
     * @param menuItem
     * @return the ClickableItemTag with the edit page for the CommonMenuItem
     */
    public ClickableItemTag getEditIdentifierTag(CommonMenuItem menuItem) {
        // Same rules as getIdentifierTag, but only the edit identifiers and the edit selector are
        // consulted, so switches, simple selection and scheduler events yield null here.
        String identifier = menuItem.getEditPushIdentifier();
        boolean presentAsDialog = false;
        // if the editPushIdentifier is not set
        if ((identifier == null || identifier.equals("")) && menuItem.getEditPresentIdentifier() != null){
            identifier = menuItem.getEditPresentIdentifier();
            presentAsDialog = true;
        }
        boolean dismissBeforPresentingDialog = false;
        String selector = menuItem.getEditSelector();

        ClickableItemTag tag = null;
        if (identifier != null && !identifier.equals("")) {// if the identifier is set
            tag = new ClickableItemTag(menuItem.getTitle(), identifier, dismissBeforPresentingDialog);
        } else if (selector != null && !selector.equals("")) {
            tag = new ClickableItemTag(menuItem.getTitle(), selector, menuItem.getEntity(), menuItem.getItemId());
        }
        if (tag != null) {
            tag.setRowObject(menuItem.getRowObject());
            tag.setKey(menuItem.getKey());
            tag.setEntity(menuItem.getEntity());
            tag.setItemId(menuItem.getItemId());
            tag.setItemIds(menuItem.getItemIds());
            tag.setShowAsDialog(presentAsDialog);
        }
        return tag;
    }
}
