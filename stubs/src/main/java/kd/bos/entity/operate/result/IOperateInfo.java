/* Stand-in for the Cosmic platform interface kd.bos.entity.operate.result.IOperateInfo (not the real platform). */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();
}
