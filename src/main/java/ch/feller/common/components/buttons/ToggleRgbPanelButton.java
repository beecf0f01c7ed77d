package ch.feller.common.components.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ch.feller.common.components.buttons.callbacks.ToggleRgbPanelButtonClickCallback;

/**
 * Represents button with special callback method, that is fired when clicking on color sampler
 */

public class ToggleRgbPanelButton extends Button implements View.OnClickListener{

    private boolean isRgbPanelMode;
    private ToggleRgbPanelButtonClickCallback callback;

    /**
     * Constructor calls super.
     * Listens for clicks
     * @param context the app context
     */
    public ToggleRgbPanelButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    /**
     * Constructor calls super.
     * Listens for clicks
     * @param context the app context
     * @param attrs attributes
     */
    public ToggleRgbPanelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * Constructor calls super.
     * Listens for clicks
     * @param context the app context
     * @param attrs attributes
     * @param defStyle styles
     */
    public ToggleRgbPanelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * Fires toggleRgbPanel method, attached via callback
     * @param v clicked button
     */
    @Override
    public void onClick(View v) {
        // Passes the current mode, so setMode flips it: open becomes closed and closed becomes
        // open.
        setMode(isRgbPanelMode);
    }

    /**
     * Setter for callback attribute.
     * Also calls closeRgbPanel(). Because otherwise could be set opened.
     * @param callback the callback to set
     */
    public void setCallback(ToggleRgbPanelButtonClickCallback callback) {
        // Resetting the mode here lets a newly attached callback start from the closed state.
        closeRgbPanel();
        this.callback = callback;
    }

    private void openRgbPanel() {
        this.isRgbPanelMode = true;
    }

    private void closeRgbPanel() {
        this.isRgbPanelMode = false;
    }

    public boolean isRgbPanelMode() {
        return isRgbPanelMode;
    }

    /**
     * Same as setMode but with inverted negative parameter.
     * @param isRgbPanelMode true to set rgbPanelMode
     */
    public void setRgbPanelMode(boolean isRgbPanelMode) {
        // setMode takes true to close, so the value is negated to keep this setter's meaning of
        // true as open.
        setMode(!isRgbPanelMode);
    }

    /**
     * Closes or opens RGB panel mode and then fires callback function, if is set.
     * @param isRgbPanelMode true to close the panel, false to open it
     */
    private void setMode(boolean isRgbPanelMode) {
        // The callback receives the same flag as this method, so true tells it the panel was just
        // closed.
        if (isRgbPanelMode) {
            closeRgbPanel();
        } else {
            openRgbPanel();
        }

        if (this.callback != null) {
            this.callback.toggleRgbPanel(isRgbPanelMode);
        }
    }
}
