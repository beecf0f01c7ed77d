/*
 * Builds a spinning progress dialog with a title, a message and optionally one button, all taken
 * from arguments that newInstance stores. Keys for null inputs are left out, so they read back as
 * null and the matching part is omitted. On resume it recolors the platform title divider when
 * that view exists.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class ProgressDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_MESSAGE = "message";
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";

    /**
     * Contract for reporting which DialogInterface button closed the dialog, together with the
     * target request code.
     */
    public interface OnDialogDismissedListener
    {
        void onDialogDismissed(Fragment fragment, int targetRequestCode, int buttonId);
    }

    public static ProgressDialogFragment newInstance(String title, String message, String positive_button_title) {
        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();

        if (title != null)
            args.putString(BUNDLE_TITLE, title);

        if (message != null)
            args.putString(BUNDLE_MESSAGE, message);

        if (positive_button_title != null)
            args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positive_button_title);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View customTitleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
        TextView title = (TextView) customTitleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));

        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppThemeDialog);
        String positive_button_title = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);

        dialog.setTitle(getArguments().getString(BUNDLE_TITLE));
        dialog.setMessage(getArguments().getString(BUNDLE_MESSAGE));
        // Zero passes no icon resource, so no icon is shown beside the title.
        dialog.setIcon(0);
        if (positive_button_title != null) {
            // The handler does nothing itself; AlertDialog buttons close the dialog after their
            // handler returns, so this button just dismisses it.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });
        }
        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));
        return dialog;
    }

    public void onResume()
    {
        super.onResume();

        // getDialog is null when the fragment is not shown as a dialog; there is then nothing to
        // restyle.
        if(getDialog() == null)
        {
            return;
        }

        // Looks the divider up by its platform resource name; the id or view may be absent, so the
        // color is applied only when a view is found.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);

        if (divider != null)
            divider.setBackgroundColor(getResources().getColor(R.color.fellerRed));
    }

    private void sendResult(int buttonId) {
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof OnDialogDismissedListener) {
                OnDialogDismissedListener callback = (OnDialogDismissedListener) getTargetFragment();
                callback.onDialogDismissed(ProgressDialogFragment.this, getTargetRequestCode(), buttonId);
            }
        }
        else {
            if (getActivity() instanceof OnDialogDismissedListener) {
                OnDialogDismissedListener callback = (OnDialogDismissedListener) getActivity();
                callback.onDialogDismissed(ProgressDialogFragment.this, getTargetRequestCode(), buttonId);
            }
        }
    }
}
