/*
 * Collects Symbol entries under a title and symbol of their own; getItems returns the held list
 * itself, not a copy.
 */
package ch.feller.common.data.symbols;

import java.util.ArrayList;

/**
 * A group of symbols in Symbols.json.
 */
public class Symbols {

    private String title;
    private String symbol;
    private ArrayList<Symbol> items;

    public String getTitle() {
        return title;
    }

    public String getSymbol() {
        return symbol;
    }

    public ArrayList<Symbol> getItems() {
        return items;
    }
}
