/*
 * Handles taps on an "add" row, driven by properties stored with the row's view identifier. If the
 * row names an addPushIdentifier, the tap only navigates there. Otherwise the row's entity
 * property picks what to create: a hidden scene, gateway or scheduler, a room, or a network under
 * a gateway, each inserted through ApplicationDataService. A scheduler event opens a time picker
 * instead. When an insert yields a positive id, the listener either navigates to
 * insertPushIdentifier with the new item or refreshes the fragment.
 */
package ch.feller.common.listeners;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.TimePickerDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;

import java.util.Collections;
import java.util.List;

public class AddItemClickListener implements View.OnClickListener {

    //region privates

    private CommonFragment fragment;
    private ClickableItemTag clickableItemTag;

    //endregion

    //region constructors

    public AddItemClickListener(CommonFragment aFragment, ClickableItemTag aClickableItemTag) {
        this.fragment = aFragment;
        clickableItemTag = aClickableItemTag;
    }

    //endregion

    //region on click listener

    public void onClick(View theView) {
        // Taps are ignored unless the fragment is resumed, which keeps a tap during a transition
        // from creating items or opening screens.
        if (fragment.isResumed()) {
            String pushIdentifier = null;
            String addItemTitle = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "addItemTitle");
            // The property holds a string resource name that is resolved to display text. If the
            // property is missing, the title stays null and is passed along as null.
            if (addItemTitle != null)
                addItemTitle = StringUtils.getStringResourceByName(addItemTitle, fragment.getMainActivity());
            pushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "addPushIdentifier");

            // Navigation takes priority: when addPushIdentifier is set, nothing is inserted and
            // the entity and item id of the row are simply forwarded.
            if (pushIdentifier != null) {
                ClickableItemTag navigationClickableItemTag = new ClickableItemTag(addItemTitle, pushIdentifier, false);
                navigationClickableItemTag.setEntity(clickableItemTag.getEntity());
                navigationClickableItemTag.setItemId(clickableItemTag.getItemId());
                ItemClickListener itemClickListener = new ItemClickListener(fragment.getMainActivity(), fragment, false);
                itemClickListener.handleClickableItemTag(navigationClickableItemTag);
            } else {
                String addEntity = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "entity");

                // Stays 0 unless one of the insert branches below gets a positive id back. That
                // leaves the scheduler event case and unmatched entities out of the final
                // navigation or refresh step.
                long id = 0;

