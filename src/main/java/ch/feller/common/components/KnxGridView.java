/*
 * Plain GridView subclass for one view pager page, with only the constructor used when inflating
 * layouts.
 */
package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of one view pager page.
 */
public class KnxGridView extends GridView {

    public KnxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
