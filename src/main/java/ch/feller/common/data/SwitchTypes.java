/*
 * Translates an integer switch type into a group label, a default symbol, a type-name key and a
 * display unit; getDefaultSymbol is built on getGroupName, so a type's symbol always follows its
 * group.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.utils.units.KnxApplicationUnit;

/**
 * Maps switch types (SynchronizationManager.SwitchType*) to groups, symbols, FunctionTypes keys and units.
 */
public class SwitchTypes {

    /**
     * Indexed by type minus one, so type 1 maps to Lights and type 15 to Smoke; the order must
     * match the type numbering.
     */
    private static final String[] TYPE_NAMES = { "Lights", "Plugs", "DimLights", "RGBLights", "Blinds", "Shutters",
            "Scenes", "Values", "PriorityControl", "Thermostat", "Windows", "Doors", "Rain", "Movement", "Smoke" };

    /**
     * Types 1, 3 and 4 share the Lights group, while 7 to 9 and any unlisted number fall to
     * Others.
     */
    public static String getGroupName(int type) {
        switch (type) {
        case 1:
        case 3:
        case 4:
            return "Lights";
        case 2:
            return "Plugs";
        case 5:
            return "Blinds";
        case 6:
            return "Shutters";
        case 10:
            return "Climate";
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            return "Security";
        default:
            return "Others";
        }
    }

    public static String getDefaultSymbol(int type) {
        return ApplicationDataService.getInstance().getFunctionsMenuKnxService().defaultSymbolForFunction(getGroupName(type));
    }

    /**
     * @return key into FunctionTypes.json, or null for an unknown type
     */
    public String getTypeOfTheSwitch(int type) {
        return (type >= 1 && type <= TYPE_NAMES.length) ? TYPE_NAMES[type - 1] : null;
    }

    public KnxApplicationUnit getUnitOfTheSwitch(Switch mySwitch) {
        // Only type 10 uses Celsius; every other type, an unknown one included, gets percent.
        return mySwitch.getType() == 10 ? KnxApplicationUnit.CELSIUS : KnxApplicationUnit.PERCENT;
    }
}
