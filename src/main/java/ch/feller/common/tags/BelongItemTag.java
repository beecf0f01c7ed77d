package ch.feller.common.tags;

/**
 * Tag of a chosen item: entity and id of the object it belongs to, and the chosen symbol.
 */
public class BelongItemTag {
    private String entity;
    private String symbolValue;
    private long itemId;

    public BelongItemTag(String anEntity, String aTitle, String aSymbolValue, long anItemId) {
        entity = anEntity;
        symbolValue = aSymbolValue;
        itemId = anItemId;
    }

    public String getEntity() {
        return entity;
    }

    public String getSymbolValue() {
        return symbolValue;
    }

    public long getItemId() {
        return itemId;
    }
}