                //SCENE
                if (addEntity.equals(Entity.SCENE.getValue())) {
                    ApplicationDataService applicationDataService = ApplicationDataService.getInstance();
                    Scene scene = new Scene();
                    scene.setHidden(true);
                    // The new scene is inserted hidden at order 0. The loop below then adds one to
                    // the order of each scene returned for the active site, for example 0, 1, 2
                    // become 1, 2, 3.
                    scene.setSymbol("1418_Szene_1");
                    scene.setOrder(0);
                    scene.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
                    applicationDataService.insertScene(scene);
                    // The insert is expected to set the id on the object. A non-positive id skips
                    // reordering and the later navigation.
                    id = scene.getId();
                    if (id > 0) {
                        List<Scene> allScenes = applicationDataService.getAvailableScenesForSite(ApplicationDataService.getInstance().getActiveSiteId());
                        // Sorting uses Scene's natural ordering, so updates go out in that order.
                        Collections.sort(allScenes);
                        for (Scene nextScene : allScenes) {
                            nextScene.setOrder(nextScene.getOrder() + 1);
                            applicationDataService.updateScene(nextScene);
                        }
                    }
                }
                //GATEWAY
                if (addEntity.equals(Entity.GATEWAY.getValue())) {
                    ApplicationDataService applicationDataService = ApplicationDataService.getInstance();
                    Gateway newGateway = new Gateway();
                    newGateway.setHidden(true);
                    newGateway.setOrder(0);

                    // A gateway gets the active site id only when a site is active and it is not a
                    // demo site. Otherwise it is inserted without one and no other gateway is
                    // reordered.
                    if (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite())
                        newGateway.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
                    applicationDataService.insertGateway(newGateway);
                    id = newGateway.getId();
                    if (id > 0) {
                        if (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                            List<Gateway> allGateways = applicationDataService.getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());
                            for (Gateway nextGateway : allGateways) {
                                nextGateway.setOrder(nextGateway.getOrder() + 1);
                                applicationDataService.updateGateway(nextGateway);
                            }
                        }
                    }
                }

                //ROOM
                if (addEntity.equals(Entity.ROOM.getValue())) {
                    ApplicationDataService applicationDataService = ApplicationDataService.getInstance(theView.getContext());
                    Room room = new Room();
                    room.setSymbol("1474_Tuer");
                    room.setOrder(0);
                    room.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
                    applicationDataService.insertRoom(room);
                    id = room.getId();
                    if (id > 0) {
                        // A room's order is set to its new id after insert, so new rooms sort
                        // after older ones. For example, id 7 gives order 7. The long id is cast
                        // to int here.
                        room.setOrder((int) id);
                        applicationDataService.updateRoom(room);
                    }
                }

                //NETWORK
                if (addEntity.equals(Entity.NETWORK.getValue()) && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
                    ApplicationDataService applicationDataService = ApplicationDataService.getInstance(theView.getContext());
                    Network newNetwork = new Network();
                    newNetwork.setTitle("");
                    newNetwork.setPassword("");
                    newNetwork.setSymbol(Network.symbolForRssi(-1000));
                    newNetwork.setOrder(0);

                    newNetwork.setGatewayId(ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId()).getId());
                    applicationDataService.insertNetwork(newNetwork);
                    id = newNetwork.getId();
                    if (id > 0) {
                        newNetwork.setOrder((int) id);
                        applicationDataService.updateNetwork(newNetwork);
                    }
                }

                //SCHEDULER
                if (addEntity.equals(Entity.SCHEDULER.getValue())) {
                    ApplicationDataService applicationDataService = ApplicationDataService.getInstance();
                    Scheduler scheduler = new Scheduler();
                    scheduler.setHidden(true);
                    scheduler.setOrder(0);
                    scheduler.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
                    // Days and type get fixed starting values. The title is set only after the
                    // insert succeeds.
                    scheduler.setDays(127);
                    scheduler.setType(1);
                    if (CommonApplication.isZeptrion()) {
                        // pick a short key that is not used yet on this site
                        String randomString = null;
                        // Draws two-character keys until none is already used by a scheduler on
                        // this site. Each draw costs one lookup.
                        do {
                            randomString = StringUtils.randomString(2);
                        } while (ApplicationDataService.getInstance().getSchedulerBySiteAndKey(scheduler.getSiteId(), randomString) != null);
                        scheduler.setKey(randomString);
                    } else {
                        // The eight-character key is used without checking it against existing
                        // schedulers.
                        scheduler.setKey(StringUtils.randomString(8));
                    }
                    applicationDataService.insertScheduler(scheduler);
                    id = scheduler.getId();
                    if (id > 0) {
                        scheduler.setTitle(theView.getContext().getString(R.string.str_scheduler));
                        applicationDataService.updateScheduler(scheduler);
                        List<Scheduler> allSchedulers = applicationDataService.getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId());
                        Collections.sort(allSchedulers);
                        for (Scheduler nextScheduler : allSchedulers) {
                            // Shifts each available scheduler's order up by one after sorting, in
                            // the same way as scenes.
                            nextScheduler.setOrder(nextScheduler.getOrder() + 1);
                            applicationDataService.updateScheduler(nextScheduler);
                        }
                    }
                }

                //SCHEDULERS EVENT
                if (addEntity.equals(Entity.SCHEDULER_EVENT.getValue())) {
                    // The time picker starts at 0:00 and carries the current screen identifier and
                    // entity. As the target fragment, this fragment is the one that receives the
                    // result.
                    TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance("", 0, 0);
                    dialogFragment.getArguments().putString("identifier", fragment.getClickableItemTag().getIdentifier());
                    dialogFragment.getArguments().putString("entity", addEntity);

                    dialogFragment.setTargetFragment(fragment, 0);

                    dialogFragment.show(fragment.getFragmentManager(), "TimePickerDialogFragment");
                }

                if (id > 0) {
                    String insertPushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "insertPushIdentifier");

                    if (insertPushIdentifier != null) {
                        ClickableItemTag navigationClickableItemTag = new ClickableItemTag(addItemTitle, insertPushIdentifier, false);
                        navigationClickableItemTag.setEntity(addEntity);
                        navigationClickableItemTag.setItemId(id);
                        // These two identifiers open the next screen in wizard mode.
                        if (insertPushIdentifier.equals("showAddScene") || insertPushIdentifier.equals("showFunctionsScheduler")) {
                            navigationClickableItemTag.setWizard(true);
                        }
                        ItemClickListener itemClickListener = new ItemClickListener(fragment.getMainActivity(), fragment, false);
                        itemClickListener.handleClickableItemTag(navigationClickableItemTag);
                    } else {
                        // With no follow-up screen configured, the list is reloaded so that the
                        // new item appears.
                        fragment.refreshData();
                    }
                }
            }
        }
    }

    //endregion
}
