/*
 * Carries the settings for one menu row: its display type, push and present identifiers, selector
 * names, selection and ordering state, and the data it edits. It extends PropertyListAdapterItem
 * and overrides the title, value and symbol accessors, reading the inherited fields directly.
 * Seven getters (title, key, symbol, pushIdentifier, entity, commonMenuItemType, selector) return
 * an empty string instead of null, so callers can compare them without null checks; the other
 * String getters return the field as stored, which is null until set.
 */
package ch.feller.common.data.menus;

import ch.feller.common.adapters.PropertyListAdapterItem;
import ch.feller.common.data.Switch;
import ch.feller.common.data.editNameAndFunction.Choice;

import java.util.List;

/**
 * CommonMenuItem
 * 
 * This class has the common properties for all MenuItem classes.
 */
public class CommonMenuItem extends PropertyListAdapterItem {
	/**
	 * Each constant stores its own name as its string, so getType matches name(); for example
	 * editField.getType() returns "editField".
	 */
	public enum CommonMenuItemtype {
		group("group"), 
		editField("editField"), 
		uppercaseEditField("uppercaseEditField"), 
		lowercaseEditField("lowercaseEditField"),
		secureEditField("secureEditField"), 
		settingsLabel("settingsLabel"), 
		settingsDualLabel("settingsDualLabel"), 
		settingsSwitch("settingsSwitch"),
		belonging("belonging"),
		symbol("symbol"),
		checkable_item("checkable_item"),
		belonging_item("belonging_item"),
		ordinary_single_item("ordinary_single_item");

		private String	type;


		CommonMenuItemtype(String type) {
			this.type = type;
		}


		public String getType() {
			return this.type;
		}
	}


	/**
	 * As with CommonMenuItemtype, getType returns the constant's own name, for example
	 * "AppLanguage".
	 */
	public enum KeyType {
		AppLanguage("AppLanguage"), 
		GestureControlActive("GestureControlActive"), 
		LargeCellForBlinds("LargeCellForBlinds");

		private String	type;


		KeyType(String type) {
			this.type = type;
		}


		public String getType() {
			return this.type;
		}
	}
	private String			accessoryClass;
	private String			cellReuseIdentifier;
	private boolean			disableLargeCells;
	private String			editPushIdentifier;
	private String			editSelector;
	private boolean			hasSimpleSelection;
	private long			itemId;
	private long[]			itemIds;
	private String			key;
	private Switch			mySwitch;
	private String			presentIdentifier;
	private String			pushIdentifier;
	private String			selector;
	private boolean			selected;
	private boolean			single;
	private int				order;
	private String			entity;
	private String			showKey;
	private String 			footerTitle;
	private boolean			showPassword;
	private String			defaultValue;
	private List<Choice>	choice;
	private String			editPresentIdentifier;
	private boolean			moveDisabled;
	private boolean			swapDisabled;
	private int				command;
	/**
	 * Stored as a plain string rather than as CommonMenuItemtype, so any text is accepted;
	 * comparing it with the enum needs CommonMenuItemtype.getType().
	 */
	private String	commonMenuItemType;
	private String	valueChangedSelector;


	@Override
	public String getTitle() {
		// title is inherited from PropertyListAdapterItem; a null title comes back as "", so
		// callers never receive null here.
		if (title == null) {
			return "";
		}
		else {
			return title;
		}
	}


	@Override
	public void setTitle(String title) {
		this.title = title;
	}


	@Override
	public String getValue() {
		// Unlike getTitle, this does not replace null, so an unset value is returned as null.
		return value;
	}


	@Override
	public void setValue(String value) {
		this.value = value;
	}


	/**
	 * Kept separately from value; nothing in this class copies it into value.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}


	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}


	public String getKey() {
		if (key == null) {
			return "";
		}
		else {
			return key;
		}
	}


	public void setKey(String key) {
		this.key = key;
	}


	public String getShowKey() {
		return showKey;
	}


	public void setShowKey(String showKey) {
		this.showKey = showKey;
	}


	public String getAccessoryClass() {
		return accessoryClass;
	}


	public void setAccessoryClass(String accessoryClass) {
		this.accessoryClass = accessoryClass;
	}


	@Override
	public String getSymbol() {
		if (symbol == null) {
			return "";
		}
		else {
			return symbol;
		}
	}


	@Override
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}


	/**
	 * A null pushIdentifier comes back as "", whereas getEditPushIdentifier below returns its
	 * field unchanged and may give null.
	 */
	public String getPushIdentifier() {
		if (pushIdentifier == null) {
			return "";
		}
		else {
			return pushIdentifier;
		}
	}


