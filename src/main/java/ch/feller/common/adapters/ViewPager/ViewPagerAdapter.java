/*
 * Splits the sections of the pager settings JSON into pages and serves one ViewPagerFragment per
 * page. A page holds at most the activity's page item count, and each section starts on a new
 * page. A section marked "center" gets empty JSON objects in front of its items so they sit in the
 * middle of the page. getItem hands the settings and the slice for that page to
 * ViewPagerFragment.newInstance and sets the owning fragment as target.
 */
package ch.feller.common.adapters.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.ViewPagerFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private List<JsonArray> fragmentItemsArray = new ArrayList<>();
    private CommonFragment fragment;
    private JsonObject pagerSettings;

    public ViewPagerAdapter(FragmentManager fm, CommonFragment fragment, JsonObject pagerSettings) {
        super(fm);

        // Each entry of "sections" must have an "items" array and may have a boolean "center"; a
        // missing "center" counts as false.
        JsonArray jsonSections = pagerSettings.getAsJsonArray("sections");
        int viewPagerPageItemsCount = fragment.getMainActivity().getViewPagerPageItemsCount();
        for(int i = 0; i < jsonSections.size(); i++) {
            JsonObject sectionItem = jsonSections.get(i).getAsJsonObject();
            JsonArray jsonFragmentItems = sectionItem.getAsJsonArray("items");
            JsonArray jsonFragmentSlice = new JsonArray();

            JsonPrimitive centerSection = sectionItem.getAsJsonPrimitive("center");
            int itemOffset = 0;
            if ((centerSection != null ? centerSection.getAsBoolean() : false)) {
                // With 4 items per page and 2 items in the section, (4 - 2) / 2 = 1 empty object
                // is placed first; with 5 items the value is negative and is clamped to 0. Padding
                // only occurs when the section fits on one page.
                itemOffset = Math.max(0, (viewPagerPageItemsCount - jsonFragmentItems.size()) / 2);
            }
            for (int j = 0; j < itemOffset; j++) {
                jsonFragmentSlice.add(new JsonObject());
            }
            for(int j = 0; j < jsonFragmentItems.size(); j++) {
                jsonFragmentSlice.add(jsonFragmentItems.get(j));
                // Pages are cut by item index j, not by slice size. With 4 per page and 10 items,
                // cuts fall at j = 3, 7 and 9, giving pages of 4, 4 and 2. A section with no items
                // adds no page, and its padding is discarded.
                if(j % viewPagerPageItemsCount == (viewPagerPageItemsCount - 1) ||
                        j == jsonFragmentItems.size() - 1) {
                    fragmentItemsArray.add(jsonFragmentSlice);
                    jsonFragmentSlice = new JsonArray();
                }
            }
        }
        this.fragment = fragment;
        this.pagerSettings = pagerSettings;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        // create a ViewPagerFragment object with the right position and specify its targetFragment
        ViewPagerFragment pagerFragment = ViewPagerFragment.newInstance(this.pagerSettings, fragmentItemsArray.get(position));
        pagerFragment.setTargetFragment(this.fragment, 0);
        return pagerFragment;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return fragmentItemsArray.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the index of the object among the page slices, or POSITION_NONE when it is not
        // one of them, which tells the pager to drop and recreate that page.
        int index = fragmentItemsArray.indexOf(object);
        if (index < 0) {
            return POSITION_NONE;
        }
        return index;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the identity of the slice array, so it is tied to that slice object
        // rather than to its position.
        return System.identityHashCode(fragmentItemsArray.get(position));
    }
}
