/*
 * Shows a single-choice list of labels and reports a tapped row at once as an index through
 * OnIndexClickedListener, preferring the target fragment over the activity. A selection closes the
 * dialog unless the argument named key keeps it open. Optional negative, neutral and positive
 * buttons report which was pressed through SimpleDialogFragment's dismissal listener and then
 * close the dialog. checkedItemIndex tracks the last tapped row between these callbacks.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class RadioButtonsDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_NEUTRAL_BUTTON_TITLE = "neutralButtonTitle";
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String BUNDLE_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    public static final String BUNDLE_VALUE = "value";
    public static final String BUNDLE_BUTTON_TITLES = "buttonTitles";

    /**
     * Row shown as selected; starts from the value argument and follows each tap.
     */
    private int checkedItemIndex;

    public static RadioButtonsDialogFragment newInstance(String title, int value, String[] button_titles)
    {
        RadioButtonsDialogFragment newFragment = new RadioButtonsDialogFragment();
        Bundle args = new Bundle();

        if (title != null)
            args.putString(BUNDLE_TITLE, title);

        // Value and labels are stored even when null; the title is stored only when given, which
        // decides whether a title view is built.
        args.putInt(BUNDLE_VALUE, value);
        args.putStringArray(BUNDLE_BUTTON_TITLES, button_titles);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View customTitleView = null;
        // Without a title key the custom title stays null and the dialog is built without any
        // title.
        if (getArguments().containsKey(BUNDLE_TITLE)) 
        {
            customTitleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
            TextView title = (TextView) customTitleView.findViewById(R.id.alertTitle);
            title.setText(getArguments().getString(BUNDLE_TITLE));

            GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));
        }
        
        // newInstance sets none of these keys; each button is added only when its key holds a
        // non-null title in the arguments.
        String neutral_button_title  = getArguments().getString(BUNDLE_NEUTRAL_BUTTON_TITLE);
        String positive_button_title = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);
        String negative_button_title = getArguments().getString(BUNDLE_NEGATIVE_BUTTON_TITLE);

        // Initial checked row; for example a value of 2 preselects the third label, and without
        // the key it defaults to 0.
        this.checkedItemIndex = getArguments().getInt(BUNDLE_VALUE, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(customTitleView)
               .setSingleChoiceItems(getArguments().getStringArray(BUNDLE_BUTTON_TITLES), this.checkedItemIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichItem)
                    {
                        // Record the tapped row so it is the one that gets reported.
                        checkedItemIndex = whichItem;
                        // Same routing as the buttons: a set target fragment is the only receiver,
                        // otherwise the activity, each only if it implements the listener.
                        if (getTargetFragment() != null) {
                            if (getTargetFragment() instanceof OnIndexClickedListener) {
                                OnIndexClickedListener callback = (OnIndexClickedListener) getTargetFragment();
                                callback.onIndexClicked(RadioButtonsDialogFragment.this, getTargetRequestCode(), checkedItemIndex);
                            }
                        }
                        else {
                            if (getActivity() instanceof OnIndexClickedListener) {
                                OnIndexClickedListener callback = (OnIndexClickedListener) getActivity();
                                callback.onIndexClicked(RadioButtonsDialogFragment.this, getTargetRequestCode(), checkedItemIndex);
                            }
                        }
                        // Intensity and status light pickers stay open after a selection
                        String key = getArguments().getString("key", "");
                        // getString falls back to an empty string when key is absent, so by
                        // default every tap closes the dialog.
                        if (!key.equals("intensity") && !key.equals("statusLight"))
                        {
                            dismiss();
                        }
                    }
                });
        // Each button reports its DialogInterface constant, for example BUTTON_NEGATIVE, which is
        // -2, and then closes the dialog.
        if (negative_button_title != null)
        {
            builder.setNegativeButton(negative_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sendResult(DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                }
            });
        }
        if (neutral_button_title != null)
        {
            builder.setNeutralButton(neutral_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sendResult(DialogInterface.BUTTON_NEUTRAL);
                    dismiss();
                }
            });
        }
        if (positive_button_title != null)
        {
            builder.setPositiveButton(positive_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sendResult(DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            });
        }
        return builder.create();
    }
    
    public void onResume()
    {
        super.onResume();

        // Recolors the platform title divider, found by resource name, only when such a view
        // exists in the dialog.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);

        if(divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.fellerRed));
        }
    }

    /**
     * Reuses SimpleDialogFragment's listener type, so one receiver can handle button results from
     * both dialog kinds.
     */
    private void sendResult(int buttonId) 
    {
        if (getTargetFragment() != null)
        {
            if (getTargetFragment() instanceof SimpleDialogFragment.OnDialogDismissedListener)
            {
                SimpleDialogFragment.OnDialogDismissedListener callback = (SimpleDialogFragment.OnDialogDismissedListener) getTargetFragment();
                callback.onDialogDismissed(RadioButtonsDialogFragment.this, getTargetRequestCode(), buttonId);
            }
        }
        else
        {
            if (getActivity() instanceof SimpleDialogFragment.OnDialogDismissedListener)
            {
                SimpleDialogFragment.OnDialogDismissedListener callback = (SimpleDialogFragment.OnDialogDismissedListener) getActivity();
                callback.onDialogDismissed(RadioButtonsDialogFragment.this, getTargetRequestCode(), buttonId);
            }
        }
    }
}
