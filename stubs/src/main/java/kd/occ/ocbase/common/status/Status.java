/* Replaces the OCC base module's enum kd.occ.ocbase.common.status.Status (a stand-in, not the real module). Bill status: "A" saved, "B" submitted, "C" audited. */
package kd.occ.ocbase.common.status;

public enum Status {
    SAVED("A"), SUBMITTED("B"), AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
