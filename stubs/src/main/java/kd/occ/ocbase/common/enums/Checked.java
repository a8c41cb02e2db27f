/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.Checked (a stand-in, not the real module). Check-box code: "1" yes. */
package kd.occ.ocbase.common.enums;

public enum Checked {
    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
