/* Stand-in for the Cosmic platform class kd.bos.entity.validate.ValidationErrorInfo (not the real platform). */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String errorCode;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String billPkId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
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
