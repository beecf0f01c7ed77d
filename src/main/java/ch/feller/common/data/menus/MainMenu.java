/*
 * Adds the settings of one main-menu entry to CommonMenu: symbol, push identifier, entity, title
 * key path, hidden flag and show key. getPushIdentifier, getEntity and getTitleKeyPath turn null
 * into "", while getSymbol and getShowKey return the field as stored.
 */
package ch.feller.common.data.menus;

/**
 * MainMenu
 * 
 * This is the data model for the main menu.
 */
public class MainMenu extends CommonMenu {
	// This boolean property flags, if this menu belongs to the SiteMenu.
	private boolean	belongsToSiteMenu;
	private String	entity;
	private boolean	hidden;
	private String	pushIdentifier;
	private String	showKey;
	private String	symbol;
	private String	titleKeyPath;


	// Now follow the "simple" getter and setter methods.
	public String getSymbol() {
		// Unlike CommonMenuItem.getSymbol, this returns null when no symbol was set.
		return symbol;
	}


	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}


	public String getPushIdentifier() {
		if (pushIdentifier == null) {
			return "";
		}
		else {
			return pushIdentifier;
		}
	}


	public void setPushIdentifier(String pushIdentifier) {
		this.pushIdentifier = pushIdentifier;
	}


	public boolean isBelongsToSiteMenu() {
		return belongsToSiteMenu;
	}


	public void setBelongsToSiteMenu(boolean belongsToSiteMenu) {
		this.belongsToSiteMenu = belongsToSiteMenu;
	}


	public String getEntity() {
		if (entity == null) {
			return "";
		}
		else {
			return entity;
		}
	}


	public void setEntity(String entity) {
		this.entity = entity;
	}


	public String getTitleKeyPath() {
		if (titleKeyPath == null) {
			return "";
		}
		else {
			return titleKeyPath;
		}
	}


	public void setTitleKeyPath(String titleKeyPath) {
		this.titleKeyPath = titleKeyPath;
	}


	/**
	 * Stays false until setHidden(true) is called.
	 */
	public boolean isHidden() {
		return hidden;
	}


	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}


	public String getShowKey() {
		return showKey;
	}


	public void setShowKey(String showKey) {
		this.showKey = showKey;
	}
}
