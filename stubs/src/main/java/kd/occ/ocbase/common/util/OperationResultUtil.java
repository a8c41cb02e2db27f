/* Replaces the OCC base module's class kd.occ.ocbase.common.util.OperationResultUtil (a stand-in, not the real module). */
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {

    /** The result's error and validation messages, one a line; its failure message when it has none. */
    public static String getErrorInfoMsg(OperationResult result) {
        String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        return msg.isEmpty() ? result.getMessage() : msg;
    }
}
