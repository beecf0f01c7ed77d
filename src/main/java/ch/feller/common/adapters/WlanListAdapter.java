/*
 * Adapter that shows network names in the platform's one-line list row, each drawn in the app's
 * light font.
 */
package ch.feller.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.ArrayList;

/**
 * List of network names (SSIDs).
 */
public class WlanListAdapter extends ArrayAdapter<String> {

    public WlanListAdapter(Context context, ArrayList<String> ssids) {
        super(context, android.R.layout.simple_list_item_1, ssids);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The base class may reuse convertView, so the font is set on every call, not only for new
        // rows.
        GraphicsUtils.assignFont(view, GraphicsUtils.getLightFont(getContext()));
        return view;
    }
}
