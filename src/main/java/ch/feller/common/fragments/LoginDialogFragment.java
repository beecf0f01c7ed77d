/*
 * Shows a login dialog for one gateway, chosen by the "itemId" argument, with its stored username
 * and password filled in and its title in a custom header. Pressing Authenticate writes the edited
 * credentials back to the gateway, saves it through ApplicationDataService, works out a host to
 * contact, and passes it to SynchronizationManager.discoverIp. Pressing Cancel only closes the
 * keyboard and the dialog. onResume runs after the dialog exists: it recolors the platform title
 * divider and opens the keyboard, which either button closes again.
 */
package ch.feller.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

public class LoginDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the AlertDialog takes the view through setView and owns
        // its layout.
        final View view = View.inflate(getActivity(), R.layout.fragment_dialog_login, null);

        getArguments().getString("entity");
        // The caller must put the gateway id under "itemId"; every later step reads from the
        // gateway loaded with it.
        long gatewayId = getArguments().getLong("itemId");

        final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);

        EditText userNameEditText = (EditText) view.findViewById(R.id.userNameTextField);
        userNameEditText.setText(gateway.getUsername());
        // Final copies let the anonymous button listener read the fields when the button is
        // pressed, long after this method has returned.
        final EditText userNameEditText2 = userNameEditText;

        EditText passwordEditText = (EditText) view.findViewById(R.id.passwordTextField);
        passwordEditText.setText(gateway.getPassword());
        final EditText passwordEditText2 = passwordEditText;

        View mView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
        TextView mTitle = (TextView) mView.findViewById(R.id.alertTitle);
        mTitle.setText(gateway.getTitle());
        TextView titleTextView = mTitle;

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(mView)
                .setView(view)
                .setPositiveButton(R.string.str_authenticate,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closes the keyboard first, since onResume opened it and
                                // dismissing the dialog does not close it.
                                ViewUtils.closeKeyboard(view, getActivity());
                                //save entered data into gateway object
                                gateway.setUsername(userNameEditText2.getText().toString());
                                gateway.setPassword(passwordEditText2.getText().toString());

                                //save gateway
                                ApplicationDataService.getInstance().updateGateway(gateway);

                                //find the IP
                                String gatewayAdress = gateway.getAddress();
                                // A gateway with no stored address falls back to its URL, with
                                // every slash and the "http:" prefix removed.
                                if(gatewayAdress==null)
                                {
                                    String urlValue = gateway.getUrl();
                                    String gatewayUrl = urlValue.replace("/", "");
                                    gatewayUrl = gatewayUrl.replace("http:", "");
                                    gatewayAdress = gatewayUrl;
                                }
                                // Called only after updateGateway, so the gateway is saved with
                                // the new credentials before discovery starts.
                                SynchronizationManager.sharedInstance().discoverIp(gatewayAdress);

                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.str_cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ViewUtils.closeKeyboard(view, getActivity());
                                dialog.dismiss();
                            }
                        }
                )
                .create();

        // Fonts are set after create() and before the dialog is shown, so both labels and both
        // fields use the light font from the start.
        Typeface lightFont = GraphicsUtils.getLightFont(getActivity());
        GraphicsUtils.assignFont(titleTextView, lightFont);
        GraphicsUtils.assignFont(userNameEditText2, lightFont);
        GraphicsUtils.assignFont(passwordEditText2, lightFont);
        GraphicsUtils.assignFont(view.findViewById(R.id.userNameLabel), lightFont);
        GraphicsUtils.assignFont(view.findViewById(R.id.passwordLabel), lightFont);

        // Back presses and touches outside do not close the dialog, so it only closes through
        // Authenticate or Cancel.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final int fellerRedColor = getResources().getColor(R.color.fellerRed);
        // Looks up the platform's own title divider by name; the null check below skips the
        // recoloring when the theme has no such view.
        final int resID = getResources().getIdentifier("titleDivider", "id", "android");
        final View titleDivider = getDialog().findViewById(resID);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(fellerRedColor);
        }

        // Runs on each resume, so the keyboard comes back after the app returns from the
        // background.
        ViewUtils.showKeyboard(getActivity());
    }
}
