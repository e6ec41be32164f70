// Stand-in for the kd.bos host platform's operation event: its key and bills.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class EndOperationTransactionArgs extends BeforeOperationArgs {

    public EndOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> selectedRows) {
        super(operationKey, selectedRows);
    }
}
