/* Stand-in for the Cosmic platform class kd.bos.entity.operate.result.OperationResult (not the real platform):
 * the bills an operation finished and the errors and warnings it met. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private final List<IOperateInfo> infos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        infos.add(errorInfo);
    }

    public void addInfo(IOperateInfo info) {
        infos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** No error, no unanswered warning and no failure message. */
    public boolean isSuccess() {
        return message == null && infos.stream().noneMatch(i -> i.getLevel() != ErrorLevel.Info);
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success " : "failed ") + successPkIds + (message == null ? "" : " " + message) + " " + infos;
    }
}
