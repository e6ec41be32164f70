// Stand-in for the kd.bos host platform's operation event: its key and bills.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends BeforeOperationArgs {

    public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> selectedRows) {
        super(operationKey, selectedRows);
    }
}
