/*
 * Holds one entry for SymbolChooserAdapter: a group title, a list of symbols shown as a grid, or a
 * single symbol shown as a row. The adapter chooses the row kind by which field is set, checking
 * the symbol list before the single symbol, and it falls back to the group title.
 */
package ch.feller.common.adapters.SymbolChooser;

import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.symbols.Symbol;

import java.util.ArrayList;

public class SymbolChooserAdapterItem extends CommonMenuItem {

    private String groupTitle;
    private String groupSymbol;
    private ArrayList<Symbol> symbols;
    private Symbol symbol;

    public String getGroupTitle() {
        return groupTitle;
    }
    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public ArrayList<Symbol> getSymbols() {
        return this.symbols;
    }
    public void setSymbols(ArrayList<Symbol> symbols) {
        this.symbols = symbols;
    }

    public String getGroupSymbol() {
        return this.groupSymbol;
    }
    public void setGroupSymbol(String groupSymbol) { this.groupSymbol = groupSymbol; }

    public Symbol getSymbolObject() {
        return this.symbol;
    }
    public void setSymbolObject(Symbol symbol) { this.symbol = symbol; }

}
