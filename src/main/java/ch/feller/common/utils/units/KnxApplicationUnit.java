/*
 * Enum of display unit suffixes; getUnit returns the suffix, or an empty string when none is set.
 */
package ch.feller.common.utils.units;

public enum KnxApplicationUnit {

    PERCENT("%"),
    CELSIUS("\u00b0C")

    ;


    private String unit;

    KnxApplicationUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return this.unit == null ? "" : this.unit;
    }

}
