/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.ControlType (a stand-in, not the real module).
 * Codes: "0" no control, "1" strong control, "2" warning. */
package kd.occ.ocbase.common.enums;

public enum ControlType {
    NO_CONTROL("0"), STRONG_CONTROL("1"), WARNNING("2");

    private final String value;

    ControlType(String value) {
        this.value = value;
    }

    /** The type of a code; NO_CONTROL for an empty or unknown code. */
    public static ControlType parse(String value) {
        for (ControlType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return NO_CONTROL;
    }
}
