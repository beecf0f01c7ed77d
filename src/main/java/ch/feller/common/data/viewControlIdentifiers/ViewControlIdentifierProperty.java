/*
 * Holds the settings for one view as read from JSON with Gson: the entity it shows, a row height,
 * a set of boolean flags, several identifiers and texts such as title, subject and body. Gson
 * fills the fields by name, so keys missing from the JSON leave strings and rowDictionary null,
 * booleans false and rowHeight zero. Only the entity getter substitutes a value for null; every
 * other getter returns the field unchanged. The setters only assign, so an object built in code
 * behaves the same as one read from JSON.
 */
package ch.feller.common.data.viewControlIdentifiers;

import com.google.gson.annotations.SerializedName;

public class ViewControlIdentifierProperty {

    private String entity;
    /**
     * Nested object; null when the JSON has no such key, so callers must check it before reading
     * its identifiers.
     */
    private RowDictionary rowDictionary;
    /**
     * Each boolean flag here is false when its key is missing from the JSON.
     */
    private boolean hasRefreshControl;
    private String cellReuseIdentifier;
    private boolean disableDeleteCells;
    private boolean refreshOnLoad;
    private boolean enableEditTitle;
    private String applyButtonTitle;
    private boolean hasApplyButton;
    private boolean hideEditButton;
    private boolean showSiteScenes;
    private String addItemTitle;
    private String sectionNameKeyPath;
    private boolean disableLargeCells;
    private boolean disableMoveCells;
    private String contentUrl;
    /**
     * The JSON key is "plist", not "json"; the field can be renamed freely only while this
     * annotation stays.
     */
    @SerializedName("plist")
    private String json;
    private String choiceKey;
    private boolean hasApplyOnSelection;
    private String subject;
    private String body;
    /**
     * Zero when absent from the JSON, since Gson leaves primitive fields at their default.
     */
    private int rowHeight;
    private boolean activateFirstTextField;
    private String key;
    private String infoPushIdentifier;
    private String title;

    /**
     * Turns a missing entity into an empty string, so callers can compare or concatenate without a
     * null check; the field itself stays null.
     */
    public String getEntity() {
        return entity == null ? "" : entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public RowDictionary getRowDictionary() {
        return rowDictionary;
    }

    public void setRowDictionary(RowDictionary rowDictionary) {
        this.rowDictionary = rowDictionary;
    }

    public boolean isHasRefreshControl() {
        return hasRefreshControl;
    }

    public void setHasRefreshControl(boolean hasRefreshControl) {
        this.hasRefreshControl = hasRefreshControl;
    }

    public String getCellReuseIdentifier() {
        return cellReuseIdentifier;
    }

    public void setCellReuseIdentifier(String cellReuseIdentifier) {
        this.cellReuseIdentifier = cellReuseIdentifier;
    }

    public boolean isDisableDeleteCells() {
        return disableDeleteCells;
    }

    public void setDisableDeleteCells(boolean disableDeleteCells) {
        this.disableDeleteCells = disableDeleteCells;
    }

    public boolean isRefreshOnLoad() {
        return refreshOnLoad;
    }

    public void setRefreshOnLoad(boolean refreshOnLoad) {
        this.refreshOnLoad = refreshOnLoad;
    }

    public boolean isEnableEditTitle() {
        return enableEditTitle;
    }

    public void setEnableEditTitle(boolean enableEditTitle) {
        this.enableEditTitle = enableEditTitle;
    }

    public String getApplyButtonTitle() {
        return applyButtonTitle;
    }

    public void setApplyButtonTitle(String applyButtonTitle) {
        this.applyButtonTitle = applyButtonTitle;
    }

    public boolean isHasApplyButton() {
        return hasApplyButton;
    }

    public void setHasApplyButton(boolean hasApplyButton) {
        this.hasApplyButton = hasApplyButton;
    }

    public boolean isHideEditButton() {
        return hideEditButton;
    }

    public void setHideEditButton(boolean hideEditButton) {
        this.hideEditButton = hideEditButton;
    }

    public boolean isShowSiteScenes() {
        return showSiteScenes;
    }

    public void setShowSiteScenes(boolean showSiteScenes) {
        this.showSiteScenes = showSiteScenes;
    }

    public String getAddItemTitle() {
        return addItemTitle;
    }

    public void setAddItemTitle(String addItemTitle) {
        this.addItemTitle = addItemTitle;
    }

    public String getSectionNameKeyPath() {
        return sectionNameKeyPath;
    }

    public void setSectionNameKeyPath(String sectionNameKeyPath) {
        this.sectionNameKeyPath = sectionNameKeyPath;
    }

    public boolean isDisableLargeCells() {
        return disableLargeCells;
    }

    public void setDisableLargeCells(boolean disableLargeCells) {
        this.disableLargeCells = disableLargeCells;
    }

    public boolean isDisableMoveCells() {
        return disableMoveCells;
    }

    public void setDisableMoveCells(boolean disableMoveCells) {
        this.disableMoveCells = disableMoveCells;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    /**
     * Returns the value stored under the "plist" key.
     */
    public String getJson() {
        return json;
    }

    /**
     * When this object is written back out with Gson, the value goes under "plist" again.
     */
    public void setJson(String json) {
        this.json = json;
    }

    public String getChoiceKey() {
        return choiceKey;
    }

    public void setChoiceKey(String choiceKey) {
        this.choiceKey = choiceKey;
    }

    public boolean isHasApplyOnSelection() {
        return hasApplyOnSelection;
    }

    public void setHasApplyOnSelection(boolean hasApplyOnSelection) {
        this.hasApplyOnSelection = hasApplyOnSelection;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Zero means the JSON gave no row height; this class applies no minimum or fallback of its
     * own.
     */
    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public boolean isActivateFirstTextField() {
        return activateFirstTextField;
    }

    public void setActivateFirstTextField(boolean activateFirstTextField) {
        this.activateFirstTextField = activateFirstTextField;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getInfoPushIdentifier() {
        return infoPushIdentifier;
    }

    public void setInfoPushIdentifier(String infoPushIdentifier) {
        this.infoPushIdentifier = infoPushIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
