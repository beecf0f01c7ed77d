package ch.feller.common.components.fields;

/**
 * Callback interface for SettingsTextField, which fires text changed or focus change.
 */
public interface SettingsTextFieldCallback {
    /**
     * Fired only when this field itself loses focus.
     */
    void onFocusLost();
    void onTextChanged();
}
