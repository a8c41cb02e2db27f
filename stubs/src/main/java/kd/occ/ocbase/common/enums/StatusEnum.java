/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.StatusEnum (a stand-in, not the real module). Data status: "C" audited (the one callers use). */
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
