/*
 * Fills a ViewPager from a JSON cell description and keeps a row of circle indicators in step with
 * the selected page. initViewPager builds the adapter and installs it. When there is more than one
 * page, this also inflates one circle per page and registers a listener that enables only the
 * circle of the current page. updateViewPager relies on initViewPager having set an adapter first.
 */
package ch.feller.common.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.feller.common.R;
import ch.feller.common.adapters.ViewPager.ViewPagerAdapter;
import ch.feller.common.fragments.CommonFragment;

import com.google.gson.JsonObject;

public class ViewPagerHelper {

    //region Privates

    private CommonFragment fragment;
    private ViewPager pager;
    private FrameLayout pagerContainer;
    private LinearLayout circles;

    //endregion

    //region Constructor

    public ViewPagerHelper(CommonFragment fragment,
                           ViewPager pager,
                           FrameLayout pagerContainer,
                           LinearLayout circles) {
        this.fragment = fragment;
        this.pager = pager;
        this.circles = circles;
        this.pagerContainer = pagerContainer;
    }

    //endregion

    //region Methods

    public void initViewPager(FragmentManager childFragmentManager, JsonObject widgetCellJsonObject) {
        // The adapter builds its pages from the given JSON object. The child fragment manager
        // keeps page fragments scoped to the hosting fragment.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(childFragmentManager,
                fragment,
                widgetCellJsonObject);
        setViewPagerAdapter(adapter);
    }

    public void updateViewPager() {
        PagerAdapter adapter = pager.getAdapter();
        // getAdapter returns null until initViewPager has run, so this must be called after it.
        adapter.notifyDataSetChanged();
    }

    public void clearViewPager() {
        pager.removeAllViews();
    }

    private void setViewPagerAdapter(ViewPagerAdapter aPagerAdapter) {
        pager.setAdapter(aPagerAdapter);

        // With a single page, no circles are inflated and no page listener is set. Any circles
        // from an earlier adapter stay in place.
        if (aPagerAdapter.getCount() > 1)
            initCircles(aPagerAdapter);

        // The whole container, circles included, is hidden when the adapter has zero pages.
        pagerContainer.setVisibility(aPagerAdapter.getCount() == 0 ?
                View.GONE :
                View.VISIBLE);
    }

    private void initCircles(ViewPagerAdapter adapter) {
        // Clearing first keeps repeated initialisation from appending a second set of circles.
        circles.removeAllViews();

        LayoutInflater inflater = fragment.getMainActivity().getLayoutInflater();

        for (int i = 0; i < adapter.getCount(); i++) {
            // The inflated circle is attached straight to the circles layout, so child index i
            // matches page i.
            inflater.inflate(R.layout.circle,
                    circles);
        }

        // The pager starts on page 0, so that circle is enabled before any page change is
        // reported.
        updateCircle(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateCircle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Enables only the child at the given position. For example, with three circles and position
     * 1, circle 1 is enabled and circles 0 and 2 are disabled.
     */
    private void updateCircle(int position) {
        for (int i = 0; i < circles.getChildCount(); i++) {
            if (i == position) {
                circles.getChildAt(i).setEnabled(true);
            } else {
                circles.getChildAt(i).setEnabled(false);
            }
        }
    }

    //endregion
}
