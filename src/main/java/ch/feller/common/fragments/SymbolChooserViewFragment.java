/*
 * Loads the symbol categories from the symbols service and flattens them into a list of
 * alternating group headers and symbol rows. That list is handed to a `SymbolChooserAdapter`,
 * which is attached to the pull-to-refresh view. Loading happens only while a main activity is
 * present.
 */
package ch.feller.common.fragments;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.adapters.SymbolChooser.SymbolChooserAdapter;
import ch.feller.common.adapters.SymbolChooser.SymbolChooserAdapterItem;
import ch.feller.common.data.symbols.Symbols;

import java.util.ArrayList;

public class SymbolChooserViewFragment extends CommonFragment {

    /**
     * Source categories; each one yields two entries in `listPlainItems`.
     */
    private ArrayList<Symbols> symbols;
    private SymbolChooserAdapter adapter;
    private ArrayList<SymbolChooserAdapterItem> listPlainItems;

    /**
     * Passed to the adapter when it is built and never set to true here.
     */
    private boolean isDetailMode = false;

    @Override
    public void initListItems() {
        // Without an attached main activity nothing is loaded and no adapter is set.
        if (getMainActivity() != null) {
            symbols = ApplicationDataService.getInstance().getSymbolsService().getSymbols();
            setListItems();
            setAdapter();
        }
    }

    /**
     * For n categories the list holds 2n items, with each header followed directly by the row
     * holding that category's symbols.
     */
    private void setListItems() {
        listPlainItems = new ArrayList<>();

        // each category adds a group header followed by an item holding its symbols
        for (Symbols category : symbols) {
            SymbolChooserAdapterItem groupItem = new SymbolChooserAdapterItem();
            groupItem.setGroupTitle(category.getTitle());
            groupItem.setLayoutId(R.layout.list_item_group);
            groupItem.setGroupSymbol(category.getSymbol());
            listPlainItems.add(groupItem);
            SymbolChooserAdapterItem childItem = new SymbolChooserAdapterItem();
            childItem.setSymbols(category.getItems());
            listPlainItems.add(childItem);
        }

    }


    /**
     * A new adapter is built on each call with the current `listPlainItems`, so `setListItems`
     * must run first.
     */
    private void setAdapter() {
        adapter = new SymbolChooserAdapter(this, isDetailMode);
        adapter.setItems(listPlainItems);
        try {
            // The adapter is attached only if the pull-to-refresh view exists.
            if (getPullToRefresh() != null) {
                getPullToRefresh().setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

}
