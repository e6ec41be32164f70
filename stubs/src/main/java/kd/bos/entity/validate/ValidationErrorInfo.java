// Stand-in for the kd.bos host platform's validation message.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    public ValidationErrorInfo(String errorKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
        String title, String message, ErrorLevel level) {
        // Unlike the platform class, which keeps them, this stub drops errorKey, both indexes and
        // errorCode.
        setPkValue(pkValue);
        setTitle(title);
        setMessage(message);
        setLevel(level);
    }
}
