/*
 * Shows a modal wheel picker over a fixed list of labels and reports the chosen position, not the
 * label, back to a listener. newInstance packs the title, start position and labels into the
 * fragment arguments, and onCreateDialog reads them back when the dialog is built, so the labels
 * survive the fragment being recreated. arrayWithDisplayedValues can produce such a label list
 * from a numeric range. Confirming sends the index to the target fragment when one is set,
 * otherwise to the hosting activity, and only if that receiver implements OnIndexClickedListener.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NumberPickerDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_INDEX = "index";
    public static final String BUNDLE_DISPLAYED_VALUES = "displayedValues";

    /**
     * Kept so the positive button's click handler can read the current position after the dialog
     * is built.
     */
    private NumberPicker picker;

    public static NumberPickerDialogFragment newInstance(String title, int index, String[] displayedValues)
    {
        NumberPickerDialogFragment newFragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putInt(BUNDLE_INDEX, index);
        // onCreateDialog uses the label array's length for the picker range, so callers are
        // expected to pass labels.
        if (displayedValues != null)
            args.putStringArray(BUNDLE_DISPLAYED_VALUES, displayedValues);

        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Builds labels by stepping from intensityMin up to intensityMax inclusive and appending
     * intensityUnit to each number, for example 0, 1, 0.5 and "%" give "0%", "0.5%", "1%".
     */
    public static String[] arrayWithDisplayedValues(float intensityMin, float intensityMax, float intensityStep, String intensityUnit)
    {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        // Forces '.' as the decimal separator whatever the default locale, so 0.5 shows as 0.5
        // rather than 0,5.
        symbols.setDecimalSeparator('.');

        DecimalFormat intensityValueFormatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
        intensityValueFormatter.setDecimalFormatSymbols(symbols);

        List<String> tempArray = new ArrayList<>();
        for (float i=intensityMin; i<=intensityMax; i+=intensityStep)
        {
            tempArray.add(intensityValueFormatter.format(i) + intensityUnit);
        }
        return tempArray.toArray(new String[tempArray.size()]);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View v = View.inflate(getActivity(), R.layout.fragment_number_picker, null);
        String[] displayedValues = getArguments().getStringArray(BUNDLE_DISPLAYED_VALUES);

        picker = (NumberPicker) v.findViewById(R.id.number_picker);
        // The picker's values are positions 0 to length-1 in the label array, so getValue returns
        // an index into it.
        picker.setMinValue(0);
        picker.setMaxValue(displayedValues.length - 1);
        picker.setValue(getArguments().getInt(BUNDLE_INDEX, 0));
        picker.setDisplayedValues(displayedValues);
        // Stops the wheel at the first and last label instead of looping around.
        picker.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus, so the value changes only by
        // scrolling, not by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ViewUtils.setDividerColor(picker, getResources().getColor(R.color.fellerRed));

        final View customTitleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
        TextView title = (TextView) customTitleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(customTitleView)
                .setView(v)
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismiss();
                    }
                })
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // A set target fragment takes precedence; if it does not implement the
                        // listener nothing is reported, and the activity is not tried.
                        if (getTargetFragment() != null)
                        {
                            if (getTargetFragment() instanceof OnIndexClickedListener)
                            {
                                OnIndexClickedListener callback = (OnIndexClickedListener) getTargetFragment();
                                callback.onIndexClicked(NumberPickerDialogFragment.this, getTargetRequestCode(), picker.getValue());
                            }
                        }
                        else
                        {
                            if (getActivity() instanceof OnIndexClickedListener)
                            {
                                OnIndexClickedListener callback = (OnIndexClickedListener) getActivity();
                                callback.onIndexClicked(NumberPickerDialogFragment.this, getTargetRequestCode(), picker.getValue());
                            }
                        }
                        dismiss();
                    }
                })
                .create();

        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));
        return dialog;
    }
}
