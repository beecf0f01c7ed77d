/*
 * A SwipeRefreshLayout that blocks the refresh pull while its pull_to_refresh list is visible and
 * either can still scroll up or is being dragged.
 */
package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.feller.common.R;

public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
{
	public ListFragmentSwipeRefreshLayout(Context context)
	{
		super(context);
	}

	public ListFragmentSwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {

		View orderView = findViewById(R.id.pull_to_refresh);
		if (orderView != null) {

			// The cast assumes the view with that id is a PullRefreshContainerView.
			PullRefreshContainerView listView = (PullRefreshContainerView) orderView;

			return listView.getVisibility() == View.VISIBLE && (ViewCompat.canScrollVertically(listView, -1) || listView.isDragging());
		}

		// When no such child exists, the layout allows the refresh pull.
		return false;
	}
}
