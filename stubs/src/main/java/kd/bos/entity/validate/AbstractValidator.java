// Stand-in for the kd.bos host platform's validator base: the bills, key and option of the
// operation, and its messages put into the operation's result.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private OperationResult result;

    public void init(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option, OperationResult result) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
        this.result = result;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        result.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
            getClass().getSimpleName(), getClass().getSimpleName(), message, level));
    }
}
