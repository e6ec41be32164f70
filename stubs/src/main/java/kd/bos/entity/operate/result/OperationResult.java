// Stand-in for the kd.bos host platform's operation result: its messages and success.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private final List<IOperateInfo> infos = new ArrayList<>();
    private boolean success = true;

    public boolean isSuccess() {
        return success && infos.stream().noneMatch(info -> info.getLevel() == ErrorLevel.Error);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    /** Errors and warnings. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
