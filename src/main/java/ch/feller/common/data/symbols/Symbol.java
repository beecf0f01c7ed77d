/*
 * Pairs a display title with its symbol string; both can only be read through getters.
 */
package ch.feller.common.data.symbols;

/**
 * One symbol of Symbols.json.
 */
public class Symbol {

    private String title;
    private String symbol;

    public String getTitle() {
        return title;
    }

    public String getSymbol() {
        return symbol;
    }
}
