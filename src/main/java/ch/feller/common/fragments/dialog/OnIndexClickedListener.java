/*
 * Receives a dialog's reported position along with the dialog and its request code.
 */
package ch.feller.common.fragments.dialog;

import androidx.fragment.app.Fragment;

public interface OnIndexClickedListener {

    void onIndexClicked(Fragment fragment, int requestCode, int itemId);
}
