/*
 * ListView whose rows the user can drag to new places when movable is set. A touch down posts
 * pickRow after the long-press timeout; moving past the touch slop before then cancels it,
 * otherwise pickRow marks the row under the finger as dragged. Each later move swaps it one step
 * toward the finger, and up or cancel ends the drag.
 */
package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered: a long press picks a row, moving swaps it with its
 * neighbours through the adapter's Swappable callbacks, lifting the finger drops it.
 */
public class DynamicListView extends ListView {
    /**
     * When false, handleDrag ignores every event and the list behaves as a plain ListView.
     */
    private boolean movable;
    private boolean dragging;
    /**
     * Adapter position of the dragged row, advanced by one after each allowed swap.
     */
    private int dragPosition;
    /**
     * Item id of the dragged row, which layoutChildren uses to find it among recycled children.
     */
    private long dragId;
    private float downX, downY;

    private final Runnable pickRow = new Runnable() {
        @Override
        public void run() {
            int position = pointToPosition((int) downX, (int) downY);
            ListAdapter adapter = getSwappableAdapter();
            // Only a row the Swappable adapter counts and lets move can be picked.
            if (adapter != null && position != INVALID_POSITION && position < adapter.getCount()
                    && ((Swappable) adapter).canElementMove(position)) {
                dragPosition = position;
                dragId = adapter.getItemId(position);
                dragging = true;
                // Stops parent views from taking over the gesture while the row is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                ((Swappable) adapter).onMoveStart();
                requestLayout();
            }
        }
    };

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ListAdapter getSwappableAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof Swappable ? adapter : null;
    }

    /**
     * Returns true while the event belongs to a drag.
     */
    private boolean handleDrag(MotionEvent ev) {
        if (!movable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                removeCallbacks(pickRow);
                postDelayed(pickRow, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTo(ev.getY());
                } else if (Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(pickRow);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(pickRow);
                if (dragging) {
                    dragging = false;
                    ListAdapter adapter = getSwappableAdapter();
                    if (adapter != null) {
                        ((Swappable) adapter).onMoveStop();
                    }
                    requestLayout();
                    return true;
                }
                break;
        }
        return dragging;
    }

    private void moveTo(float y) {
        // A finger in the top or bottom eighth scrolls by an eighth of the height per move, e.g.
        // 80 px for a 640 px list.
        int edge = getHeight() / 8;
        if (y < edge) {
            smoothScrollBy(-edge, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge, 0);
        }
        ListAdapter adapter = getSwappableAdapter();
        int target = pointToPosition((int) downX, (int) y);
        if (adapter == null || target == INVALID_POSITION || target == dragPosition || target >= adapter.getCount()) {
            return;
        }
        // one step at a time, so the row only ever changes place with a neighbour
        int next = dragPosition + (target > dragPosition ? 1 : -1);
        Swappable swappable = (Swappable) adapter;
        // If the adapter refuses, dragPosition stays and the next move tries the same neighbour
        // again.
        if (swappable.canElementsSwap(dragPosition, next)) {
            swappable.swapElements(dragPosition, next);
            dragPosition = next;
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleDrag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // handleDrag is true with dragging false only for the up or cancel that ends a drag.
        if (handleDrag(ev)) {
            if (!dragging) {
                // the drop ends the list's own touch handling too
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (movable) {
            for (int i = 0; i < getChildCount(); i++) {
                // Matching by item id rather than position keeps the dimmed view on the dragged
                // row after swaps and recycling.
                boolean dragged = dragging && getItemIdAtPosition(getFirstVisiblePosition() + i) == dragId;
                getChildAt(i).setAlpha(dragged ? 0.5f : 1f);
            }
        }
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Reorder callbacks the list adapter must implement; indexes are positions in that adapter.
     */
    public interface Swappable {
        void swapElements(int indexOne, int indexTwo);

        boolean canElementMove(int whichElement);

        boolean canElementsSwap(int dragged, int target);

        void onMoveStart();

        void onMoveStop();
    }
}
