/*
 * Shows the scheduler modes of the active site as pager items and switches that site's schedulers
 * on or off when an item is clicked. The `mode` field is a bitmask. `refreshSchedulerMode` derives
 * it from the stored schedulers, `initPagerSettings` turns it into the items' selected flags, and
 * `onPagerItemClicked` toggles a bit, writes each scheduler back and, if anything changed, asks
 * `SynchronizationManager` for a mode code and shows a progress dialog. When
 * `CommonApplication.isZeptrion()` holds, there are two independent modes tied to scheduler types
 * 1 and 2; otherwise a single switch covers all schedulers. `refresh` re-requests all schedulers
 * of the active site.
 */
package ch.feller.common.fragments;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Site;
import ch.feller.common.fragments.dialog.OnPagerItemClickedListener;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SchedulerListViewFragment extends ListViewFragment implements OnPagerItemClickedListener {

    /**
     * Bit flags combined in `mode` and sent as each pager item's "mode" value, so a click can be
     * mapped back to its bit.
     */
    public final static int MODE_AUTOMATION = 1;
    public final static int MODE_PRESENCE_SIMULATION = 2;

    /**
     * Bitmask of the enabled modes; it is recomputed from stored schedulers on each
     * `initPagerSettings` call and toggled in place by clicks.
     */
    private int mode;

    @Override
    public void initPagerSettings() {
        // Must run before the items are built, because each item's "selected" flag is read from
        // `mode`.
        refreshSchedulerMode();
        JsonArray sections = new JsonArray();
        JsonObject section1 = new JsonObject();
        JsonArray items = new JsonArray();

        JsonObject item1 = new JsonObject();
        item1.addProperty("title", getString(CommonApplication.isZeptrion() ? R.string.str_automation : R.string.str_scheduler));
        item1.addProperty("symbol", CommonApplication.isZeptrion() ? "1755_Zeitschaltuhr_Zentral" : "1651_Zeitschaltuhr");
        item1.addProperty("selected", (mode & MODE_AUTOMATION) != 0);
        item1.addProperty("mode", MODE_AUTOMATION);
        items.add(item1);

        if (CommonApplication.isZeptrion()) {
            JsonObject item2 = new JsonObject();
            item2.addProperty("title", getString(R.string.str_presence_simulation));
            item2.addProperty("symbol", "1652_Anwesenheitssimulation");
            item2.addProperty("selected", (mode & MODE_PRESENCE_SIMULATION) != 0);
            item2.addProperty("mode", MODE_PRESENCE_SIMULATION);
            items.add(item2);
        }

        section1.add("items", items);
        sections.add(section1);
        pagerSettings.add("sections", sections);
        // Adds the section list and the fillOnSelection flag to the inherited `pagerSettings`
        // object.
        pagerSettings.addProperty("fillOnSelection", true);
    }

    @Override
    public void onPagerItemClicked(int targetRequestCode, JsonObject data) {
        // A click concerns exactly one mode, so at most one of these two flags is true.
        boolean automationHasChanged = (data.get("mode").getAsInt() == MODE_AUTOMATION);
        boolean presenceSimulationHasChanged = (data.get("mode").getAsInt() == MODE_PRESENCE_SIMULATION);
        // Code sent to the device: 0 means automation off, 1 automation on, 2 presence simulation
        // off, 3 presence simulation on. For example, with mode 1 a click on automation makes mode
        // 0, the test fails and the code stays 0.
        int schedulerMode = 0;
        // The XOR toggles the automation bit and the same expression tests its new value;
        // short-circuiting means the bit is toggled only when automation was clicked.
        if (automationHasChanged && ((mode ^= MODE_AUTOMATION) & MODE_AUTOMATION) != 0) {
            schedulerMode = 1;
        }
        if (presenceSimulationHasChanged) {
            schedulerMode = ((mode ^= MODE_PRESENCE_SIMULATION) & MODE_PRESENCE_SIMULATION) != 0 ? 3 : 2;
        }
        if (ApplicationDataService.getInstance().getActiveSite() != null) {
            boolean schedulerHasChanged = false;
            for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId())) {
                if (CommonApplication.isZeptrion()) {
                    if (scheduler.getType() == 3) {
                        // schedulers of type 3 are left as they are
                    } else if (scheduler.getType() == 1) {
                        // Type 1 schedulers follow the automation bit, but they count as changed
                        // only when automation was the clicked mode.
                        scheduler.setEnabled((mode & MODE_AUTOMATION) != 0);
                        schedulerHasChanged |= automationHasChanged;
                    } else if (scheduler.getType() == 2) {
                        scheduler.setEnabled((mode & MODE_PRESENCE_SIMULATION) != 0);
                        schedulerHasChanged |= presenceSimulationHasChanged;
                    }
                } else {
                    // Without Zeptrion, `mode` is 0 or 1, and only the schedulers whose state
                    // differs from it are flipped and flagged as changed.
                    if (scheduler.isEnabled() && mode == 0) {
                        scheduler.setEnabled(false);
                        schedulerHasChanged = true;
                    }
                    if (!scheduler.isEnabled() && mode != 0) {
                        scheduler.setEnabled(true);
                        schedulerHasChanged = true;
                    }
                }
                // Every scheduler is written back, including the ones whose state was not touched.
                ApplicationDataService.getInstance().updateScheduler(scheduler);
            }

            setScenes();

            // The sync request and the progress dialog happen only if some scheduler was flagged
            // as changed. The dialog is titled with the clicked item's "title" and cannot be
            // cancelled.
            if (schedulerHasChanged) {
                SynchronizationManager.sharedInstance().requestSchedulerMode(schedulerMode);
                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(data.get("title").getAsString(), getString(R.string.str_msg_transmit_scheduler), null);
                progressDialog.setCancelable(false);
                progressDialog.show(getFragmentManager(), "ProgressDialogFragment");
            }
        }
    }

    /**
     * With Zeptrion, a bit is set only if at least one scheduler of that type exists and all of
     * them are enabled. For example, two type 1 schedulers with one disabled leave the automation
     * bit clear, and no active site gives 0. Without Zeptrion, `mode` starts at 1 and is ANDed
     * with each scheduler's state, so one disabled scheduler gives 0, while no schedulers or no
     * site leaves 1.
     */
    private void refreshSchedulerMode() {
        if (CommonApplication.isZeptrion()) {
            boolean mode1Enabled = true;
            boolean mode1Available = false;
            boolean mode2Enabled = true;
            boolean mode2Available = false;
            Site activeSite = ApplicationDataService.getInstance().getActiveSite();
            if (activeSite != null) {
                for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(activeSite.getId())) {
                    if (scheduler.getType() == 1) {
                        mode1Enabled &= scheduler.isEnabled();
                        mode1Available = true;
                    } else if (scheduler.getType() == 2) {
                        mode2Enabled &= scheduler.isEnabled();
                        mode2Available = true;
                    }
                }
            }
            mode = 0;
            if (mode1Enabled && mode1Available) {
                mode |= MODE_AUTOMATION;
            }
            if (mode2Enabled && mode2Available) {
                mode |= MODE_PRESENCE_SIMULATION;
            }
        } else {
            mode = 1;
            Site activeSite = ApplicationDataService.getInstance().getActiveSite();
            if (activeSite != null) {
                for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(activeSite.getId())) {
                    mode &= scheduler.isEnabled() ? 1 : 0;
                }
            }
        }
    }

    @Override
    public boolean refresh() {
        // Asks for the active site's schedulers to be fetched again and always reports true.
        SynchronizationManager.sharedInstance().requestGetAllSchedulers(ApplicationDataService.getInstance().getActiveSite());
        return true;
    }

}
