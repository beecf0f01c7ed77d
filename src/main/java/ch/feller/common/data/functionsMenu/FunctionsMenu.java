/*
 * Holds a list of function menu items and a flag for whether the menu belongs to the site menu;
 * items stays null until setItems is called.
 */
package ch.feller.common.data.functionsMenu;

import java.util.ArrayList;

public class FunctionsMenu {
	private boolean							belongsToSiteMenu;
	private ArrayList<FunctionsMenuItem>	items;


	public boolean isBelongsToSiteMenu() {
		return belongsToSiteMenu;
	}


	public void setBelongsToSiteMenu(boolean belongsToSiteMenu) {
		this.belongsToSiteMenu = belongsToSiteMenu;
	}


	public ArrayList<FunctionsMenuItem> getItems() {
		return items;
	}


	public void setItems(ArrayList<FunctionsMenuItem> items) {
		this.items = items;
	}
}
