/*
 * Shows a message dialog with an optional HTML-formatted message and up to three buttons, all
 * configured through fragment arguments written by the two newInstance overloads. onCreateDialog
 * adds only the buttons whose titles are non-empty; each reports its DialogInterface constant
 * through OnDialogDismissedListener before closing the dialog. Results go to the target fragment
 * when one is set, otherwise to the activity, and only if the receiver implements the listener.
 * Whether a back press or an outside tap may close the dialog depends on the negative title.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class SimpleDialogFragment extends DialogFragment
{

    public static final String BUNDLE_TITLE                 = "title";
    public static final String BUNDLE_MESSAGE               = "message";
    public static final String BUNDLE_NEUTRAL_BUTTON_TITLE  = "neutralButtonTitle";
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String BUNDLE_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";

    /**
     * Short form for a dialog with one button; no negative title is stored, so the dialog stays
     * cancelable.
     */
    public static SimpleDialogFragment newInstance(String title, String message, String positive_button_title)
    {
        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positive_button_title);
        newFragment.setArguments(args);
        return newFragment;
    }
    
    /**
     * All three button titles are stored, including nulls; a null or empty title later means that
     * button is not added.
     */
    public static SimpleDialogFragment newInstance(String title, String message, String negative_button_title, String neutral_button_title, String positive_button_title)
    {
        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_NEGATIVE_BUTTON_TITLE, negative_button_title);
        args.putString(BUNDLE_NEUTRAL_BUTTON_TITLE, neutral_button_title);
        args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positive_button_title);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Implemented by a target fragment or activity to learn which button closed a dialog;
     * RadioButtonsDialogFragment reports through it too.
     */
    public interface OnDialogDismissedListener
    {
        void onDialogDismissed(Fragment fragment, int targetRequestCode, int buttonId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final View customTitleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
        TextView title = (TextView) customTitleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));

        String negative_button_title = getArguments().getString(BUNDLE_NEGATIVE_BUTTON_TITLE);
        String neutral_button_title  = getArguments().getString(BUNDLE_NEUTRAL_BUTTON_TITLE);
        String positive_button_title = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);

        String message = getArguments().getString(BUNDLE_MESSAGE);
        Spanned messageText = null;
        // A null message leaves messageText null, so the dialog shows no message body. The text is
        // parsed as HTML, so markup such as <b> renders as styling.
        if (message != null) {
            // From Android N the two-argument form is used with legacy mode; older versions only
            // have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                messageText = Html.fromHtml(getArguments().getString(BUNDLE_MESSAGE), Html.FROM_HTML_MODE_LEGACY);
            else
                //noinspection deprecation
                messageText = Html.fromHtml(getArguments().getString(BUNDLE_MESSAGE));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(customTitleView)
                .setMessage(messageText);

        if (negative_button_title != null && negative_button_title.length() > 0)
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
        if (neutral_button_title != null && neutral_button_title.length() > 0)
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
        // Each button passes its DialogInterface constant, for example BUTTON_POSITIVE, which is
        // -1, to sendResult and then closes the dialog.
        if (positive_button_title != null && positive_button_title.length() > 0)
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
        AlertDialog dialog = builder.create();
        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));
        // Cancelable only when no negative title exists: the one-button overload leaves it null,
        // so a back press or an outside tap closes the dialog without calling the listener, while
        // passing a negative title forces a button choice.
        setCancelable(negative_button_title == null);
        return dialog;
    }

    public void onResume()
    {
        super.onResume();

        // The divider is looked up by its platform resource name and recolored only when the
        // dialog actually contains it.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);

        if(divider != null)
            divider.setBackgroundColor(getResources().getColor(R.color.fellerRed));
    }

    private void sendResult(int buttonId) 
    {
        // A set target fragment is the only receiver tried; the activity is asked only when no
        // target is set.
        if (getTargetFragment() != null)
        {
            if (getTargetFragment() instanceof OnDialogDismissedListener)
            {
                OnDialogDismissedListener callback = (OnDialogDismissedListener) getTargetFragment();
                callback.onDialogDismissed(SimpleDialogFragment.this, getTargetRequestCode(), buttonId);
            }
        }
        else
        {
            if (getActivity() instanceof OnDialogDismissedListener)
            {
                OnDialogDismissedListener callback = (OnDialogDismissedListener) getActivity();
                callback.onDialogDismissed(SimpleDialogFragment.this, getTargetRequestCode(), buttonId);
            }
        }
    }
}
