/*
 * Forwards seek bar events to two optional callbacks: onChangeCallback on every progress change,
 * including changes not made by the user, and doneCallback when the user releases the thumb. A
 * null callback means that event is ignored.
 */
package ch.feller.common.listeners.switchRelated;

import android.widget.SeekBar;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	private ItemChangedCallback doneCallback;
	private ItemChangedCallback onChangeCallback;
	
	public SeekBarListener(ItemChangedCallback doneCallback, ItemChangedCallback onChangeCallback){
		this.doneCallback = doneCallback;
		this.onChangeCallback = onChangeCallback;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(onChangeCallback != null){
			onChangeCallback.onItemChanged();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(doneCallback != null){
			doneCallback.onItemChanged();
		}
	}
}
