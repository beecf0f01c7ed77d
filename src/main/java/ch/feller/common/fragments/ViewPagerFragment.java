/*
 * Shows one page of a pager as a KnxGridView. newInstance stores the settings and items as JSON
 * strings in the arguments, and onCreateView parses them back and binds them to the grid through a
 * ViewPagerPageAdapter. getAdapter exposes that adapter.
 */
package ch.feller.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.ViewPager.ViewPagerPageAdapter;
import ch.feller.common.components.KnxGridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ViewPagerFragment extends Fragment {

    public final static String BUNDLE_VIEW_PAGER_ITEMS = "viewPagerItems";
    public final static String BUNDLE_VIEW_PAGER_SETTINGS = "viewPagerSettings";

    private MainActivity activity;
    private JsonObject pagerSettings;
    private JsonArray items;
    private ViewPagerPageAdapter adapter;


    //---


    public static ViewPagerFragment newInstance(JsonObject pagerSettings, JsonArray items) {
        ViewPagerFragment fragment = new ViewPagerFragment();

        Bundle args = new Bundle();
        // A null argument is never stored, so onCreateView leaves the matching field null and
        // passes null to the adapter.
        if (items != null) {
            args.putString(BUNDLE_VIEW_PAGER_ITEMS, items.toString());
        }
        if (pagerSettings != null) {
            args.putString(BUNDLE_VIEW_PAGER_SETTINGS, pagerSettings.toString());
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public GridView onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, which also sets the grid's column count.
        activity = (MainActivity) getActivity();

        // the page is a KnxGridView
        KnxGridView grid = (KnxGridView) inflater.inflate(R.layout.view_pager_page, container, false);
        grid.setNumColumns(activity.getViewPagerPageItemsCount());

        String itemsJson = getArguments().getString(BUNDLE_VIEW_PAGER_ITEMS);
        if (itemsJson != null) {
            items = new JsonParser().parse(itemsJson).getAsJsonArray();
        }

        String pagerJson = getArguments().getString(BUNDLE_VIEW_PAGER_SETTINGS);
        if (pagerJson != null) {
            pagerSettings = new JsonParser().parse(pagerJson).getAsJsonObject();
        }

        adapter = new ViewPagerPageAdapter(activity, this, items, pagerSettings);

        grid.setAdapter(adapter);
        return grid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears any target fragment before the state is saved.
        setTargetFragment(null, 0);
        super.onSaveInstanceState(outState);
    }


    /**
     * Null until onCreateView has run.
     */
    public ViewPagerPageAdapter getAdapter() {
        return adapter;
    }
}
