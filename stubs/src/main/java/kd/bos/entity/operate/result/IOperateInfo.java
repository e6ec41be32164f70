// Stand-in for the kd.bos host platform's operation message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getTitle();

    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
