/*
 * Binds the JSON items of one pager page to item views. Each item may carry "symbol", "title",
 * "selected" and "hasLongPress", and missing keys fall back to empty strings or false. getCount
 * rounds the count up to a whole multiple of the activity's page item count, so trailing positions
 * render as disabled empty cells. Views are recycled through a ViewHolder, but only when they were
 * built with the same layout type. Touch handling is delegated to a ViewPagerTouchListener that
 * gets the item and the pager settings.
 */
package ch.feller.common.adapters.ViewPager;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.fragments.ViewPagerFragment;
import ch.feller.common.listeners.ViewPagerTouchListener;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ViewPagerPageAdapter extends BaseAdapter {

    protected MainActivity activity;
    protected ViewPagerFragment pagerFragment;
    private JsonArray items;
    private boolean fillOnSelection;
    private JsonObject pagerSettings;

    public ViewPagerPageAdapter(MainActivity activity, ViewPagerFragment pagerFragment, JsonArray items,
        JsonObject pagerSettings) {
        this.activity = activity;
        this.pagerFragment = pagerFragment;
        this.items = items;
        this.pagerSettings = pagerSettings;
        // A null array is replaced by an empty one so that getCount and getView still work.
        if(this.items == null) {
            this.items = new JsonArray();
        }

        // fillOnSelection is false unless the settings contain the key.
        if (pagerSettings != null && pagerSettings.has("fillOnSelection")) {
            this.fillOnSelection = pagerSettings.get("fillOnSelection").getAsBoolean();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int viewPagerPageItemsCount = activity.getViewPagerPageItemsCount();
        // Rounds up to whole pages. With 4 per page, 6 items give ((5) / 4 + 1) * 4 = 8. With 0
        // items, Java truncates -1 / 4 to 0, so the result is 4 and an empty page still shows 4
        // empty cells.
        return ((items.size() - 1) / viewPagerPageItemsCount + 1) * viewPagerPageItemsCount;
    }

    @Override
    public JsonObject getItem(int i) {
        // This is valid only for indices below items.size(), unlike getView, which also serves the
        // padding positions.
        return items.get(i).getAsJsonObject();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int index, View view, ViewGroup viewGroup) {
        JsonObject item = null;
        // Padding positions past the real items get a null item and render as empty, disabled
        // cells.
        if (index < items.size() ) {
            item = items.get(index).getAsJsonObject();
        }
        return this.getConvertView(view, item, index);
    }

    protected View getConvertView(View convertView, final JsonObject item, final int index) {
        String symbol = "";
        if (item != null && item.has("symbol")) {
            symbol = item.getAsJsonPrimitive("symbol").getAsString();
        }

        String title = "";
        if (item != null && item.has("title")) {
            title = item.getAsJsonPrimitive("title").getAsString();
        }

        boolean selected = false;
        if (item != null && item.has("selected")) {
            selected = item.getAsJsonPrimitive("selected").getAsBoolean();
        }

        ViewPagerPageAdapter.ViewHolder viewHolder;
        // The cast assumes that any recycled view carries a ViewHolder tag, which this method sets
        // on every view it inflates.
        if (convertView == null || ((ViewHolder) convertView.getTag()).layoutType != this.getLayoutType(title, symbol)) {
            viewHolder = new ViewHolder();
            // A new view is inflated when there is none to recycle or the recycled one was built
            // with a different layout.
            convertView = this.setLayout(title, symbol);
            viewHolder.layoutType = this.getLayoutType(title, symbol);
            viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.toggle_button);
            viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
            viewHolder.clickableItem = (RelativeLayout) convertView.findViewById(R.id.clickable_item);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = ((ViewHolder) convertView.getTag());
        }

        Drawable background;
        int color;
        // In filled style, a selected item is drawn in white on the filled background; in the
        // plain style it is drawn in red. Unselected items are gray in both styles.
        if (this.fillOnSelection) {
            background = activity.getResources().getDrawable(R.drawable.selector_view_pager_page_item_filled);
            color = ContextCompat.getColor(activity, selected ? R.color.fellerWhite : R.color.fellerGray);
        } else {
            background = activity.getResources().getDrawable(R.drawable.selector_view_pager_page_item);
            color = ContextCompat.getColor(activity, selected ? R.color.fellerRed : R.color.fellerGray);
        }
        // The activated state and the background are set on every bind so a recycled view does not
        // keep the previous item's look.
        viewHolder.clickableItem.setActivated(selected);
        viewHolder.clickableItem.setBackground(background);

        // The icon and the title are null-checked because the layout chosen for this item may not
        // contain that view.
        if (viewHolder.itemIcon != null) {
            viewHolder.itemIcon.setImageDrawable(GraphicsUtils.getTintedIcon(symbol, color, activity));
        }
        if (viewHolder.itemTitle != null) {
            // Items without a symbol use the light font, and items with a symbol use the regular
            // font.
            if (symbol.equals("")) {
                viewHolder.itemTitle.setTypeface(GraphicsUtils.getLightFont(this.activity));
            } else {
                viewHolder.itemTitle.setTypeface(GraphicsUtils.getRegularFont(this.activity));
            }
            String titleText = StringUtils.getStringResourceByName(title, this.activity);
            viewHolder.itemTitle.setText(titleText);
            viewHolder.itemTitle.setTextColor(color);
        }

        // Empty cells are disabled; every other cell is enabled again, so recycled views are reset.
        if (title.equals("") && symbol.equals("")) {
            viewHolder.clickableItem.setEnabled(false);
        } else {
            viewHolder.clickableItem.setEnabled(true);
        }

        // Only the cell at position 0 gets a 1 dp margin on the top, left and right sides, with
        // none at the bottom.
        if (index == 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.clickableItem.getLayoutParams();
            int padding = GraphicsUtils.getPixelsFromDp(this.activity, 1);
            if (layoutParams != null) {
                layoutParams.setMargins(padding, padding, padding, 0);
            }
            viewHolder.clickableItem.setLayoutParams(layoutParams);
        }

        // A new listener is attached on every bind so it carries the current item, which is null
        // for padding cells.
        viewHolder.clickableItem.setOnTouchListener(new ViewPagerTouchListener(this.activity, this.pagerFragment, item, this.pagerSettings));
        // Long click is enabled only when the item explicitly has "hasLongPress" set to true.
        viewHolder.clickableItem.setLongClickable(item != null && item.has("hasLongPress") && item.getAsJsonPrimitive("hasLongPress").getAsBoolean());

        return convertView;
    }

    /**
     * Picks the symbol-only layout when there is no title, the no-symbol layout whenever the
     * symbol is empty (including fully empty cells), and the full layout otherwise.
     */
    private View setLayout(String title, String symbol) {
        if (title.equals("") && !symbol.equals("")) {
            return View.inflate(this.activity, R.layout.view_pager_page_item_no_title, null);
        } else if (symbol.equals("")) {
            return View.inflate(this.activity, R.layout.view_pager_page_item_no_symbol, null);
        }
        return View.inflate(this.activity, R.layout.view_pager_page_item, null);
    }

    /**
     * The numbers mirror setLayout: 1 for symbol only, 2 for no symbol, 0 for both. The two
     * methods must stay in step, or recycling would reuse a view with the wrong layout.
     */
    private int getLayoutType(String title, String symbol) {
        if (title.equals("") && !symbol.equals("")) {
            return 1;
        }
        return symbol.equals("") ? 2 : 0;
    }

    public JsonArray getItems() { return this.items; }

    public void setItems(JsonArray items) {
        this.items = items;
    }

    public MainActivity getActivity() {
        return this.activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Caches the looked-up child views together with the layout type that getConvertView compares
     * before reusing a view.
     */
    public class ViewHolder {
        ImageView itemIcon;
        TextView itemTitle;
        RelativeLayout clickableItem;
        int layoutType;
    }
}
