/*
 * Builds the rows of a symbol chooser list from SymbolChooserAdapterItem entries. Each entry
 * becomes one of three row kinds: a wrapped grid of symbol buttons, a single symbol row with a
 * tinted icon and a title, or a group header. Every symbol view, whether a grid button or a row,
 * is tagged from the fragment's current ClickableItemTag and given a BelongItemClickListener, so a
 * tap is handled by that listener rather than by this adapter. setItems must be called before the
 * list queries the adapter. Views are inflated fresh on each call, and the view passed in for
 * reuse is ignored.
 */
package ch.feller.common.adapters.SymbolChooser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.DraggableItemAdapter;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.symbols.Symbol;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.BelongItemClickListener;
import ch.feller.common.tags.BelongItemTag;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.ArrayList;

public class SymbolChooserAdapter extends DraggableItemAdapter {

    /**
     * Starts unset and is assigned only through setItems, so getCount and getView depend on that
     * call.
     */
    private ArrayList<SymbolChooserAdapterItem> items;
    private MainActivity activity;
    /**
     * In detail mode the first header gets a fixed height and separators stay visible; otherwise
     * every separator is hidden.
     */
    private boolean isDetailMode;

    public SymbolChooserAdapter(final CommonFragment fragment, boolean isDetailMode) {
        super(fragment);
        this.activity = fragment.getMainActivity();
        this.isDetailMode = isDetailMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SymbolChooserAdapterItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids follow positions and change if the list is reordered.
        return i;
    }

    @Override
    public View getView(final int index, View view, ViewGroup viewGroup) {
        ArrayList<Symbol> symbolsSet = items.get(index).getSymbols();
        Symbol symbol = items.get(index).getSymbolObject();

        if (symbolsSet != null) {
            return this.getSymbolsSet(symbolsSet);
        } else if(symbol != null) {
            return this.getSymbol(symbol);
        }
        return this.getGroup(items.get(index), index);
    }

