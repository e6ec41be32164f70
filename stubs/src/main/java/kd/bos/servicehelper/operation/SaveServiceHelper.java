// Stand-in for the kd.bos host platform's save service: gives new ids, then stores in memory.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.orm.MemoryStore;

/**
 * Ids go only to bills and to their direct entry rows that lack a key; update just repeats save,
 * and saveOperate runs the "save" operation instead.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            giveId(bill);
            for (Object value : bill.getProperties().values()) {
                if (value instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection)value).forEach(SaveServiceHelper::giveId);
                }
            }
            MemoryStore.save(bill);
        }
    }

    private static void giveId(DynamicObject dataEntity) {
        if (dataEntity.getPkValue() == null) {
            dataEntity.set("id", ID.genLongId());
        }
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
