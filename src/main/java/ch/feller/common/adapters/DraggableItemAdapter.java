/*
 * Base list adapter for menu items that a DynamicListView can reorder by dragging. It reports item
 * counts, gives each row an id taken from the item object's identity, and swaps list entries in
 * place when the view asks. The items field is never assigned in this class, so a subclass must
 * fill it before getCount or getItem runs. getView returns null and must be overridden.
 */
package ch.feller.common.adapters;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.components.DynamicListView;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;

import java.util.List;

public class DraggableItemAdapter extends BaseAdapter implements DynamicListView.Swappable {

    protected MainActivity activity;
    protected CommonFragment fragment;

    protected List<CommonMenuItem> items;

    protected final int INVALID_ID = -1;

    public DraggableItemAdapter(CommonFragment fragment) {
        this.fragment = fragment;
        this.activity = fragment.getMainActivity();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CommonMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Positions outside 0..count-1 return INVALID_ID instead of throwing, so the list view can
        // safely ask about positions such as -1.
        if (position < 0 || position >= getCount()) {
            return INVALID_ID;
        }

        final CommonMenuItem item = getItem(position);
        // The id comes from the object itself, not its position. After swapElements moves an item,
        // it keeps the same id, and two equal but separate items still get different ids.
        return System.identityHashCode(item);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        return null;
    }

    public CommonFragment getFragment() {
        return fragment;
    }


    @Override
    public boolean hasStableIds() {
        // Stable ids are reported only below API 21 (Lollipop). On later versions the list treats
        // ids as unstable.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void swapElements(int indexOne, int indexTwo) {
        // Swaps through a temporary variable. Both indexes must be valid, and equal indexes leave
        // the list unchanged.
        final CommonMenuItem temp = items.get(indexOne);
        items.set(indexOne, items.get(indexTwo));
        items.set(indexTwo, temp);
    }

    @Override
    public boolean canElementMove(int whichElement) {
        // Every element may move and any pair may swap. Subclasses can override these to restrict
        // dragging.
        return true;
    }

    @Override
    public boolean canElementsSwap(int swapRecipient, int swapOriginator) {
        return true;
    }


    @Override
    public void onMoveStart() {

    }

    @Override
    public void onMoveStop() {

    }
}
