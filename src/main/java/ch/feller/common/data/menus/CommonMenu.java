/*
 * Exposes getters only, and getItems returns the held list itself, so callers share it and can
 * change it.
 */
package ch.feller.common.data.menus;

import java.util.List;

/**
 * A menu: a title and its items.
 */
public class CommonMenu {

    private String title;
    private List<CommonMenuItem> items;

    public String getTitle() {
        return title;
    }

    public List<CommonMenuItem> getItems() {
        return items;
    }
}
