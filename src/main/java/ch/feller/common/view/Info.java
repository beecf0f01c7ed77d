/*
 * Creates the info icon view for a fragment by inflating the info icon layout without a parent and
 * wiring its icon to an InfoIconClickListener that gets the fragment and the push identifier.
 */
package ch.feller.common.view;

import android.view.LayoutInflater;
import android.view.View;

import ch.feller.common.R;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.InfoIconClickListener;

public class Info {

    public static View getInfoView(CommonFragment commonFragment, String infoPushIdentifier) {
        LayoutInflater vi = LayoutInflater.from(commonFragment.getMainActivity());
        View v = vi.inflate(R.layout.info_icon_layout, null);
        // If inflation yields null, null is returned and no listener is attached.
        if (v != null) {
            v.findViewById(R.id.info_icon).setOnClickListener(new InfoIconClickListener(commonFragment, infoPushIdentifier));
        }
        return v;
    }

}
