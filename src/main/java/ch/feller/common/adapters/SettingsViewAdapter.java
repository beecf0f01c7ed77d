/*
 * Builds one settings group per list position. Each group has a header, a clickable row for each
 * item title, a row for each item's currently selected choice, and an optional footer. The class
 * declares its own activity and items fields, hiding the inherited ones, so getCount, getItem and
 * getItemId are overridden to use this SettingsMenu list. Every row carries its CommonMenuItem as
 * the view tag and gets a SettingsMenuItemClickListener built on the inherited fragment.
 */
package ch.feller.common.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.SettingsMenu;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.SettingsMenuItemClickListener;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.ArrayList;

public class SettingsViewAdapter extends DraggableItemAdapter {

    private MainActivity activity;
    private ArrayList<SettingsMenu> items;

    public SettingsViewAdapter(CommonFragment fragment, MainActivity activity, ArrayList<SettingsMenu> items) {
        super(fragment);
        this.activity = activity;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Each call inflates a new view, so the rows that
        // addSettingsItem appends start from an empty container.
        View view = View.inflate(activity, R.layout.settings_view_adapter_item, null);
        setGroup(position, view);
        setSelectedValue(position, view);

        if (items.get(position).getFooter() != null) {
            setFooter(view, items.get(position).getFooter());
        }

        return view;
    }

    private void setSelectedValue(int position, View view) {
        // For each item, adds a row for a non-empty title. If the item has choices, it then adds a
        // second row with the title of the selected choice.
        for (CommonMenuItem settingsItem : items.get(position).getItems()) {

            Choice choice;
            String title;

            if (!settingsItem.getTitle().equals("")) {
                title = settingsItem.getTitle();
                addSettingsItem(view, title, settingsItem);
            }

            if (settingsItem.getChoice() != null && settingsItem.getChoice().size() > 0) {
                choice = settingsItem.getChoice().get(0);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                // Reads the stored string under the item's key, falling back to the item's default
                // value. If nothing matches, the first choice is used; for example, stored "b"
                // with choices "a" and "b" shows b's title.
                String value = sharedPreferences.getString(settingsItem.getKey(), settingsItem.getDefaultValue());
                for (Choice subChoice : settingsItem.getChoice()) {
                    if (subChoice.getValue().equals(value)) {
                        // There is no break, so if several choices share the value, the last match
                        // wins.
                        choice =  subChoice;
                    }
                }

                title = choice.getTitle();
                if (!title.equals("")) {
                    addSettingsItem(view, title, settingsItem);
                }
            }
        }
    }

    private void addSettingsItem(View view, String knxItemTitle, CommonMenuItem settingsItem) {
        LinearLayout itemContainer = view.findViewById(R.id.item_container);
        View subview = View.inflate(activity, R.layout.list_item_menu, null);
        hideToggleButton(subview);

        TextView childTitle = (TextView) subview.findViewById(R.id.child_title);
        childTitle.setTypeface(GraphicsUtils.getLightFont(activity));
        childTitle.setText(StringUtils.getStringResourceByName(knxItemTitle, activity));

        // The clicked row's item travels in its tag, and each row gets its own listener.
        subview.setTag(settingsItem);
        subview.setOnClickListener(new SettingsMenuItemClickListener(fragment));


        itemContainer.addView(subview);
    }

    private void hideToggleButton(View view) {
        ImageView toggleButton = (ImageView) view.findViewById(R.id.toggle_button);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toggleButton.getLayoutParams();
        if (layoutParams != null) {
            // Narrows the icon slot to 5 dp. Because the view is INVISIBLE rather than GONE, that
            // width is still taken in the layout.
            layoutParams.width = GraphicsUtils.getPixelsFromDp(activity, 5);
            toggleButton.setLayoutParams(layoutParams);
        }
        toggleButton.setVisibility(View.INVISIBLE);
    }

    private void setFooter(View view, String footerTitle) {
        TextView childTitle = (TextView) view.findViewById(R.id.footer);
        childTitle.setTypeface(GraphicsUtils.getLightFont(activity));
        childTitle.setText(StringUtils.getStringResourceByName(footerTitle, activity));
        childTitle.setVisibility(View.VISIBLE);
    }

    private void setGroup(int position, View view) {
        TextView headerTitle = (TextView) view.findViewById(R.id.group_header_title);
        GraphicsUtils.assignFont(headerTitle, GraphicsUtils.getRegularFont(activity));
        headerTitle.setText(StringUtils.getStringResourceByName(items.get(position).getTitle(), activity));

        // Only the first group's header gets an explicit height (function_group_height) at full
        // width.
        if (position == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.function_group_height));
            headerTitle.setLayoutParams(params);
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SettingsMenu getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

}
