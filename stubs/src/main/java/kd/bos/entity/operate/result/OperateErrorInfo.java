/* Stand-in for the Cosmic platform class kd.bos.entity.operate.result.OperateErrorInfo (not the real platform). */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
