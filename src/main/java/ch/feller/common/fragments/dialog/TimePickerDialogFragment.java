/*
 * Shows a 24-hour TimePicker with an astro checkbox and hands the chosen time to a listener.
 * newInstance stores title, hour and minute as arguments. onCreateDialog converts the stored pair
 * through AstroTimes into a clock time to show, and ticks the box when the hour is negative. On OK
 * or Delete, notifyListener reads the picker; if the box is ticked, it converts the clock time
 * back into an astro pair before calling onTimePicked.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.feller.common.R;
import ch.feller.common.model.AstroTimes;

/**
 * Dialog picking a time of day, or an astro time (hour -1/-2, minute offset to today's sunrise or
 * sunset); the result, or a deletion, goes to the target fragment, or else to the activity, as
 * OnTimePickedListener.
 */
public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_HOUR = "hour";
    public static final String BUNDLE_MINUTE = "minute";

    private TimePicker picker;
    private CheckBox astro;

    public interface OnTimePickedListener {
        void onTimePicked(Fragment fragment, int requestCode, int hourOfDay, int minutes, boolean isDeleted);
    }

    public static TimePickerDialogFragment newInstance(String title, int hour, int minute) {
        TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putInt(BUNDLE_HOUR, hour);
        args.putInt(BUNDLE_MINUTE, minute);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour = getArguments().getInt(BUNDLE_HOUR);
        // Converts the stored pair so the picker shows a wall-clock time even for an astro entry.
        AstroTimes.DateComponents time = AstroTimes.timeComponentsForAstroHourMinuteDate(hour, getArguments().getInt(BUNDLE_MINUTE), null);
        View v = View.inflate(getActivity(), R.layout.fragment_time_picker, null);
        picker = v.findViewById(R.id.time_picker);
        picker.setIs24HourView(true);
        picker.setCurrentHour(time.getHour());
        picker.setCurrentMinute(time.getMinute());
        astro = v.findViewById(R.id.astro_checkbox);
        // A negative stored hour marks an astro time, so the box starts ticked.
        astro.setChecked(hour < 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setTitle(getArguments().getString(BUNDLE_TITLE))
                .setView(v)
                .setNegativeButton(R.string.str_cancel, null)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyListener(false);
                    }
                });
        // Only an existing event (request code = its id) can be deleted.
        if (getTargetRequestCode() != 0) {
            builder.setNeutralButton(R.string.str_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    notifyListener(true);
                }
            });
        }
        return builder.create();
    }

    /**
     * OK and Delete share this path and differ only in isDeleted; the picked time is sent even on
     * delete.
     */
    private void notifyListener(boolean isDeleted) {
        // The target fragment takes precedence over the activity; if neither implements the
        // interface, nothing is reported.
        Object listener = getTargetFragment() != null ? getTargetFragment() : getActivity();
        if (listener instanceof OnTimePickedListener) {
            // clearFocus makes the picker commit a value still being typed before it is read.
            picker.clearFocus();
            AstroTimes.DateComponents time = new AstroTimes.DateComponents();
            time.setHour(picker.getCurrentHour());
            time.setMinute(picker.getCurrentMinute());
            // Example: with the box ticked and 07:15 picked, AstroTimes is asked for the matching
            // astro hour and minute offset for today.
            if (astro.isChecked()) {
                time = AstroTimes.astroTimeComponentsForHourMinuteDate(time.getHour(), time.getMinute(), null);
            }
            ((OnTimePickedListener) listener).onTimePicked(this, getTargetRequestCode(), time.getHour(), time.getMinute(), isDeleted);
        }
    }
}
