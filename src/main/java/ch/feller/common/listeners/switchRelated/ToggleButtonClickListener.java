/*
 * Turns taps on a switch's toggle button into one Action, choosing its command code from the
 * switch type and current value, and pushes it through SynchronizationManager. Long press and
 * release on type 3 switches push start and stop actions when CommonApplication.isZeptrion() is
 * true.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;

public class ToggleButtonClickListener extends CommonSwitchButtonClickListener {

	public ToggleButtonClickListener(long switchId) {
		super(switchId);
	}

	@Override
	public void onClick(View view) {	
		Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
		if(mySwitch != null){
			// Type 4 switches are judged by their RGB value and all others by their target value;
			// negative values count as 0.
			double displayValue = mySwitch.getType() == 4 ? mySwitch.getRgbSwitchValue() : mySwitch.getTargetValue();
			if(displayValue < 0){
				displayValue = 0;
			}
			// The toggle flips the value: 0 gives a target of 1, and any positive value, for
			// example 0.4, gives 0.
			float targetValue = displayValue == 0 ? 1 : 0;
			
			Action action = null;
			
			// Type 9 picks one of three codes: off or below gives 9000, a partial value gives 1,
			// and a full value gives 2.
			if(mySwitch.getType() == 9){
				if (displayValue <= 0) {
					action = new Action(mySwitch, 9000);
					targetValue = 0;
				} else if(displayValue > 0 && displayValue < 1){
					action = new Action(mySwitch, 1);
				} else if (displayValue >= 1){
					action = new Action(mySwitch, 2);
					targetValue = 0;
				}
			}
			
			if(mySwitch.getType() == 4){
				action = new Action(mySwitch, 3000);
				action.setTargetValue(targetValue);
			} else if(mySwitch.getType() == 7){
				action = new Action(mySwitch, 7000);
			} else if(mySwitch.getType() == -1 || mySwitch.getType() == 0) {  	
				action = new Action(mySwitch, 3);
			} else if(mySwitch.getType() != 9){
				action = new Action(mySwitch, 1000);
				action.setTargetValue(targetValue);
			}
									
			// The action is pushed only when the switch is ready.
			if(action != null && SynchronizationManager.sharedInstance().isSwitchReady(mySwitch.getId()) ){
				SynchronizationManager.sharedInstance().pushCommand(action);
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
		if(mySwitch != null){
			if(CommonApplication.isZeptrion() && mySwitch.getType() == 3){
				Action action = new Action(mySwitch, 7);
				action.setTargetValue(1);
				SynchronizationManager.sharedInstance().pushCommand(action);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onLongClickRelease(View view) {
		Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
		if(mySwitch != null){
			if(CommonApplication.isZeptrion() && mySwitch.getType() == 3){
				Action action = new Action(mySwitch, 0);
				action.setTargetValue(1);
				SynchronizationManager.sharedInstance().pushCommand(action);
			}
		}
	}
}
