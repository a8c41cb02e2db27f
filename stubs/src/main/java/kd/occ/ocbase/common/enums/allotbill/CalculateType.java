/* Replaces the OCC base module's enum kd.occ.ocbase.common.enums.allotbill.CalculateType (a stand-in, not the real
 * module). Calculate type of the allot bill: "A" 按比例 (by percent), "B" 按数量 (by quantity); toString() is the code. */
package kd.occ.ocbase.common.enums.allotbill;

public enum CalculateType {
    BY_PERCENT("A"), BY_QTY("B");

    private final String value;

    CalculateType(String value) {
        this.value = value;
    }

    /** The type of a code, null for an empty or unknown one. */
    public static CalculateType parse(String value) {
        for (CalculateType t : values()) {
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
