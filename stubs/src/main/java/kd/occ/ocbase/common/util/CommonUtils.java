/* Replaces the OCC base module's class kd.occ.ocbase.common.util.CommonUtils (a stand-in, not the real module). */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class CommonUtils {

    public static boolean isNull(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNull(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** Option of an operation run from code: warnings answered yes. */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", "true");
        return option;
    }
}
