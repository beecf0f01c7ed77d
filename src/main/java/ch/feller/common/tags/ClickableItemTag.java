/*
 * Holds what a clickable list or menu item needs in order to open its target: titles, identifiers,
 * entity, item id or ids, and display flags. It is Parcelable so it can travel in Bundles and
 * Intents. The Parcel constructor and writeToParcel must read and write the same fields in the
 * same order. Only part of the state is parcelled: selected, belongsToSiteMenu,
 * belongsToSiteMenuValid, viewIdentifier and rowObject are dropped, so a restored copy has them at
 * their defaults. getViewIdentifier fills viewIdentifier lazily from identifier.
 */
package ch.feller.common.tags;

import android.os.Parcel;
import android.os.Parcelable;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.utils.data.ParcelUtils;

import com.google.gson.JsonObject;

public class ClickableItemTag implements Parcelable {
    private boolean isInEditMode;
    private boolean replacesFragment;
    private boolean isWizard = false;
    private boolean showAsDialog;
    private boolean selected;
    /**
     * belongsToSiteMenuValid tells callers whether belongsToSiteMenu was ever set explicitly, so a
     * false value can be told apart from one that was never set.
     */
    private boolean belongsToSiteMenu, belongsToSiteMenuValid = false;
    private String title;
    private String identifier;
    private String selector;
    /**
     * Cached result of the lookup in getViewIdentifier; it is not parcelled and is rebuilt after
     * unparcelling.
     */
    private JsonObject viewIdentifier;
    private String group;
    private String entity;
    private String symbol;
    private JsonObject rowObject;
    private long itemId;
    private long[] itemIds;
    private String key;

    /**
     * Selector-based item: identifier stays null, so getViewIdentifier returns null for it unless
     * setIdentifier is called first.
     */
    public ClickableItemTag(String aTitle, String aSelector, String anEntity, long anItemId) {
        super();
        title = aTitle;
        selector = aSelector;
        entity = anEntity;
        itemId = anItemId;
    }

    public ClickableItemTag(String aTitle, String anIdentifier, String aSymbol, String aGroup, String anEntity, long anItemId, boolean replacesFragment) {
        super();
        title = aTitle;
        identifier = anIdentifier;
        symbol = aSymbol;
        this.replacesFragment = replacesFragment;
        group = aGroup;
        entity = anEntity;
        itemId = anItemId;
    }

    /**
     * Multi-item variant; itemId keeps its default of 0, and callers should read getItemIds
     * instead.
     */
    public ClickableItemTag(String aTitle, String anIdentifier, String aSymbol, String aGroup, String anEntity, long[] anItemIds, boolean replacesFragment) {
        super();
        title = aTitle;
        identifier = anIdentifier;
        symbol = aSymbol;
        this.replacesFragment = replacesFragment;
        group = aGroup;
        entity = anEntity;
        itemIds = anItemIds;
    }

    public ClickableItemTag(String aTitle, String anIdentifier, boolean replacesFragment) {
        super();
        title = aTitle;
        identifier = anIdentifier;
        this.replacesFragment = replacesFragment;
    }

    /**
     * Field order must match writeToParcel exactly, since a Parcel is read positionally; swapping
     * two reads would shift every later value.
     */
    public ClickableItemTag(Parcel in) {
        isInEditMode = ParcelUtils.readBoolean(in);
        replacesFragment = ParcelUtils.readBoolean(in);
        showAsDialog = ParcelUtils.readBoolean(in);
        isWizard = ParcelUtils.readBoolean(in);
        title = in.readString();
        identifier = in.readString();
        selector = in.readString();
        symbol = in.readString();
        group = in.readString();
        entity = in.readString();
        key = in.readString();
        itemId = in.readLong();
        // createLongArray gives back null when writeLongArray was given null, so a single-item tag
        // keeps a null itemIds.
        itemIds = in.createLongArray();
    }

    public static final Creator<ClickableItemTag> CREATOR = new Creator<ClickableItemTag>() {
        @Override
        public ClickableItemTag createFromParcel(Parcel in) {
            return new ClickableItemTag(in);
        }

        @Override
        public ClickableItemTag[] newArray(int size) {
            return new ClickableItemTag[size];
        }
    };

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String anIdentifier) {
        identifier = anIdentifier;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String aSelector) {
        selector = aSelector;
    }

    public JsonObject getViewIdentifier() {
        // Looked up only while the cache is empty, so a later setIdentifier does not refresh an
        // already loaded value; a null lookup result is retried on the next call.
        if(viewIdentifier == null && identifier != null){
            viewIdentifier = ApplicationDataService.getInstance(CommonApplication.getInstance()).getViewControlIdentifiersService().getViewIdentifiers().getAsJsonObject(identifier);
        }
        return viewIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public boolean isReplacesFragment() {
        return replacesFragment;
    }

    public void setReplacesFragment(boolean aReplacesFragment) {
        replacesFragment = aReplacesFragment;
    }

    public boolean isShowAsDialog() {
        return showAsDialog;
    }

    public void setShowAsDialog(boolean aShowAsDialog) {
        showAsDialog = aShowAsDialog;
    }

    public boolean isInEditMode() { return isInEditMode; }

    public void setInEditMode(boolean anInEditMode) { isInEditMode = anInEditMode; }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String aSymbol) {
        symbol = aSymbol;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String aGroup) {
        group = aGroup;
    }

    public String getEntity() {
        // Never returns null: a missing entity becomes an empty string, so callers can call equals
        // or length on the result directly.
        if(entity == null){
            return "";
        }

        return entity;
    }

    public void setEntity(String anEntity) {
        entity = anEntity;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long anItemId) {
        itemId = anItemId;
    }

    public long[] getItemIds() {
        return itemIds;
    }

    public void setItemIds(long[] anItemIds) {
        itemIds = anItemIds;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean aSelected) {
        selected = aSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeBoolean(dest, isInEditMode);
        ParcelUtils.writeBoolean(dest, replacesFragment);
        ParcelUtils.writeBoolean(dest, showAsDialog);
        ParcelUtils.writeBoolean(dest, isWizard);
        dest.writeString(title);
        dest.writeString(identifier);
        dest.writeString(selector);
        dest.writeString(symbol);
        dest.writeString(group);
        dest.writeString(entity);
        dest.writeString(key);
        dest.writeLong(itemId);
        dest.writeLongArray(itemIds);
    }

    public boolean isWizard() {
        return isWizard;
    }

    public void setWizard(boolean wizard) {
        isWizard = wizard;
    }

    public boolean isBelongsToSiteMenu() {
        return belongsToSiteMenu;
    }

    public void setBelongsToSiteMenu(boolean belongsToSiteMenu) {
        this.belongsToSiteMenu = belongsToSiteMenu;
        // Any explicit set, even to false, marks the value as valid.
        this.belongsToSiteMenuValid = true;
    }

    public boolean isBelongsToSiteMenuValid() {
        return belongsToSiteMenuValid;
    }

    public JsonObject getRowObject() {
        return rowObject;
    }

    public void setRowObject(JsonObject rowObject) {
        this.rowObject = rowObject;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
