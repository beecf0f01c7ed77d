/*
 * Plain mutable holder with no checks: both fields stay null until the setters run, and any string
 * is accepted, the empty one included.
 */
package ch.feller.common.data.editNameAndFunction;

/**
 * One choice of a row: the shown title and the stored value.
 */
public class Choice {

    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
