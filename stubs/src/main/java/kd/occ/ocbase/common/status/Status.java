/* Replaces the OCC base module's enum kd.occ.ocbase.common.status.Status (a stand-in, not the real module). Bill status: "C" audited (the one callers use). */
package kd.occ.ocbase.common.status;

public enum Status {
    AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
