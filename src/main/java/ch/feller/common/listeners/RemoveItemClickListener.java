/*
 * Carries out the removal of a menu item's object once the user confirms a dialog. onClick picks a
 * remove routine by comparing the item's entity name with the Entity values. Each routine reloads
 * the object by item id through ApplicationDataService and deletes or updates it. Where remote
 * copies exist, it asks SynchronizationManager to delete or update them. It then notifies through
 * the optional callback and/or local broadcasts.
 */
package ch.feller.common.listeners;

import android.content.DialogInterface;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.utils.data.ContextUtils;

/**
 * The click listener when the user removes an item.
 */
public class RemoveItemClickListener implements DialogInterface.OnClickListener {
    /**
     * May be null; every use checks for null first.
     */
    ItemSavedCallback callback; ///< the callback when data is saved
    MainActivity activity; ///< the activity
    CommonFragment fragment; ///< the fragment related to the listener
    CommonMenuItem item; ///< the item that will be removed

    /**
     * Create a new click listener for removing items.
     *
     * @param fragment the fragment related to the listener
     * @param item the item that will be removed
     * @param callback the callback when data is saved or deleted
     */
    public RemoveItemClickListener(CommonFragment fragment, CommonMenuItem item, ItemSavedCallback callback) {
        // The activity is read from the fragment once, at construction, and later used as the
        // broadcast context.
        this.activity = fragment.getMainActivity();
        this.fragment = fragment;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ApplicationDataService.getInstance().getObjectWithEntityById(item.getEntity(), item.getItemId());

        // An item with no entity does nothing.
        if (item.getEntity() != null) {
            if (item.getEntity().equals(Entity.SITE.getValue())) {
                removeSite();
            }

            if (item.getEntity().equals(Entity.ROOM.getValue())) {
                removeRoom();
            }

            if (item.getEntity().equals(Entity.SCENE.getValue())) {
                removeScene();
            }

            if (item.getEntity().equals(Entity.ACTION_OBJECT.getValue())) {
                removeActionObject();
            }

            if (item.getEntity().equals(Entity.SWITCH.getValue())) {
                // For a switch, only its favorite mark is removed; the switch itself is kept.
                removeFavorite(item.getItemId());
            }

            if (item.getEntity().equals(Entity.GATEWAY.getValue())) {
                removeGateway();

                // remove empty scenes of the active site
                ApplicationDataService.getInstance().deleteEmptyScenes(ApplicationDataService.getInstance().getActiveSite());
            }

            if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
                removeScheduler();
            }
        }
    }

    /**
     * Remove site.
     */
    private void removeSite() {
        Site site = ApplicationDataService.getInstance().getSiteById(item.getItemId());

        if (site != null) {
            // The active site is cleared before deletion, so it never points at a removed site.
            if (site.getId() == ApplicationDataService.getInstance().getActiveSiteId()) {
                ApplicationDataService.getInstance().setActiveSite(null);
            }

            // The callback fires only when deleteSite reports at least one deleted row.
            if (ApplicationDataService.getInstance().deleteSite(site) > 0) {
                if (callback != null) {
                    callback.onDataSaved();
                }
            }

            // The view-pager broadcast is sent even when nothing was deleted.
            ContextUtils.sendLocalBroadcast("ch.feller.common.onViewPagerDataChanged", activity);
        }
    }

    /**
     * Remove room.
     */
    private void removeRoom() {
        Room room = ApplicationDataService.getInstance().getRoomById(item.getItemId());

        if (room != null) {
            // check whether the room is empty
            if (ApplicationDataService.getInstance().getSwitchCountPerRoom(item.getItemId()) == 0) {
                if (ApplicationDataService.getInstance().deleteRoom(room) > 0) {
                    if (callback != null) {
                        callback.onDataSaved();
                    }
                }
            } else {
                SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(room.getTitle(), fragment.getString(R.string.str_msg_room_not_empty), fragment.getString(R.string.str_ok));

                dialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
            }
        }
    }

    /**
     * Remove gateway.
     */
    private void removeGateway() {
        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(item.getItemId());

        if (gateway != null) {
            // The callback fires only when deleteGateway reports deleted rows.
            if (ApplicationDataService.getInstance().deleteGateway(gateway) > 0) {
                if (callback != null) {
                    callback.onDataSaved();
                }
            }

            // Rooms left empty on the gateway's site are cleared even when the gateway delete
            // reported 0.
            ApplicationDataService.getInstance().deleteEmptyRooms(gateway.getSite());
        }
    }

    /**
     * Remove the scene.
     */
    private void removeScene() {
        Scene scene = ApplicationDataService.getInstance().getSceneById(item.getItemId());

        if (scene != null) {
            // The remote delete request is issued before the local delete, while the scene object
            // is still loaded.
            if (ApplicationDataService.getInstance().hasRemoteScenes()) {
                SynchronizationManager.sharedInstance().requestDeleteScene(scene);
            }

            if (ApplicationDataService.getInstance().deleteScene(scene) > 0) {
                if (callback != null) {
                    callback.onDataSaved();
                }

                // The change broadcast carries the scene id and is sent only when the local delete
                // succeeded.
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCENE.getValue(), item.getItemId(), activity);
            }
        }
    }

    /**
     * Remove the action object.
     */
    private void removeActionObject() {
        // find the action object with the item id
        Action action = null;

        // Scans every action without stopping early, so the last action whose id matches is the
        // one removed.
        for (Action a : ApplicationDataService.getInstance().getAvailableActions()) {
            if (a.getId() == item.getItemId()) {
                action = a;
            }
        }

        // remove action related to this id and update scene on gateway if there is one
        if (action != null) {
            // Deleted locally first; the action's parent scene is then sent as an update, so the
            // remote side receives the scene after this action was removed.
            int result = ApplicationDataService.getInstance().deleteAction(action);

            if (ApplicationDataService.getInstance().hasRemoteScenes()) {
                Scene scene = action.getScene();

                SynchronizationManager.sharedInstance().requestUpdateScene(scene);
            }

            // The callback depends only on the local delete count, not on the remote request.
            if (result > 0) {
                if (callback != null) {
                    callback.onDataSaved();
                }
            }
        }
    }

    /**
     * Remove favorite.
     *
     * @param itemId the item id
     */
    private void removeFavorite(long itemId) {
        Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);

        if (aSwitch != null) {
            // The flag is cleared and the switch saved in place; the broadcast carries 0L instead
            // of the switch id.
            aSwitch.setFavorite(false);
            ApplicationDataService.getInstance().updateSwitch(aSwitch);
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), 0L, activity);
        }
    }

    /**
     * Remove scheduler.
     */
    private void removeScheduler() {
        Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(item.getItemId());

        if (scheduler != null) {
            // In the Zeptrion variant the scheduler is kept locally. Every event's command is set
            // to 0 and saved, and the emptied scheduler is then sent to the device.
            if (CommonApplication.isZeptrion()) {
                // clear the commands of all events and send the scheduler to the zeptrion
                for (SchedulerEvent event : scheduler.getEvents()) {
                    event.setCommand(0);
                    ApplicationDataService.getInstance().updateSchedulerEvent(event);
                }

                SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler);

                // display progress dialog
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(scheduler.getTitle(), fragment.getString(R.string.str_msg_transmit_scheduler), null);

                // The progress dialog cannot be dismissed by the user; it stays open until it is
                // closed from elsewhere.
                progressDialogFragment.setCancelable(false);
                progressDialogFragment.show(fragment.getFragmentManager(), "ProgressDialogFragment");
            } else {
                // delete scheduler
                SynchronizationManager.sharedInstance().requestDeleteScheduler(scheduler);
                // Other variants request the remote delete, delete locally and broadcast with id
                // 0L, in that order.
                ApplicationDataService.getInstance().deleteScheduler(scheduler);
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), 0L, activity);
            }
        }
    }
}
