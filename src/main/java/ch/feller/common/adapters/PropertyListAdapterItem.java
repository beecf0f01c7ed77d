/*
 * Plain value holder for one list row: texts, symbol, unit, layout ids, symbol colour, enabled
 * flag and the row's JsonObject. Setters store values unchecked, so null texts and 0 ids pass
 * through to whoever renders the row.
 */
package ch.feller.common.adapters;

import com.google.gson.JsonObject;

/**
 * Model of a list row. Layout ids of 0 mean the default layout, a symbol colour of 0 the default colour.
 */
public class PropertyListAdapterItem {

    /**
     * title, value and symbol are protected so subclasses can fill them directly; subtitle and
     * symbolTitle are package-private for other classes in this package.
     */
    protected String title;
    protected String value;
    protected String symbol;
    String subtitle;
    String symbolTitle;
    private String groupTitle;
    private String unit;
    private int layoutId;
    /**
     * The layout used while editing is kept apart from the normal layout, each with its own 0
     * default.
     */
    private int editLayoutId;
    private int symbolColor;
    /**
     * Rows start enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    /**
     * Held by reference: getRowObject returns the very object passed to setRowObject, so edits
     * through either are shared.
     */
    private JsonObject rowObject;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSymbolTitle() {
        return symbolTitle;
    }

    public void setSymbolTitle(String symbolTitle) {
        this.symbolTitle = symbolTitle;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getEditLayoutId() {
        return editLayoutId;
    }

    public void setEditLayoutId(int editLayoutId) {
        this.editLayoutId = editLayoutId;
    }

    public int getSymbolColor() {
        return symbolColor;
    }

    public void setSymbolColor(int symbolColor) {
        this.symbolColor = symbolColor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public JsonObject getRowObject() {
        return rowObject;
    }

    public void setRowObject(JsonObject rowObject) {
        this.rowObject = rowObject;
    }
}
