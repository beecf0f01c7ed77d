/*
 * Builds the sidebar navigation views by hand from a list of main menus: one header view per
 * group, one child view per menu item, and one child view per site. Each child row's container
 * gets a ClickableItemTag and a single shared ItemClickListener. Groups flagged as site menus
 * depend on ApplicationDataService's active site: when there is none, their header and children
 * are returned with visibility GONE. All text and icons are tinted with one color resolved in the
 * constructor.
 */
package ch.feller.common.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.MainMenu;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.List;

public class MainMenuAdapter {

    private List<MainMenu> mainMenuKnx;
    private MainActivity activity;
    private int tintColor;
    private ItemClickListener itemClickListener;
    private List<Site> availableSites;


    public MainMenuAdapter(MainActivity activity, List<MainMenu> items, List<Site> availableSites) {

        this.activity = activity;
        this.mainMenuKnx = items;
        this.availableSites = availableSites;
        // One listener instance serves every child container. Which row was tapped is carried by
        // the container's tag, not by the listener.
        this.itemClickListener = new ItemClickListener(activity, null, true);
        // Resolved once and reused for every header title, child title and tinted icon.
        this.tintColor = ContextCompat.getColor(activity, R.color.fellerWhite);
    }


    public View getGroupHeader(int groupPosition) {
        View view = View.inflate(activity, R.layout.sidebar_navigation_group_header, null);
        TextView headerTitle = (TextView) view.findViewById(R.id.group_header_title);
        Typeface fontRegular = GraphicsUtils.getRegularFont(activity);
        GraphicsUtils.assignFont(headerTitle, fontRegular);

        String groupTitle = "";
        // A site-menu group whose title key path is "title" takes its header text from the active
        // site's title instead of the menu title. With no active site, the header is hidden and
        // its text stays empty.
        if (mainMenuKnx.get(groupPosition).getTitleKeyPath().equals("title") && mainMenuKnx.get(groupPosition).isBelongsToSiteMenu()) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                groupTitle = StringUtils.getStringResourceByName(ApplicationDataService.getInstance().getActiveSite().getTitle(), activity);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            groupTitle = StringUtils.getStringResourceByName(mainMenuKnx.get(groupPosition).getTitle(), activity);
        }

        headerTitle.setText(groupTitle);
        headerTitle.setTextColor(tintColor);

        return view;
    }

    public View getGroupChild(int groupPosition, int childPosition) {
        View view = View.inflate(activity, R.layout.sidebar_navigation_group_child, null);


        // Site-menu children are hidden while no site is active. The view is still returned
        // (GONE), so child positions stay aligned with the menu's items.
        if (mainMenuKnx.get(groupPosition).isBelongsToSiteMenu() && ApplicationDataService.getInstance().getActiveSite() == null) {
            view.setVisibility(View.GONE);
        } else {

            RelativeLayout childContainer = (RelativeLayout) view.findViewById(R.id.sidebar_group_child);
            TextView childTitle = (TextView) view.findViewById(R.id.child_title);

            Typeface fontLight = GraphicsUtils.getLightFont(activity);
            GraphicsUtils.assignFont(childTitle, fontLight);

            CommonMenuItem menuItem = mainMenuKnx.get(groupPosition).getItems().get(childPosition);
            // A null item leaves the row without text or icon. setIdentifierTag also skips null
            // items, so such a row gets no tag.
            if (menuItem != null) {
                childTitle.setText(StringUtils.getStringResourceByName(menuItem.getTitle(), activity));
                childTitle.setTextColor(tintColor);
                ImageView toggleButton = (ImageView) view.findViewById(R.id.toggle_button);
                toggleButton.setImageDrawable(GraphicsUtils.getTintedIcon(menuItem.getSymbol(), tintColor, activity));
            }

            setIdentifierTag(groupPosition, childPosition, childContainer);
            childContainer.setOnClickListener(itemClickListener);
        }
        // switch entries are not shown in the menu
        if (mainMenuKnx.get(groupPosition).getItems().get(childPosition) != null &&
                mainMenuKnx.get(groupPosition).getItems().get(childPosition).getEntity().equals(Entity.SWITCH.getValue())) {
            // This check runs after the branch above, so a switch row is hidden even in a visible
            // group. For a non-null item, getEntity must not be null, or equals throws.
            view.setVisibility(View.GONE);
        }

        return view;
    }


    public View getGroupSiteChild(long siteId) {
        View view = View.inflate(activity, R.layout.sidebar_navigation_group_child, null);

        // The site is dereferenced right away, so siteId must name an existing site.
        Site site = ApplicationDataService.getInstance().getSiteById(siteId);

        RelativeLayout childContainer = (RelativeLayout) view.findViewById(R.id.sidebar_group_child);
        TextView childTitle = (TextView) view.findViewById(R.id.child_title);

        Typeface fontLight = GraphicsUtils.getLightFont(activity);
        GraphicsUtils.assignFont(childTitle, fontLight);
        childTitle.setText(StringUtils.getStringResourceByName(site.getTitle(), activity));
        childTitle.setTextColor(tintColor);
        ImageView toggleButton = (ImageView) view.findViewById(R.id.toggle_button);

        long activeSiteId = ApplicationDataService.getInstance().getActiveSiteId();

        // The icon shows whether this row's site is the active one by comparing ids, choosing
        // between two fixed symbol names.
        toggleButton.setImageDrawable(GraphicsUtils.getTintedIcon(site.getId() == activeSiteId ? "1487_Anwesend" : "1488_Abwesend", tintColor, activity));

        // Unlike tags from setIdentifierTag, a site row's tag also carries entity SITE and the
        // site id. It uses the push identifier "showAllSwitches" and true as the third argument,
        // where menu rows pass false.
        ClickableItemTag itemTag = new ClickableItemTag(site.getTitle(), "showAllSwitches", true);
        itemTag.setEntity(Entity.SITE.getValue());
        itemTag.setItemId(siteId);
        itemTag.setBelongsToSiteMenu(true);
        childContainer.setTag(itemTag);

        childContainer.setOnClickListener(itemClickListener);

        return view;
    }

    /**
     * Tags the child container with a ClickableItemTag built from the item's title and push
     * identifier, plus the group's site-menu flag. Null items get no tag.
     */
    private void setIdentifierTag(int groupPosition, int childPosition, RelativeLayout childContainer) {

        CommonMenuItem menuItem = mainMenuKnx.get(groupPosition).getItems().get(childPosition);
        boolean belongsToSiteMenu = mainMenuKnx.get(groupPosition).isBelongsToSiteMenu();

        if (menuItem != null) {
            String pushIdentifier = menuItem.getPushIdentifier();
            ClickableItemTag itemTag = new ClickableItemTag(mainMenuKnx.get(groupPosition).getItems().get(childPosition).getTitle(), pushIdentifier, false);
            itemTag.setBelongsToSiteMenu(belongsToSiteMenu);
            childContainer.setTag(itemTag);
        }
    }

}
