/*
 * Sends one command for a tapped increase or decrease button, chosen from the view's Integer tag
 * and the switch's type. Tags 6, 7 and 12 map to fixed commands for any type. For other tags the
 * switch type picks the mapping, and types 5 and 6 also depend on Zeptrion mode. The command is
 * pushed only when SynchronizationManager reports the switch ready.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;

public class IncreaseDecreaseButtonClickListener
        implements View.OnClickListener
{
    protected long    switchId;

    public IncreaseDecreaseButtonClickListener(long switchId)
    {
        this.switchId = switchId;
    }

    /**
     * Can be called with a tag directly; onClick only supplies the view's tag.
     */
    public void handleClickForButton(int buttonTag)
    {
        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);

        if (mySwitch != null)
        {
            Action action = null;

            // These tags are checked before the type, so they override every per-type mapping.
            if (buttonTag == 6) // GROUP_UP
            {
                action = new Action(mySwitch, 16);
            }
            else if (buttonTag == 7) // GROUP_DOWN
            {
                action = new Action(mySwitch, 17);
            }
            else if (buttonTag == 12)
            {
                action = new Action(mySwitch, 3);
            }
            else if (mySwitch.getType() == 6 || mySwitch.getType() == 5)
            {
                if (buttonTag == 3)  { // UP
                    if (CommonApplication.isZeptrion())
                    {
                        action = new Action(mySwitch, 1);
                    }
                    else
                    {
                        action = new Action(mySwitch, 261);
                    }
                }
                else if (buttonTag == 4) { // DOWN
                    if (CommonApplication.isZeptrion())
                    {
                        action = new Action(mySwitch, 2);
                    }
                    else
                    {
                        action = new Action(mySwitch, 262);
                    }
                }
                else if (buttonTag == 8) {
                    action = new Action(mySwitch, 257);
                }
                else if (buttonTag == 9) {
                    action = new Action(mySwitch, 258);
                }
            }
			else if(mySwitch.getType() == 9)
			{
				if (buttonTag == 5) {
					action = new Action(mySwitch, 9000);
				} else if (buttonTag == 3) { // UP
					action = new Action(mySwitch, 1);
				} else if (buttonTag == 4) { // DOWN
					action = new Action(mySwitch, 2);
				}
			}
			else if(mySwitch.getType() == 7)
			{
				if (buttonTag == 3) {
					action = new Action(mySwitch, 7000);
				} else if (buttonTag == 4) {
					action = new Action(mySwitch, 7001);
				}
			}
			else if(mySwitch.getType() == 4)
			{
				if (buttonTag == 3) { // ON
					action = new Action(mySwitch, 3000);
					action.setTargetValue(1.0f);
				} else if (buttonTag == 4) { // OFF
					action = new Action(mySwitch, 3000);
					action.setTargetValue(0.0f);
				}
			}
            else
            {
                if (buttonTag == 3) { // UP
                    action = new Action(mySwitch, 1);
                }

                if (buttonTag == 4) { // DOWN
                    action = new Action(mySwitch, 2);
                }
            }

            // If the switch is not ready, the action is dropped, not kept for later.
            if (SynchronizationManager.sharedInstance().isSwitchReady(switchId) && action != null)
            {
                SynchronizationManager.sharedInstance().pushCommand(action);
            }
        }
    }

    @Override
    public void onClick(final View v)
    {
        // The tag must be an Integer; a null tag throws on unboxing.
        handleClickForButton((Integer)v.getTag());
    }
}
