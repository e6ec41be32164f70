// Stand-in for the kd.bos host platform's delete service, over the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the bills that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        Set<Object> pks = new LinkedHashSet<>();
        for (MemoryStore.JoinedRow row : MemoryStore.select(entityName, new ArrayList<>(), filters)) {
            pks.add(row.getBill().getPkValue());
        }
        pks.forEach(pk -> MemoryStore.remove(entityName, pk));
        return pks.size();
    }
}
