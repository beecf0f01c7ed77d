/*
 * Receives a tapped pager position along with that page's item as a JSON object.
 */
package ch.feller.common.fragments.dialog;

import com.google.gson.JsonObject;

public interface OnPagerItemClickedListener {

    void onPagerItemClicked(int position, JsonObject item);
}
