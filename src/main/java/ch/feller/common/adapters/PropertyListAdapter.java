/*
 * Renders each row of a property list from a PropertyListAdapterItem. It picks a normal or
 * edit-mode layout and fills whichever standard child views that layout contains. A recycled row
 * view is reused only when it was inflated from the same layout id, which is tracked in a view
 * tag. In edit mode, the delete button, drag handle and editable title are switched by boolean
 * flags read from the fragment's view identifier through JsonUtils. Tapping the remove button
 * opens a delete popup; confirming it calls onItemRemoveClicked, which does nothing here.
 */
package ch.feller.common.adapters;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import ch.feller.common.R;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class PropertyListAdapter extends DraggableItemAdapter {

    public PropertyListAdapter(CommonFragment fragment) {
        super(fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PropertyListAdapterItem item = items.get(position);
        // inflate the correct layout for item
        int resourceId;
        // Uses the edit layout in edit mode, otherwise the normal layout. A value of 0 from either
        // means none was set, and the row falls back to list_item_editable or list_item_menu.
        if (getFragment().isEditMode()) {
            resourceId = item.getEditLayoutId();
        }
        else {
            resourceId = item.getLayoutId();
        }
        if (resourceId == 0) {
            if (getFragment().isEditMode()) {
                resourceId = R.layout.list_item_editable;
            }
            else {
                resourceId = R.layout.list_item_menu;
            }
        }

        // A view is reused only if its current_layout tag equals resourceId. Otherwise a new view
        // is inflated and tagged, so a row switching between normal and edit mode never keeps the
        // wrong layout.
        if ((convertView == null) ||
                (convertView.getTag(R.id.current_layout) == null) ||
                (((Integer) convertView.getTag(R.id.current_layout)).intValue() != resourceId)) {
            convertView = View.inflate(getFragment().getActivity(), resourceId, null);
            convertView.setTag(R.id.current_layout, Integer.valueOf(resourceId));
        }

        // set visibilities
        boolean hideRemove = !(getFragment().isEditMode() && !
                JsonUtils.getBooleanProperty(
                        getFragment().getClickableItemTag().getViewIdentifier(),
                        "disableDeleteCells"));
        // The remove and move controls show only in edit mode, and only while disableDeleteCells
        // or disableMoveCells is false. For example, edit mode with disableMoveCells true gives
        // hideMove true and hideRemove false.
        boolean hideMove = !(getFragment().isEditMode() && !
                JsonUtils.getBooleanProperty(
                        getFragment().getClickableItemTag().getViewIdentifier(),
                        "disableMoveCells"));
        boolean hideTitle = false;
        boolean hideEditText = true;
        // With enableEditTitle set in edit mode, the title TextView is hidden and the EditText
        // shown. Outside edit mode, the title shows and the EditText stays hidden.
        if (getFragment().isEditMode()) {
            hideTitle = JsonUtils.getBooleanProperty(
                    getFragment().getClickableItemTag().getViewIdentifier(),
                    "enableEditTitle");
            hideEditText = !hideTitle;
        }
        // Text-field setting layouts always show the EditText, in either mode. The check uses
        // getLayoutId, not the resolved resourceId.
        if (item.getLayoutId() == R.layout.settings_text_field
                ||  item.getLayoutId() == R.layout.settings_dual_text_field
                ||  item.getLayoutId() == R.layout.settings_lower_case_text_field) {
            hideEditText = false;
        }
        // remove
        final View removeButtonContainer = convertView.findViewById(R.id.remove_button_container);
        if (removeButtonContainer != null) {
            removeButtonContainer.setVisibility(hideRemove ? View.GONE : View.VISIBLE);
            if (!hideRemove) {
                // A new listener is attached on every bind, so a recycled row always removes the
                // item it currently shows.
                removeButtonContainer.setOnClickListener(new RemoveIconClickListener(item));
            }
        }
        // drag and drop
        final View dragAndDropView = convertView.findViewById(R.id.drag_and_drop);
        if (dragAndDropView != null) {
            dragAndDropView.setVisibility(hideMove ? View.GONE : View.VISIBLE);
        }
        // symbol
        final ImageView toggleButton = (ImageView) convertView.findViewById(R.id.toggle_button);
        boolean toggleButtonHidden = false;
        if (toggleButton != null) {
            if (item.getSymbol() != null) {
                boolean needsRefresh = false;
                // The drawable is rebuilt when the view's current_symbol tag is absent or names a
                // different symbol. A symbol color of 0 counts as unset and falls back to
                // fellerBlack.
                if ((toggleButton.getTag(R.id.current_symbol) == null) ||
                        (!toggleButton.getTag(R.id.current_symbol).equals(item.getSymbol()))) {
                    needsRefresh = true;
                }
                if (needsRefresh) {
                    int tintColor = item.getSymbolColor();
                    if (tintColor == 0) {
                        tintColor = ContextCompat.getColor(activity,
                                R.color.fellerBlack);
                    }
                    toggleButton.setImageDrawable(GraphicsUtils.getTintedIcon(item.getSymbol(),
                            tintColor, activity));
                }
            }
            else {
                // With no symbol, the image is cleared and the view hidden, which also gives the
                // title a 10 dp left margin below.
                toggleButton.setImageBitmap(null);
                toggleButtonHidden = true;
            }
            toggleButton.setVisibility(toggleButtonHidden ? View.GONE : View.VISIBLE);
            // Disabled items are drawn at half opacity. The title, subtitle, symbol title and
            // value follow the same rule.
            toggleButton.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        }
        else {
            toggleButtonHidden = true;
        }
        // title
        final TextView title = (TextView) convertView.findViewById(R.id.child_title);
        if (title != null) {
            title.setText(StringUtils.getStringResourceByName(item.getTitle(), getFragment().getActivity()));
            // The margin is adjusted only when the layout has an icon view: 10 dp when the icon is
            // hidden, 0 when it shows.
            if (toggleButton != null) {
                ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).leftMargin =
                        (toggleButtonHidden) ? GraphicsUtils.getPixelsFromDp(getFragment().getActivity(), 10) : 0;
            }
            title.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            title.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        }
        // subtitle
        final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
        if (subtitle != null) {
            // The check reads the subtitle field directly, while the text comes from the getter. A
            // null subtitle hides the view.
            if (item.subtitle != null) {
                subtitle.setText(StringUtils.getStringResourceByName(item.getSubtitle(), getFragment().getActivity()));
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
            }
            else {
                subtitle.setVisibility(View.GONE);
            }
        }
        // alternative symbolTitle
        final TextView symbolTitle = (TextView) convertView.findViewById(R.id.symbol_title);
        if (symbolTitle != null) {
            if (item.symbolTitle != null) {
                symbolTitle.setText(StringUtils.getStringResourceByName(item.getSymbolTitle(), getFragment().getActivity()));
                symbolTitle.setVisibility(View.VISIBLE);
                symbolTitle.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
            }
            else {
                symbolTitle.setVisibility(View.GONE);
            }
        }
        // group title
        final TextView groupTitle = (TextView) convertView.findViewById(R.id.group_header_title);
        if (groupTitle != null) {
            groupTitle.setText(StringUtils.getStringResourceByName(item.getGroupTitle(), getFragment().getActivity()));
        }
        // value
        final TextView value = (TextView) convertView.findViewById(R.id.value);
        if (value != null) {
            final String stringValue =
                StringUtils.getStringResourceByName(item.getValue(), getFragment().getActivity());
            // The value is looked up as a string resource name, then the unit is appended with no
            // separator. For example, value "21" with unit "°C" shows "21°C".
            value.setText((item.getUnit() != null) ? stringValue + item.getUnit() : stringValue);
            value.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        }
        // edit text
        final EditText editText = (EditText) convertView.findViewById(R.id.edit_text);
        if (editText != null) {
            String englishArray = StringUtils.getStringResourceByName(item.getTitle(), getFragment().getActivity());
            // The EditText shows the item's title. setText runs only when the text differs, so a
            // rebind does not reset text the field already holds, or its cursor.
            if (!englishArray.equals(editText.getText().toString())) {
                editText.setText(StringUtils.getStringResourceByName(item.getTitle(), getFragment().getActivity()));
            }
            editText.setVisibility(hideEditText ? View.GONE : View.VISIBLE);
        }

        // set fonts
        if (resourceId == R.layout.list_item_group) {
            GraphicsUtils.assignFont(convertView, GraphicsUtils.getRegularFont(activity));
        }
        else {
            GraphicsUtils.assignFont(convertView, GraphicsUtils.getLightFont(activity));
        }

        return convertView;
    }

    /**
     * Opens a popup with a single delete entry anchored to the tapped view, and reports the bound
     * item if deletion is chosen.
     */
    private class RemoveIconClickListener implements View.OnClickListener {

        private PropertyListAdapterItem item;

        private RemoveIconClickListener(PropertyListAdapterItem item) {
            this.item = item;
        }

        @Override
        public void onClick(final View v) {
            final PopupMenu popup = new PopupMenu(
                    fragment.getMainActivity(),
                    v);
            popup.getMenuInflater().inflate(R.menu.delete,
                    popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Only menu_delete is handled. Returning false leaves any other entry to
                    // default handling.
                    if (menuItem.getItemId() == R.id.menu_delete) {
                        onItemRemoveClicked(item);
                        popup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Does nothing here. Subclasses override it to act on the removed item.
     */
    public void onItemRemoveClicked(PropertyListAdapterItem item) {
    }
}
