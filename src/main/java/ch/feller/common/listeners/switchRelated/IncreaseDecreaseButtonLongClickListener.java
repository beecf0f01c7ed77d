/*
 * Sends a long-press command for an increase or decrease button, picked from the view's Integer
 * tag and the switch type. It marks the ToggleFunctionButton as long-pressed and gives blink and
 * vibration feedback for tags 6 and 7. The action is pushed only when the switch is ready.
 */
package ch.feller.common.listeners.switchRelated;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;

public class IncreaseDecreaseButtonLongClickListener
        implements View.OnLongClickListener
{
    /**
     * Used only to reach the main activity's vibrator.
     */
    protected CommonFragment fragment;
    protected long switchId;

    public IncreaseDecreaseButtonLongClickListener(long switchId, CommonFragment fragment)
    {
        this.switchId = switchId;
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v)
    {
        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
        if (mySwitch != null)
        {
            ToggleFunctionButton button = (ToggleFunctionButton)v;
            // Set before the command is chosen, so the button is marked long-pressed even when no
            // action follows.
            button.setLongPressed(true);

            Action action = null;

			// Tags 6 and 7 take priority over the type checks, and their feedback runs whether or
			// not the switch is ready.
			if ((Integer)v.getTag() == 6) // GROUP_UP
			{
				action = new Action(mySwitch, 32);
				button.blink(3, 100);
				vibrate(500);
			}
			else if ((Integer)v.getTag() == 7) // GROUP_DOWN
			{
				action = new Action(mySwitch, 33);
				button.blink(3, 100);
				vibrate(500);
			}
            else if (mySwitch.getType() == 6 || mySwitch.getType() == 5)
            {
                if ((Integer)v.getTag() == 3) { // UP
                    if (CommonApplication.isZeptrion())
                    {
                        action = new Action(mySwitch, 5);
                    }
                    else
                    {
                        action = new Action(mySwitch, 257);
                    }
                }
                else if ((Integer)v.getTag() == 4) { // DOWN
                    if (CommonApplication.isZeptrion())
                    {
                        action = new Action(mySwitch, 6);
                    }
                    else
                    {
                        action = new Action(mySwitch, 258);
                    }
                }
            }
            else if(mySwitch.getType() == 3)
            {
                if ((Integer)v.getTag() == 3) { // UP
                    action = new Action(mySwitch, 5);
                }
                else if ((Integer)v.getTag() == 4) { // DOWN
                    action = new Action(mySwitch, 6);
                }
            }

            if (action != null && SynchronizationManager.sharedInstance().isSwitchReady(switchId))
            {
                SynchronizationManager.sharedInstance().pushCommand(action);
            }
        }

        // Always true, so the long click is consumed and Android does not also fire a click for
        // it, even when nothing was sent.
        return true;
    }

    private void vibrate(int duration)
    {
        Vibrator vibratorService = (Vibrator)this.fragment.getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibratorService.vibrate(duration);
    }
}
