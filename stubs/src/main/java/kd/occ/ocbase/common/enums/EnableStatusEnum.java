/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.EnableStatusEnum (a stand-in, not the real module). Enable code: "1" enabled. */
package kd.occ.ocbase.common.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
