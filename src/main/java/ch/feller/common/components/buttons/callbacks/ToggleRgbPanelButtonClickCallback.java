package ch.feller.common.components.buttons.callbacks;

/**
 * Callback method is used only when clicking on a button with RGB color sample in it.
 */
public interface ToggleRgbPanelButtonClickCallback {
    /**
     * @param isRgbPanelMode true when the RGB panel has just been closed, false when opened
     */
    void toggleRgbPanel(boolean isRgbPanelMode);
}
