/*
 * Wraps an EditText so that one registered callback hears about every text edit and about the
 * field losing focus, and so that the keyboard's Done key ends editing. Each constructor registers
 * the same three listeners. Done clears focus, which in turn raises the focus-loss event, so
 * callers get onFocusLost both when the user moves elsewhere and when they press Done.
 */
package ch.feller.common.components.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ch.feller.common.utils.graphics.ViewUtils;

/**
 * EditText component with built-in onFocusLost and onTextChanged events set on focus change and
 * entered text.
 */
public class SettingsTextField extends EditText {

    /**
     * There is a single callback slot: setCallback replaces any earlier callback, and while it is
     * null, edits and focus loss are ignored.
     */
    private SettingsTextFieldCallback callback;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs after every change to the content, including text set from code, so setting the
        // text programmatically also triggers onTextChanged.
        @Override
        public void afterTextChanged(Editable s) {
            if (callback != null) {
                callback.onTextChanged();
            }
        }
    };

    private OnFocusChangeListener onFocusChangeLister = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the loss of focus is reported; gaining focus does nothing.
            if (!hasFocus) {
                if (v.getId() == getId() && callback != null) {
                    callback.onFocusLost();
                }
            }
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Clearing focus first raises onFocusLost through the focus listener, and only then is
            // the keyboard closed.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
                ViewUtils.closeKeyboard(SettingsTextField.this, getContext());
            }

            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        }
    };

    public SettingsTextField(Context context) {
        super(context);
        setInputType(getInputType());
        // The listener fields are already non-null here because instance initializers run right
        // after super() returns. A focus or editor listener set later on this view replaces these,
        // and the callbacks then stop firing.
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(onFocusChangeLister);
        setOnEditorActionListener(onEditorActionListener);
    }

    public SettingsTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(getInputType());
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(onFocusChangeLister);
        setOnEditorActionListener(onEditorActionListener);
    }

    public SettingsTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setInputType(getInputType());
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(onFocusChangeLister);
        setOnEditorActionListener(onEditorActionListener);
    }

    public SettingsTextFieldCallback getCallback() {
        return this.callback;
    }

    public void setCallback(SettingsTextFieldCallback callback) {
        this.callback = callback;
    }

}