	public void setEditPushIdentifier(String editPushIdentifier) {
		this.editPushIdentifier = editPushIdentifier;
	}


	public String getEditPushIdentifier() {
		return this.editPushIdentifier;
	}


	public void setPushIdentifier(String pushIdentifier) {
		this.pushIdentifier = pushIdentifier;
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


	public String getCellReuseIdentifier() {
		return cellReuseIdentifier;
	}


	public void setCellReuseIdentifier(String cellReuseIdentifier) {
		this.cellReuseIdentifier = cellReuseIdentifier;
	}


	public String getCommonMenuItemType() {
		if (this.commonMenuItemType == null) {
			return "";
		}
		else {
			return this.commonMenuItemType;
		}
	}


	public void setCommonMenuItemType(String commonMenuItemType) {
		this.commonMenuItemType = commonMenuItemType;
	}


	public long getItemId() {
		return this.itemId;
	}


	public void setItemId(long itemId) {
		this.itemId = itemId;
	}


	/**
	 * Returns the stored array itself, so changes a caller makes to it show up in this item;
	 * setItemIds keeps the caller's array in the same way.
	 */
	public long[] getItemIds() {
		return itemIds;
	}


	public void setItemIds(long[] itemIds) {
		this.itemIds = itemIds;
	}


	public boolean isSelected() {
		return this.selected;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	/**
	 * Defaults to 0 when setOrder is never called.
	 */
	public int getOrder() {
		return this.order;
	}


	public void setOrder(int order) {
		this.order = order;
	}


	public String getPresentIdentifier() {
		return this.presentIdentifier;
	}


	public void setPresentIdentifier(String presentIdentifier) {
		this.presentIdentifier = presentIdentifier;
	}


	public String getEditPresentIdentifier() {
		return editPresentIdentifier;
	}


	public void setEditPresentIdentifier(String editPresentIdentifier) {
		this.editPresentIdentifier = editPresentIdentifier;
	}


	public String getSelector() {
		if (this.selector == null) {
			return "";
		}
		else {
			return this.selector;
		}
	}


	public void setSelector(String selector) {
		this.selector = selector;
	}


	public String getEditSelector() {
		return this.editSelector;
	}


	public void setEditSelector(String editSelector) {
		this.editSelector = editSelector;
	}


	public String getValueChangedSelector() {
		return valueChangedSelector;
	}


	public void setValueChangedSelector(String valueChangedSelector) {
		this.valueChangedSelector = valueChangedSelector;
	}


	/**
	 * Named without the "is" prefix, unlike the other boolean getters here.
	 */
	public boolean hasSimpleSelection() {
		return this.hasSimpleSelection;
	}


	public void setHasSimpleSelection(boolean hasSimpleSelection) {
		this.hasSimpleSelection = hasSimpleSelection;
	}


	/**
	 * Null until setMySwitch is called.
	 */
	public Switch getMySwitch() {
		return mySwitch;
	}


	public void setMySwitch(Switch mySwitch) {
		this.mySwitch = mySwitch;
	}


	public boolean isDisableLargeCells() {
		return this.disableLargeCells;
	}


	public void setDisableLargeCells(boolean disableLargeCells) {
		this.disableLargeCells = disableLargeCells;
	}


	public boolean isSingle() {
		return this.single;
	}


	public void setSingle(boolean single) {
		this.single = single;
	}


	public String getFooterTitle() {
		return footerTitle;
	}


	public void setFooterTitle(String footerTitle) {
		this.footerTitle = footerTitle;
	}


	public boolean isShowPassword() {
		return showPassword;
	}


	public void setShowPassword(boolean showPassword) {
		this.showPassword = showPassword;
	}


	/**
	 * Returns the stored list itself, so edits to it change this item.
	 */
	public List<Choice> getChoice() {
		return choice;
	}


	public void setChoice(List<Choice> choice) {
		this.choice = choice;
	}


	public boolean isMoveDisabled() {
		return moveDisabled;
	}


	public void setMoveDisabled(boolean moveDisabled) {
		this.moveDisabled = moveDisabled;
	}


	public boolean isSwapDisabled() {
		return swapDisabled;
	}


	public void setSwapDisabled(boolean swapDisabled) {
		this.swapDisabled = swapDisabled;
	}


	/**
	 * Defaults to 0 when setCommand is never called.
	 */
	public int getCommand() {
		return command;
	}


	public void setCommand(int command) {
		this.command = command;
	}
}
