/*
 * Turns presses on a plus or minus button into value steps for the switch with the given id,
 * looking the switch up again on every event. For type 10 switches, pressing starts a Timer whose
 * task keeps stepping the value and refreshing the UI through the callback. Releasing stops the
 * timer, which pushes a closing command if any step ran, and then calls onClick, which sends a
 * single step only if no timer step ran. The pushOnClickCommands and scheduledPerformed flags
 * carry that state between the timer thread and the touch events. For types 3, 5 and 6, when
 * CommonApplication.isZeptrion() is true, releasing a long-pressed button pushes an Action with
 * code 0.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.MotionEvent;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.ItemSavedCallback;

import java.util.Timer;
import java.util.TimerTask;

public class IncreaseDecreaseButtonTouchListener implements View.OnTouchListener {

	private Timer valueTimer;
	protected long switchId;
	protected CommonFragment fragment;
	private boolean increasesValue;
	private boolean pushOnClickCommands = true;
	private boolean scheduledPerformed = false;
	private ItemSavedCallback callback;
	private ToggleFunctionButton button;

	public IncreaseDecreaseButtonTouchListener(long switchId, CommonFragment fragment, ItemSavedCallback callback, boolean increasesValue){
		this.switchId = switchId;
		this.fragment = fragment;
		this.callback = callback;
		this.increasesValue = increasesValue;
	}
	
	/**
	 * Sends one step when the switch is ready or the active site is a demo, unless a timer step
	 * already ran; it then resets the flag so the next tap works again.
	 */
	private void onClick(){
		Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
		if(mySwitch == null || ApplicationDataService.getInstance().getActiveSite() == null){
			return;
		}
		boolean pushCommand = ((ApplicationDataService.getInstance().getActiveSite().isDemoSite())) || SynchronizationManager.sharedInstance().isSwitchReady(mySwitch.getId()); 
		if(pushOnClickCommands && pushCommand){
			doIncreaseValue(mySwitch);
			if(mySwitch.getType() == 5 || mySwitch.getType() == 6){
				if(increasesValue){
					mySwitch.setCommand(261);	
				} else {
					mySwitch.setCommand(262);
				}
			}
			
			if(mySwitch.getType() == 10){
				mySwitch.setCommand(2001);
			}
			
			if(mySwitch.getType() == -1 || mySwitch.getType() == 0){
				mySwitch.setCommand(3);	
			}
			
			SynchronizationManager.sharedInstance().pushCommand(mySwitch);
		}
		pushOnClickCommands = true;
		ApplicationDataService.getInstance().updateSwitch(mySwitch);	
	}
	
	/**
	 * Types 5 and 6 step only the target value, and in the opposite direction to increasesValue;
	 * other types step both target and displayed value.
	 */
	private void doIncreaseValue(Switch mySwitch){
		if(mySwitch.getType() == 5 || mySwitch.getType() == 6){
			mySwitch.increaseDecreaseTargetValue(!increasesValue);
		}else {
			mySwitch.increaseDecreaseTargetValue(increasesValue);
			mySwitch.increaseDecreaseDisplayValue(increasesValue);
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
		
		boolean handled = true;
		
		if(mySwitch != null){
			
			if(mySwitch.getType() == 10){
				button = (ToggleFunctionButton) view;
				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					// Skips a second ACTION_DOWN while a timer exists, so one hold never runs two
					// timers.
					if(!mySwitch.hasTimer()){
						view.requestFocus();	
						// Starts stepping from the temperature the user currently sees.
						mySwitch.setTargetValue(mySwitch.targetTemperatureForDisplayedTemperature(mySwitch.getDisplayedValue()));
						startTimer(mySwitch);
						button.setIcon(button.getIcon(), 1);
					}
					break;
				}
				case MotionEvent.ACTION_UP:{
					// The timer stops before onClick runs: stopTimer pushes the closing command,
					// while pushOnClickCommands stays false so onClick adds no extra step.
					stopTimer(mySwitch);
					view.clearFocus();
					onClick();
					button.setIcon(button.getIcon(), 0);
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					view.clearFocus();
					stopTimer(mySwitch);
					pushOnClickCommands = true;
					button.setIcon(button.getIcon(), 0);
					break;
				}		
				}
			} else {
				handled = false;
				if(CommonApplication.isZeptrion() && (mySwitch.getType() == 3 || mySwitch.getType() == 5 || mySwitch.getType() == 6)){
					ToggleFunctionButton toggleButton = (ToggleFunctionButton) view;
					boolean longPressed = toggleButton.isLongPressed();
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
						if(longPressed){
							toggleButton.setLongPressed(false);	
							Action action = new Action(mySwitch, 0);
							SynchronizationManager.sharedInstance().pushCommand(action);
						}
					}
				}
			}
			
		} else {
			handled = false;
		}
		ApplicationDataService.getInstance().updateSwitch(mySwitch);
		
		return handled;
	}
	
	
	private void startTimer(Switch mySwitch){
		// Detaches any earlier timer so the switch holds only this one.
		mySwitch.removeTimer();
		valueTimer = new Timer();
		// The first step runs after 300 ms and then every 200 ms, so a one-second hold gives steps
		// at 300, 500, 700 and 900 ms.
		valueTimer.schedule(new IncreaseDecreaseTimerTask(), 300, 200);
		mySwitch.addTimer(valueTimer);
	}
	
	private void stopTimer(Switch mySwitch){
		mySwitch.removeTimer();
		// The closing command is pushed only if at least one timer step ran; a short tap leaves
		// the push to onClick.
		if(scheduledPerformed){
			if(mySwitch.getType() == 5 || mySwitch.getType() == 6){
				mySwitch.setCommand(1000);
			}
			if(mySwitch.getType() == 10){
				mySwitch.setCommand(2001);
			}
			ApplicationDataService.getInstance().updateSwitch(mySwitch);
			SynchronizationManager.sharedInstance().pushCommand(mySwitch);
		}
		scheduledPerformed = false;
	}

	class IncreaseDecreaseTimerTask extends TimerTask {
	
		@Override
		public void run() {
			
			final Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
			
			if(mySwitch != null){
				// Set on the timer thread so that the later release skips the single onClick step.
				scheduledPerformed = true;
				pushOnClickCommands = false;
				if(fragment != null){
					
					doIncreaseValue(mySwitch);
					
					if(fragment.getMainActivity() != null){
						// TimerTask runs on the Timer's own thread, so saving the switch and
						// calling back into the UI are posted to the UI thread.
						fragment.getMainActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ApplicationDataService.getInstance().updateSwitch(mySwitch);	
								if(callback != null){
									callback.onDataSaved();
								}
							}
						});	
					}

					if(increasesValue){
						// Stops once the target equals the limit exactly, which also pushes the
						// closing command.
						if(mySwitch.getTargetValue() == mySwitch.getMaximum()){
							stopTimer(mySwitch);
						}
					} else {
						if(mySwitch.getTargetValue() == mySwitch.getMinimum()){
							stopTimer(mySwitch);
						}
					}
					
				} else {
					stopTimer(mySwitch);
				}		
			}	
		}
	}
}
