/* Stand-in for the Cosmic platform class kd.bos.entity.validate.ValidationErrorInfo (not the real platform). */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    public ValidationErrorInfo(String billPkId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        setMessage(message);
    }
}
