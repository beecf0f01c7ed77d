/*
 * A DynamicListView that can redraw its rows through its adapter and reports each finger release
 * to one optional listener.
 */
package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

public class PullRefreshContainerView extends DynamicListView
{
	private OnTouchReleaseListener onTouchReleaseListener;

	public PullRefreshContainerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullRefreshContainerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	}

	public void updateListItems()
	{
		// A list with header or footer views wraps its adapter in a HeaderViewListAdapter, so the
		// wrapped adapter is checked when the outer one is not a BaseAdapter.
		if (getAdapter() instanceof BaseAdapter)
		{
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
		else if (getAdapter() instanceof HeaderViewListAdapter)
		{
			ListAdapter adapter = ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
			if (adapter instanceof BaseAdapter)
			{
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}
	}

	public void updateListItemAtPosition(int index)
	{
		if (index >= getFirstVisiblePosition() && index <= getLastVisiblePosition())
		{
			// Child views count from the first visible row: index 12 with first visible 10 is
			// child 2.
			View view = getChildAt(index - getFirstVisiblePosition());
			// Rebinds the row by passing its current view as convertView. The returned view is
			// discarded, so the row changes only if the adapter updates the view it was given.
			getAdapter().getView(index, view, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (onTouchReleaseListener != null) {
			// The mask strips pointer-index bits so that UP and CANCEL are still recognized.
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					onTouchReleaseListener.onTouchRelease();
					break;
				default:
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setOnTouchReleaseListener(OnTouchReleaseListener listener)
	{
		onTouchReleaseListener = listener;
	}

	public interface OnTouchReleaseListener
	{
		void onTouchRelease();
	}
}
