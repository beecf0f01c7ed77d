package ch.feller.common.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.SettingsMenu;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.List;

/**
 * The click listener for the settings menu.
 */
public class SettingsMenuItemClickListener implements View.OnClickListener {
    CommonFragment fragment; ///< the fragment that contains the menu

    /**
     * Initialization with fragment.
     *
     * @param fragment the fragment
     */
    public SettingsMenuItemClickListener(CommonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        CommonMenuItem settingsMenuItem = (CommonMenuItem) v.getTag();
        // Items whose key is in no settings menu are ignored; a click with a non-CommonMenuItem
        // tag would fail at the cast.
        SettingsMenu settingsMenu = getSettingsMenuKnxItemByKeyValue(settingsMenuItem.getKey());

        // check if is a SettingsMenuKnxItem
        if (settingsMenu != null) {
            if (settingsMenuItem.getChoice() != null) {
                // display dialog with possible choice.
                // only if there is more than one choice
                if (settingsMenuItem.getChoice().size() > 1) {
                    showChoiceDialog(settingsMenu, settingsMenuItem, v);
                }
            } else {
                // do operation
                handleOperation(settingsMenu, settingsMenuItem, v.getContext());
            }
        }
    }


    /**
     * Show the dialog with the possibilities of the selected menu item.
     *
     * @param settingsMenu     The settings menu where the item has been clicked
     * @param settingsMenuItem The selected item
     * @param v                The view
     */
    private void showChoiceDialog(SettingsMenu settingsMenu, final CommonMenuItem settingsMenuItem, final View v) {
        // create choice items
        String selectedValue = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext()).getString(settingsMenuItem.getKey(),
                settingsMenuItem.getDefaultValue());
        final List<Choice> choices = settingsMenuItem.getChoice();
        String[] items = new String[choices.size()];
        // Stays -1 when the stored value matches no choice, which shows the dialog with nothing
        // checked.
        int selectedValueIndex = -1;

        for (int i = 0; i < choices.size(); i++) {
            Choice choice = choices.get(i);

            items[i] = StringUtils.getStringResourceByName(choice.getTitle(), v.getContext().getApplicationContext());

            // mark the checked item
            if (choice.getValue().equals(selectedValue)) {
                selectedValueIndex = i;
            }
        }

        // display dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppThemeDialog);
        View titleView = View.inflate(v.getContext(), R.layout.dialog_custom_title, null);
        TextView alertTitle = (TextView) titleView.findViewById(R.id.alertTitle);

        alertTitle.setText(StringUtils.getStringResourceByName(settingsMenu.getTitle(), v.getContext()));

        Typeface typeFace = GraphicsUtils.getLightFont(v.getContext());

        GraphicsUtils.assignFont(alertTitle, typeFace);
        builder.setCustomTitle(titleView);

        builder.setTitle(StringUtils.getStringResourceByName(settingsMenu.getTitle(), v.getContext()));
        builder.setSingleChoiceItems(items, selectedValueIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Choice checkedItem = choices.get(item);

                // save the new value
                PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit().putString(settingsMenuItem.getKey(), checkedItem.getValue()).apply();

                dialog.dismiss();
                ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", v.getContext());
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Handle the selected operation.
     *
     * @param settingsMenu     The menu
     * @param settingsMenuItem The selected item
     * @param context          The context
     */
    private void handleOperation(SettingsMenu settingsMenu, CommonMenuItem settingsMenuItem, Context context) {
        if (settingsMenuItem.getSelector().equals("handleSettingsReset")) {
            // open dialog for settings reset
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(context.getString(R.string.str_user_settings), context.getString(R.string.str_msg_reset_confirmation_1),
                    context.getString(R.string.str_cancel), null, context.getString(R.string.str_ok));

            // Request codes 101 and 103 tell the target fragment which confirmation came back.
            dialog.setTargetFragment(fragment, 101);
            dialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
        } else if (settingsMenuItem.getSelector().equals("handleDemoSiteReset")) {
            // open dialog for the demo site
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(context.getString(R.string.str_demo_site), context.getString(R.string.str_msg_reset_demo_site_confirmation),
                    context.getString(R.string.str_no), null, context.getString(R.string.str_yes));

            dialog.setTargetFragment(fragment, 103);
            dialog.show(fragment.getFragmentManager(), "SimpleDialogFragment");
        } else if (settingsMenuItem.getPushIdentifier() != null) {
            // show the fragment for the push identifier
            ClickableItemTag tag = new ClickableItemTag(StringUtils.getStringResourceByName(settingsMenuItem.getTitle().toLowerCase(), context), settingsMenuItem.getPushIdentifier(), false);

            ((MainActivity) context).getFragmentHelper().showFragment(tag, true);
        }
    }

    /**
     * Get the object SettingsMenuKnx that contains the SettingsMenuKnxItem with the given key value.
     *
     * @param keyValue The key of the MenuKnxItem
     * @return The object with the MenuKnxItem with the given key value. Null if not found.
     */
    public SettingsMenu getSettingsMenuKnxItemByKeyValue(String keyValue) {
        for (SettingsMenu menu : ApplicationDataService.getInstance().getSettingsMenuKnxService().getSettingsMenuKnx()) {
            for (CommonMenuItem item : menu.getItems()) {
                if (item != null && item.getKey().toLowerCase().equals(keyValue.toLowerCase())) {
                    return menu;
                }
            }
        }

        return null;
    }
}
