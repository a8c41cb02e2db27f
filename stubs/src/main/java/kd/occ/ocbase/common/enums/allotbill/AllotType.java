/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.allotbill.AllotType (a stand-in, not the real module).
 * Allot type of ococic_allotbill.allottype: "A" 共享 (shared), "B" 独享 (exclusive); toString() is the code. */
package kd.occ.ocbase.common.enums.allotbill;

public enum AllotType {
    SHARED("A"), EXCLUSIVE("B");

    private final String value;

    AllotType(String value) {
        this.value = value;
    }

    /** The type of a code, null for an empty or unknown one. */
    public static AllotType parse(String value) {
        for (AllotType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
