/*
 * Adds nested items and a footer to a menu item, so a settings section can stand wherever a
 * CommonMenuItem is expected.
 */
package ch.feller.common.data.menus;

import java.util.List;

/**
 * A section of the settings menu: title, items and an optional footer.
 */
public class SettingsMenu extends CommonMenuItem {

    private List<CommonMenuItem> items;
    private String footer;

    public List<CommonMenuItem> getItems() {
        return items;
    }

    public String getFooter() {
        return footer;
    }
}
