/*
 * Holds the two identifiers of a row dictionary entry, a push identifier and an edit push
 * identifier; each stays null unless set or present in the source.
 */
package ch.feller.common.data.viewControlIdentifiers;

public class RowDictionary {
    private String pushIdentifier;
    private String editPushIdentifier;

    public String getPushIdentifier() {
        return pushIdentifier;
    }

    public void setPushIdentifier(String pushIdentifier) {
        this.pushIdentifier = pushIdentifier;
    }

    public String getEditPushIdentifier() {
        return editPushIdentifier;
    }

    public void setEditPushIdentifier(String editPushIdentifier) {
        this.editPushIdentifier = editPushIdentifier;
    }
}
