/*
 * Static predicates that classify switches, menu items and menu identifiers, plus one scheduler
 * check. They pick which controls and menus the UI shows. Each switch check compares the numeric
 * type from getType against a fixed set of values, and each identifier check compares against
 * fixed string literals. None of them hold state.
 */
package ch.feller.common.helpers;

import android.content.Context;

import ch.feller.common.R;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;

import java.util.Arrays;

public class ConditionsHelper {
    /**
     * True only for types 3, 4, 5, 6 and 10. getSwitchesWithValueIncreaseDecreaseButtons is a
     * subset of this set.
     */
    public static boolean getSwitchesWithChangeableValue(Switch aSwitch) {
        return aSwitch.getType() == 3 ||
                aSwitch.getType() == 4 ||
                aSwitch.getType() == 5 ||
                aSwitch.getType() == 6 ||
                aSwitch.getType() == 10;
    }

    /**
     * True for 5, 6 and 10. Type 10 alone also satisfies getSwitchesWithPlusMinusButtons.
     */
    public static boolean getSwitchesWithValueIncreaseDecreaseButtons(Switch aSwitch) {
        return aSwitch.getType() == 5 ||
                aSwitch.getType() == 6 ||
                aSwitch.getType() == 10;
    }

    /**
     * True for types 1 through 6. Type 10 is excluded here although it counts as changeable above.
     */
    public static boolean getSwitchesShowingValueForAction(Switch aSwitch) {
        return aSwitch.getType() == 1 ||
                aSwitch.getType() == 3 ||
                aSwitch.getType() == 4 ||
                aSwitch.getType() == 5 ||
                aSwitch.getType() == 6 ||
                aSwitch.getType() == 2;
    }

    public static boolean getSwitchesWithPlusMinusButtons(Switch aSwitch) {
        return aSwitch.getType() == 10;
    }

    /**
     * Same set as getSwitchesShowingValueForAction minus type 2, so 1, 3, 4, 5 and 6.
     */
    public static boolean getTargetValueControlByDeviceAngleCondition(Switch mySwitch) {
        return mySwitch.getType() == 3 || mySwitch.getType() == 1 || mySwitch.getType() == 4 || mySwitch.getType() == 5 || mySwitch.getType() == 6;
    }

    /**
     * Calls equals on the argument, so a null identifier throws NullPointerException, unlike
     * hideMenuWithoutRealActiveSiteForIdentifer.
     */
    public static boolean getTargetValueControlByDeviceAngleCondition(String stringIdentifier) {
        return stringIdentifier.equals("showLights") || stringIdentifier.equals("showBlinds") || stringIdentifier.equals("showShutters") || stringIdentifier.equals("showClimate") || stringIdentifier.equals("showSwitchesPerRoom") || stringIdentifier.equals("showAllSwitches") || stringIdentifier.equals("showFavorites");
    }

    /**
     * Null returns false. Otherwise the identifier must match one of the seven listed strings
     * exactly, with case counting.
     */
    public static boolean hideMenuWithoutRealActiveSiteForIdentifer(String stringIdentifier) {
        String[] stringIdtentifierArray = {"showGateways", "showAllChannelsPerGateway", "showOtauHelp", "showGatewaysWithFrontSet", "showSystemCheck", "showMoreSettings", "showGatewaysForFirmwareUpdate"};
        if (stringIdentifier != null) {
            return Arrays.asList(stringIdtentifierArray).contains(stringIdentifier);
        }

        return false;
    }

    /**
     * Reads the type through the item's switch, so the item must carry a non-null switch. Types 3
     * and 4 count.
     */
    public static boolean isDimmableLight(CommonMenuItem commonMenuItem) {
        return commonMenuItem.getMySwitch().getType() == 4 ||
                commonMenuItem.getMySwitch().getType() == 3;
    }

    /**
     * Adds type 1 to the dimmable set: a type 1 switch is a light but not dimmable.
     */
    public static boolean isLight(CommonMenuItem commonMenuItem) {
        return commonMenuItem.getMySwitch().getType() == 4 ||
                commonMenuItem.getMySwitch().getType() == 3 ||
                commonMenuItem.getMySwitch().getType() == 1;
    }

    /**
     * Returns a message only for a type 1 switch in a scheduler that has at least one event with a
     * command above 2. For example, events with commands 1 and 3 yield the message. Any other case
     * returns null, so null means adding is allowed.
     */
    public static String messageWhenAddingSwitchToScheduler(Switch aSwitch, Scheduler scheduler, Context context) {
        if (aSwitch != null && aSwitch.getType() == 1) {
            for (SchedulerEvent event : scheduler.getEvents()) {
                if (event.getCommand() > 2) {
                    return context.getString(R.string.str_add_scheduler_not_possible_s1s4);
                }
            }
        }
        return null;
    }

    /**
     * Takes the raw type as an int rather than a Switch, so callers can test a type before a
     * switch object exists.
     */
    public static boolean getTwoButtonOperationModeDefaultSwitchesCondition(int type) {
        return type == 5 || type == 10;
    }
}
