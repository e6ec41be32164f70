// Stand-in for the kd.bos host platform's operation event: its key and bills.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

    private final String operationKey;
    private final List<ExtendedDataEntity> selectedRows;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> selectedRows) {
        this.operationKey = operationKey;
        this.selectedRows = selectedRows;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return selectedRows.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
