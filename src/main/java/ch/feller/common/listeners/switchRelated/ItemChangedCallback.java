/*
 * Single-method callback that listeners call to report an item change.
 */
package ch.feller.common.listeners.switchRelated;

public interface ItemChangedCallback {
	public void onItemChanged();
}
