package ch.feller.common.listeners;

/**
 * Notifies the owner of a dialog that data changed so it can refresh.
 */
public interface ItemSavedCallback {
    /**
     * Is called when data has been saved or deleted by a dialog.
     */
    void onDataSaved();
}
