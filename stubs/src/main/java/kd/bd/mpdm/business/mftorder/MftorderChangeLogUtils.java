// Stand-in for the kd.bd.mpdm module's change-log service of orders: next row seq and audited logs.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MftorderChangeLogUtils {

    /** The highest seq + 1, 1 for no rows. */
    public static int getOrderSeq(DynamicObjectCollection rows) {
        return rows.stream().mapToInt(row -> row.getInt("seq")).max().orElse(0) + 1;
    }

    /** The change bill's logs become changestatus B, with the source row and book date of their change row. */
    public static void updateChangeLog(DynamicObject xBill, Map<Long, Date> bookdates, String logEntity,
        String orderEntity) {
        DynamicObjectCollection logIds =
            QueryServiceHelper.query(logEntity, "id", new QFilter("xbillid", "=", xBill.getPkValue()).toArray());
        for (DynamicObject logId : logIds) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId.get("id"), logEntity);
            log.set("changestatus", "B");
            for (DynamicObject row : xBill.getDynamicObjectCollection("treeentryentity")) {
                if (String.valueOf(row.getPkValue()).equals(log.getString("xentryid"))) {
                    String srcbillentryid = row.getString("srcbillentryid");
                    log.set("srcbillentryid", srcbillentryid);
                    log.set("srcbillentryseq", row.get("srcbillentryseq"));
                    if (StringUtils.isNotBlank(srcbillentryid) && bookdates.containsKey(Long.valueOf(srcbillentryid))) {
                        log.set("bookdate", bookdates.get(Long.valueOf(srcbillentryid)));
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }
}
