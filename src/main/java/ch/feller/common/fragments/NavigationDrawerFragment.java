/*
 * Builds and drives the side drawer. setUp connects an action-bar toggle to the DrawerLayout.
 * populateSidebarMenu then fills a LinearLayout with group headers and child rows that
 * MainMenuAdapter creates. Whether a group or item appears is decided by isShown, which reads a
 * default shared preference named by the entry's show key. Sites come from ApplicationDataService,
 * filtered by the demo-site setting, and are sorted before they are listed.
 */
package ch.feller.common.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.MainMenuAdapter;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.MainMenu;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.Collections;
import java.util.List;

/**
 * Sidebar listing the main menu groups and the sites, built with MainMenuAdapter.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Null until setUp runs; onOptionsItemSelected checks for that before delegating to it.
     */
    public ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private LinearLayout menuContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        menuContainer = view.findViewById(R.id.sidebar_menu);
        return view;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // Looked up in the activity rather than in this fragment's view; closeNavigationDrawer
        // passes it to closeDrawer.
        fragmentContainerView = getActivity().findViewById(fragmentId);

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.str_navigation_drawer_open, R.string.str_navigation_drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is deferred with post so the indicator matches the drawer state once pending
        // layout work has run.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * Rebuilds the sidebar; hidden groups and entries whose showKey preference is off are left out.
     */
    public void populateSidebarMenu() {
        MainActivity activity = (MainActivity) getActivity();
        // Returns quietly when the fragment is detached or onCreateView has not run yet, so
        // callers may invoke it at any time.
        if (activity == null || menuContainer == null) {
            return;
        }
        // Old rows are removed first, so repeated calls rebuild the list instead of appending to
        // it.
        menuContainer.removeAllViews();

        List<MainMenu> mainMenu = ApplicationDataService.getInstance().getMainMenuService().getMainMenuKnx();
        List<Site> sites = SettingsManager.getInstance().isDemoSiteShown() ? ApplicationDataService.getInstance().getAvailableSites() : ApplicationDataService.getInstance().getRealSites();
        // Sorts the returned list in place by Site's natural order; the adapter and the site rows
        // both see this order.
        Collections.sort(sites);
        MainMenuAdapter adapter = new MainMenuAdapter(activity, mainMenu, sites);

        // The group index passed to the adapter is the position in the full menu list, skipped
        // groups included, so headers and children keep matching indices.
        for (int group = 0; group < mainMenu.size(); group++) {
            MainMenu menu = mainMenu.get(group);
            if (menu.isHidden() || !isShown(menu.getShowKey())) {
                continue;
            }
            menuContainer.addView(adapter.getGroupHeader(group));
            // A site group lists every site instead of its configured items.
            if (menu.getEntity().equals(Entity.SITE.getValue())) {
                for (Site site : sites) {
                    menuContainer.addView(adapter.getGroupSiteChild(site.getId()));
                }
            } else if (menu.getItems() != null) {
                for (int child = 0; child < menu.getItems().size(); child++) {
                    // A null item is still handed to the adapter, because there is no key to ask
                    // isShown about.
                    if (menu.getItems().get(child) == null || isShown(menu.getItems().get(child).getShowKey())) {
                        menuContainer.addView(adapter.getGroupChild(group, child));
                    }
                }
            }
        }
    }

    /**
     * No key means always shown, and an unset key means hidden. Example: a key stored as the int 2
     * throws on getBoolean, falls back to getInt and returns true.
     */
    private boolean isShown(String showKey) {
        if (showKey == null) {
            return true;
        }
        try {
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(showKey, false);
        } catch (ClassCastException e) {
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(showKey, 0) != 0;
        }
    }

    public void closeNavigationDrawer() {
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle may consume the home-button tap first; otherwise normal menu handling
        // applies.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
