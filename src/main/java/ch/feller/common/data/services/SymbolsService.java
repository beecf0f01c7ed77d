/*
 * Loads the symbols JSON into a list of Symbols groups, each holding Symbol entries, and looks up
 * a title by symbol key or a symbol by title. Both lookups walk every group in list order and stop
 * at the first match, so loadData must have filled the list before either is used.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.symbols.Symbol;
import ch.feller.common.data.symbols.Symbols;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SymbolsService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<Symbols> symbols;

    public SymbolsService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_SYMBOLS);
        Gson gson = new GsonBuilder()
                .create();

        symbols = new ArrayList<>();
        Type listType = new TypeToken<List<Symbols>>() {
        }.getType();
        try {
            symbols = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "SymbolsService: parsing JSON caused " + e.getMessage());
        }
    }

    public ArrayList<Symbols> getSymbols() {
        return symbols;
    }

    /**
     * Returns the title of the first entry whose symbol equals the argument, or an empty string
     * when none does; the loop expression still reads the field, and the same-named loop variable
     * exists only inside the loop.
     */
    public String getSymbolTitle(String symbol) {
        for (Symbols symbols : symbols) {
            for (Symbol entry: symbols.getItems()) {
                if (entry.getSymbol().equals(symbol)) {
                    return entry.getTitle();
                }
            }
        }
        return "";
    }

    /**
     * Matches on title instead, and returns a new empty Symbol when nothing matches, so callers
     * get an object and never null.
     */
    public Symbol getSymbol(String title) {
        for (Symbols symbols : symbols) {
            for (Symbol entry: symbols.getItems()) {
                if (entry.getTitle().equals(title)) {
                    return entry;
                }
            }
        }
        return new Symbol();
    }
}
