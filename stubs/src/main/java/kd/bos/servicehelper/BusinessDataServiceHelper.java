// Stand-in for the kd.bos host platform's data loader, over the in-memory store.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /** The whole bill, or null when the store holds none with that pk. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.load(entityName, pk);
    }

    /** The first bill that passes the filters, whole; the field list is not needed here. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<MemoryStore.JoinedRow> rows = MemoryStore.select(entityName, Collections.emptyList(), filters);
        return rows.isEmpty() ? null : MemoryStore.load(entityName, rows.get(0).getBill().getPkValue());
    }
}
