/*
 * Opens the help screen as a dialog when an info icon is clicked: it builds a tag titled with the
 * help string and the push identifier given at construction, then asks the fragment helper of the
 * fragment's activity to show it.
 */
package ch.feller.common.listeners;

import android.view.View;

import ch.feller.common.R;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.ClickableItemTag;

public class InfoIconClickListener implements View.OnClickListener {
    private CommonFragment fragment;
    private String infoPushIdentifier;

    /**
     * Constructor.
     *
     * @param fragment the fragment
     */
    public InfoIconClickListener(CommonFragment fragment, String infoPushIdentifier) {
        this.fragment = fragment;
        this.infoPushIdentifier = infoPushIdentifier;
    }

    @Override
    public void onClick(View v) {
        ClickableItemTag tag = new ClickableItemTag(fragment.getString(R.string.str_help), infoPushIdentifier, false);
        tag.setShowAsDialog(true);
        fragment.getMainActivity().getFragmentHelper().showFragment(fragment, tag, true);
    }
}
