package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.feller.common.R;

/**
 * Dialog picking a time of day; the result, or a deletion, goes to the target fragment, or else to
 * the activity, as OnTimePickedListener.
 */
public class TimePickerDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_HOUR = "hour";
    public static final String BUNDLE_MINUTE = "minute";

    private TimePicker picker;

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
        picker = new TimePicker(getActivity());
        picker.setIs24HourView(true);
        picker.setCurrentHour(getArguments().getInt(BUNDLE_HOUR));
        picker.setCurrentMinute(getArguments().getInt(BUNDLE_MINUTE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setTitle(getArguments().getString(BUNDLE_TITLE))
                .setView(picker)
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

    private void notifyListener(boolean isDeleted) {
        Object listener = getTargetFragment() != null ? getTargetFragment() : getActivity();
        if (listener instanceof OnTimePickedListener) {
            picker.clearFocus();
            ((OnTimePickedListener) listener).onTimePicked(this, getTargetRequestCode(), picker.getCurrentHour(), picker.getCurrentMinute(), isDeleted);
        }
    }
}
