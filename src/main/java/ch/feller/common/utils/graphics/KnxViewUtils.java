/*
 * Chooses the visibility and icon names of the on, off and auto toggle buttons for a switch, based
 * on the switch's numeric type and current value. setOnOffIcon drives the choice. When
 * CommonApplication.isZeptrion() is true, it calls the two Zeptrion symbol helpers, which map
 * types 1, 3, 5 and 6 to icon names and any other type to an empty string.
 */
package ch.feller.common.utils.graphics;

import android.view.View;

import ch.feller.common.CommonApplication;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Switch;

public class KnxViewUtils {

	public static void setOnOffIcon(ToggleFunctionButton buttonOn, ToggleFunctionButton buttonOff, ToggleFunctionButton buttonAuto, Switch switchToUse) {
		// switch types that show no on/off buttons
		final int[] TYPES_WITHOUT_BUTTONS = { 5, 6, 10, 15, 11, 12, 13, 8, 14 };

        boolean showButtons = true;
        // The loop has no early exit, but the flag only ever flips to false, so a match anywhere
        // in the list hides both buttons.
        for (final int TYPE_WITHOUT_BUTTON : TYPES_WITHOUT_BUTTONS) {
        	 if(TYPE_WITHOUT_BUTTON == switchToUse.getType()) {
        		 showButtons = false;
        	 }
        }

        if (buttonAuto != null) {
	        buttonAuto.setVisibility(View.GONE);
        }

		// Type 4 reads the RGB switch value and every other type reads the target value; the
		// comparisons below treat any value above 0 as on.
		final double switchValue = switchToUse.getType() == 4 ? switchToUse.getRgbSwitchValue() : switchToUse.getTargetValue();

        if (!showButtons) {
        	buttonOn.setVisibility(View.GONE);
        	buttonOff.setVisibility(View.GONE);
        } else {
            buttonOn.setVisibility(View.VISIBLE);
            buttonOff.setVisibility(View.VISIBLE);
        	// The Zeptrion check comes first, so in that mode types 9 and 7 take the generic
        	// symbols rather than their own branches.
        	if (CommonApplication.isZeptrion()) {
				buttonOff.setIcon(getDecreaseSymbolZeptrion(switchToUse), switchValue <= 0 ? 1 : 0);
				buttonOn.setIcon(getIncreaseSymbolZeptrion(switchToUse), switchValue > 0 ? 1 : 0);
			} else if (switchToUse.getType() == 9) {
            	buttonAuto.setVisibility(View.VISIBLE);
				// The second setIcon argument is 1 when that button's condition holds, else 0; for
				// type 9 a value of 0.5 marks only auto, 0 marks only off, and 1 or more marks
				// only on.
				buttonAuto.setIcon("1655_Automatikbetrieb", switchValue > 0 && switchValue < 1 ? 1 : 0);
				buttonOff.setIcon("1493_Aus", switchValue <= 0 ? 1 : 0);
				buttonOn.setIcon("1492_Ein", switchValue >= 1 ? 1 : 0);
            } else if (switchToUse.getType() == 7) {
                if (switchToUse.canStoreScene()) {
                    buttonOff.setIcon("1640_Szene_Speichern", 0);
                } else {
                    // INVISIBLE keeps the off button's space in the row, unlike GONE.
                    buttonOff.setVisibility(View.INVISIBLE);
                }
				buttonOn.setIcon("1492_Ein", 0);
            } else {
				buttonOff.setIcon("1493_Aus", switchValue <= 0 ? 1 : 0);
				buttonOn.setIcon("1492_Ein", switchValue > 0 ? 1 : 0);
            }
        }
    }

	public static String getDecreaseSymbolZeptrion(Switch switchToUse) {
		if (switchToUse.getType() == 1) {
    		return "1493_Aus";
    	} else if (switchToUse.getType() == 3) {
    		return "1404_Minus";
    	} else if (switchToUse.getType() == 5 || switchToUse.getType() == 6) {
    		return "1433_Pfeil_Ab";
    	}
    	return "";
	}

	public static String getIncreaseSymbolZeptrion(Switch switchToUse) {
		if (switchToUse.getType() == 1) {
    		return "1492_Ein";
    	} else if (switchToUse.getType() == 3) {
    		return "1403_Plus";
    	} else if (switchToUse.getType() == 5 || switchToUse.getType() == 6) {
    		return "1432_Pfeil_Auf";
    	}
    	return "";
	}
}
