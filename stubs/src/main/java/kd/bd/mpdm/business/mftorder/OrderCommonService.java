// Stand-in for the kd.bd.mpdm module's order lookups.
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderCommonService {

    /** The bills holding any of those entry ids. */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String entityName) {
        return QueryServiceHelper.query(entityName, "id", new QFilter("treeentryentity.id", "in", entryIds).toArray())
            .stream().map(row -> row.get("id")).distinct()
            .map(id -> BusinessDataServiceHelper.loadSingle(id, entityName)).toArray(DynamicObject[]::new);
    }

    /** For a non-main row with a parent, the parent row; else the row itself. */
    public static DynamicObject matchEntryInfo(DynamicObject xRow, DynamicObjectCollection rows) {
        if (!"C".equals(xRow.getString("producttype")) && xRow.getLong("pid") > 0) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == xRow.getLong("pid")) {
                    return row;
                }
            }
        }
        return xRow;
    }
}