    /**
     * The group title is treated as a string resource name and resolved through StringUtils before
     * it is shown.
     */
    private View getGroup(final SymbolChooserAdapterItem item, final int index) {
        View view = View.inflate(activity, R.layout.list_item_group, null);
        String sGroupTitle = item.getGroupTitle();

        final TextView textView = (TextView) view.findViewById(R.id.group_header_title);
        GraphicsUtils.assignFont(textView, GraphicsUtils.getRegularFont(activity));
        sGroupTitle = StringUtils.getStringResourceByName(sGroupTitle, activity);
        textView.setText(sGroupTitle);

        // Only the first row gets the fixed function_group_height, and only in detail mode.
        if(index == 0 && isDetailMode) {
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.function_group_height)));
        }

        View separator = view.findViewById(R.id.wide_separator);
        // findViewById returns null when the inflated layout has no wide_separator, so the check
        // avoids a crash in that case.
        if(separator != null && !isDetailMode) {
            separator.setVisibility(View.GONE);
        }

        return view;
    }

    private View getSymbolsSet(ArrayList<Symbol> symbolsSet) {
        View view = View.inflate(activity, R.layout.symbols_set, null);
        LinearLayout symbolsSetContainer = (LinearLayout) view.findViewById(R.id.symbols_set_container);
        this.addSymbols(symbolsSet, symbolsSetContainer);
        return view;
    }

    private View getSymbol(final Symbol symbol) {
        View view = View.inflate(activity, R.layout.list_item_menu, null);
        RelativeLayout clickableItem = (RelativeLayout) view.findViewById(R.id.sidebar_group_child);
        ImageView img = (ImageView) view.findViewById(R.id.toggle_button);

        this.setTitle(view, symbol.getTitle());
        // The icon is looked up by the symbol's name and tinted fellerBlack, regardless of
        // selection.
        img.setImageDrawable(GraphicsUtils.getTintedIcon(symbol.getSymbol(),
                ContextCompat.getColor(activity, R.color.fellerBlack), activity));
        this.setTag(clickableItem, symbol);
        this.setClickListener(clickableItem);

        return view;
    }

    private void setTag(final View clickableItem, Symbol symbol) {
        ClickableItemTag tag = this.fragment.getClickableItemTag();
        // The tag keeps the entity and item id of the fragment's ClickableItemTag, swaps in this
        // view's symbol name, and passes null as the second argument.
        clickableItem.setTag(new BelongItemTag(tag.getEntity(), null, symbol.getSymbol(), tag.getItemId()));
    }

    private void setClickListener(final View clickableItem) {
        // The listener receives the key "symbol" and the symbol from the fragment's
        // ClickableItemTag, while the symbol of this particular view travels in the view's tag set
        // just before.
        clickableItem.setOnClickListener(
                new BelongItemClickListener(
                        this.fragment,
                        "symbol",
                        this.fragment.getClickableItemTag().getSymbol()
                )
        );
    }

    private void addSymbols(ArrayList<Symbol> symbolsSet, LinearLayout symbolsSetContainer) {
        // The container is cleared first so that building the grid again does not append a second
        // copy of the buttons.
        symbolsSetContainer.removeAllViews();
        View[] listViews = new View[symbolsSet.size()];
        int symbolCount = 0;
        for (Symbol symbol : symbolsSet) {
            listViews[symbolCount] = this.getSymbolView(symbol);
            symbolCount++;
        }
        this.populateLinearLayout(symbolsSetContainer, listViews);
    }

    /**
     * Splits the buttons into horizontal rows that are stacked in the container. Each button takes
     * its dimension plus 10 px of margin on both sides. For example, with a fragment width of 600
     * px and a button dimension of 100 px, the row holds 600 / 120 = 5 buttons, so 12 symbols give
     * rows of 5, 5 and 2. Nothing is added when the adapter has no fragment.
     */
    private void populateLinearLayout(LinearLayout layout, View[] listViews) {
        CommonFragment fragment = this.getFragment();
        if(fragment != null) {
            int symbolsPerRow = fragment.getView().getWidth() / (this.getToggleButtonDimen() + 2 * 10);
            int symbolsInRow = 0;
            LinearLayout layoutHor = null;
            for(int i = 0; i < listViews.length; i++) {
                symbolsInRow++;

                // A new row layout is created on the first button of each row.
                if(symbolsInRow == 1) {
                    layoutHor = new LinearLayout(activity);
                }

                layoutHor.addView(listViews[i]);

                // A row is attached either when it is full or at the last button, so a partly
                // filled final row is kept.
                if(symbolsInRow == symbolsPerRow || i == listViews.length - 1) {
                    layout.addView(layoutHor);
                    symbolsInRow = 0;
                }
            }
        }
    }

    private View getSymbolView(Symbol symbol) {
        ToggleFunctionButton button = (ToggleFunctionButton) View.inflate(activity, R.layout.toggle_function_button, null);

        button.setIcon(symbol.getSymbol(), 0.0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.getToggleButtonDimen(), this.getToggleButtonDimen());
        // These 10 px margins match the 2 * 10 in the row width calculation, so changing one
        // requires changing the other.
        layoutParams.setMargins(10, 10, 10, 10);
        button.setLayoutParams(layoutParams);
        this.setTag(button, symbol);
        this.setClickListener(button);

        return button;
    }

    private int getToggleButtonDimen() {
        // getDimension returns pixels as a float, and the cast truncates it.
        return (int) activity.getResources().getDimension(R.dimen.toggle_function_button_dimen);
    }

    private void setTitle(View view, String sTitle) {
        TextView tTitle = (TextView) view.findViewById(R.id.child_title);
        tTitle.setTypeface(GraphicsUtils.getLightFont(this.activity));
        // As with group titles, the symbol title is a resource name that is resolved before
        // display.
        sTitle = StringUtils.getStringResourceByName(sTitle, this.activity);
        tTitle.setText(sTitle);
    }

    public ArrayList<SymbolChooserAdapterItem> getItems() {
        return this.items;
    }
    public void setItems(ArrayList<SymbolChooserAdapterItem> items) { this.items = items; }
}
