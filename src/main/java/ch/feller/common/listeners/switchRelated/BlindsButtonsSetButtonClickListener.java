/*
 * Maps taps, long presses and their releases on blinds buttons to commands for one switch, with
 * the button chosen by the view's Integer tag. The base CommonSwitchButtonClickListener's onTouch
 * decides which of onClick, onLongClick and onLongClickRelease runs. In Zeptrion mode, tags 3 and
 * 4 have separate commands for click, long press and release. Otherwise only clicks send anything,
 * using tags 1 to 4. The switch is looked up by switchId on each call, and actions are pushed
 * through SynchronizationManager.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.ItemSavedCallback;

public class BlindsButtonsSetButtonClickListener extends CommonSwitchButtonClickListener
{
    private ItemSavedCallback callback;

    public BlindsButtonsSetButtonClickListener(long switchId, CommonFragment fragment, ItemSavedCallback callback)
    {
        super(switchId);
        this.callback = callback;
    }

    @Override
    public boolean onLongClick(View v)
    {
        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
        if (mySwitch != null)
        {
            // The tag must be an Integer; unboxing a null tag throws.
            int buttonTag = (Integer)v.getTag();

            if (CommonApplication.isZeptrion())
            {
                // Returning true makes the base class treat the release as a long release. Tags
                // other than 3 and 4 return false, so their release arrives as a click.
                boolean result = false;
                Action action = null;

                if (buttonTag == 3)
                {
                    // UP
                    action = new Action(mySwitch, 5);
                    // Long-press actions carry the switch's current target value, while clicks on
                    // tags 3 and 4 carry 0.0.
                    action.setTargetValue(mySwitch.getTargetValue());
                    result = true;
                }
                else if (buttonTag == 4)
                {
                    // DOWN
                    action = new Action(mySwitch, 6);
                    action.setTargetValue(mySwitch.getTargetValue());
                    result = true;
                }

                if (action != null)
                {
                    SynchronizationManager.sharedInstance().pushCommand(action);
                }

                return result;
            }
        }

        // Reached when the switch is missing or the app is not in Zeptrion mode. The base returns
        // false, so the release is handled as an ordinary click.
        return super.onLongClick(v);
    }

    @Override
    public void onLongClickRelease(View v)
    {
        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
        if (mySwitch != null)
        {
            int buttonTag = (Integer)v.getTag();

            if (CommonApplication.isZeptrion())
            {
                Action action = null;

                // Command 0 is sent on release of tags 3 and 4, pairing with the 5 or 6 sent on
                // long press.
                if (buttonTag == 3 || buttonTag == 4)
                {
                    action = new Action(mySwitch, 0);
                    action.setTargetValue(mySwitch.getTargetValue());
                }

                if (action != null)
                {
                    SynchronizationManager.sharedInstance().pushCommand(action);
                }
            }
        }

        super.onLongClickRelease(v);
    }

    @Override
    public void onClick(final View v)
    {
        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
        if (mySwitch != null)
        {
            Action action = null;

            int buttonTag = (Integer)v.getTag();
            // Tag numbers differ by mode. Commands 261 and 262 come from tags 10 and 11 in
            // Zeptrion mode but from tags 3 and 4 otherwise, where tags 1 and 2 send 258 and 257.
            if (CommonApplication.isZeptrion())
            {
                if (buttonTag == 3) { // UP
                    action = new Action(mySwitch, 1);
                    action.setTargetValue(0.0f);
                }
                else if (buttonTag == 4) { // DOWN
                    action = new Action(mySwitch, 2);
                    action.setTargetValue(0.0f);
                }
                else if (buttonTag == 10) {
                    action = new Action(mySwitch, 261);
                    action.setTargetValue(mySwitch.getTargetValue());
                }
                else if (buttonTag == 11) {
                    action = new Action(mySwitch, 262);
                    action.setTargetValue(mySwitch.getTargetValue());
                }
            }
            else
            {
                if (buttonTag == 1) { // UP
                    action = new Action(mySwitch, 258);
                    action.setTargetValue(0.0f);
                }
                else if (buttonTag == 2) { // DOWN
                    action = new Action(mySwitch, 257);
                    action.setTargetValue(0.0f);
                }
                else if (buttonTag == 3) {
                    action = new Action(mySwitch, 261);
                    action.setTargetValue(mySwitch.getTargetValue());
                }
                else if (buttonTag == 4) {
                    action = new Action(mySwitch, 262);
                    action.setTargetValue(mySwitch.getTargetValue());
                }
            }

            // Unknown tags leave action null, so nothing is sent.
            if (action != null)
            {
                SynchronizationManager.sharedInstance().pushCommand(action);
            }
        }
    }
}
