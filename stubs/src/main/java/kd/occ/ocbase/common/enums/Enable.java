/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.Enable (a stand-in, not the real module). Enable code: "1" enabled. */
package kd.occ.ocbase.common.enums;

public enum Enable {
    ENABLE("1");

    private final String value;

    Enable(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
