/*
 * Modal text-input dialog that hands the entered string back to whoever opened it. newInstance
 * packs the title, initial text, hint, button label, length limit and an optional input type into
 * arguments, and onCreateDialog applies them to an EditText inside an AlertDialog. The positive
 * button passes the text to the target fragment, or to the activity when no target is set, if that
 * receiver implements OnTextSavedListener. Both buttons close the keyboard and dismiss, and
 * onResume tints the platform title divider when one is present.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

public class EditTextDialogFragment extends DialogFragment
{
  public static final String BUNDLE_TITLE = "title";
  public static final String BUNDLE_TEXT = "text";
  public static final String BUNDLE_HINT = "hint";
  public static final String BUNDLE_BUTTON_TITLE = "buttonTitle";
  public static final String BUNDLE_MAX_LENGTH = "maxLength";
  public static final String BUNDLE_INPUT_TYPE = "inputType";



    /**
     * A maxLength of 0 or less means no limit. An inputType of 0 is not stored, so the layout's
     * own input type stays in effect.
     */
    public static EditTextDialogFragment newInstance(String title, String text, String hint, String positiveButtonTitle,
      int maxLength, int inputType)
  {
    EditTextDialogFragment editTextDialogFragment = new EditTextDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_TITLE, title);
    bundle.putString(BUNDLE_TEXT, text);
    bundle.putString(BUNDLE_HINT, hint);
    bundle.putString(BUNDLE_BUTTON_TITLE, positiveButtonTitle);
    bundle.putInt(BUNDLE_MAX_LENGTH, maxLength);
    if (inputType != 0)
    {
      bundle.putInt(BUNDLE_INPUT_TYPE, inputType);
    }
    editTextDialogFragment.setArguments(bundle);
    return editTextDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View view = View.inflate(getActivity(), R.layout.fragment_edit_text, null);

    final EditText editText = view.findViewById(R.id.edit_text);
    editText.setText(getArguments().getString(BUNDLE_TEXT));
    editText.setHint(getArguments().getString(BUNDLE_HINT));
    int maxLength = getArguments().getInt(BUNDLE_MAX_LENGTH);
    if (maxLength > 0)
    {
      // setFilters replaces any filters set in the layout with this one length filter.
      editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
    if (getArguments().getInt(BUNDLE_INPUT_TYPE) != 0)
    {
    }
    // The presence of the key decides here, not its value; newInstance stores only non-zero types.
    if (getArguments().containsKey(BUNDLE_INPUT_TYPE))
    {
      editText.setInputType(getArguments().getInt(BUNDLE_INPUT_TYPE));
    }
    GraphicsUtils.assignFont(editText,
        GraphicsUtils.getLightFont(getActivity()));

    View titleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
    TextView title = titleView.findViewById(R.id.alertTitle);

    title.setText(getArguments().getString(BUNDLE_TITLE));
    GraphicsUtils.assignFont(title,
        GraphicsUtils.getLightFont(getActivity()));

    AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
        .setCustomTitle(titleView)
        .setView(view)
        .setPositiveButton(getArguments().getString(BUNDLE_BUTTON_TITLE), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // A target fragment that is not a listener gets nothing, and the activity is not tried
            // in that case; the dialog still closes.
            if (getTargetFragment() != null)
            {
              if (getTargetFragment() instanceof OnTextSavedListener)
              {
                OnTextSavedListener listener = (OnTextSavedListener) getTargetFragment();
                listener.onTextSaved(EditTextDialogFragment.this, getTargetRequestCode(), editText.getText().toString());
              }
            }
            else
            {
              if (getActivity() instanceof OnTextSavedListener)
              {
                OnTextSavedListener listener = (OnTextSavedListener) getActivity();
                listener.onTextSaved(EditTextDialogFragment.this, getTargetRequestCode(), editText.getText().toString());
              }
            }
            ViewUtils.closeKeyboard(editText, getActivity());
            dismiss();
          }
        })
        .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            ViewUtils.closeKeyboard(editText, getActivity());
            dismiss();
          }
        })
        .create();

    // With cancelling turned off, back presses and taps outside do nothing, so the dialog is left
    // only through the two buttons and their keyboard handling.
    setCancelable(false);
    // The dialog window resizes when the soft keyboard opens, so the field and the buttons stay
    // visible.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    return dialog;
  }

  @Override public void onResume()
  {
    super.onResume();
    // The divider is looked up by name in the android package. When the dialog has no such view,
    // nothing is tinted.
    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
    View divider = getDialog().findViewById(dividerId);
    if (divider != null)
    {
      divider.setBackgroundColor(getResources().getColor(R.color.fellerRed));
    }
  }

  /**
   * Implemented by the target fragment or the activity that should receive the text, together with
   * the target request code.
   */
  public interface OnTextSavedListener
  {
    void onTextSaved(Fragment dialog, int requestCode, String text);
  }
}
