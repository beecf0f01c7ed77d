/*
 * A ListView subclass for lists of draggable items. The three constructors pass their arguments
 * straight to ListView, matching the forms Android uses to create a view from code or to inflate
 * it from layout XML, and add no behaviour of their own.
 */
package ch.feller.common.components.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import ch.feller.common.adapters.DraggableItemAdapter;

/**
 * List of draggable items.
 */
public class DraggableItemsContainer extends ListView {

    private DraggableItemAdapter adapter;

    public DraggableItemsContainer(Context context) {
        super(context);
    }

    public DraggableItemsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableItemsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
