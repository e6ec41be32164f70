// Stand-in for the kd.bd.mpdm module's plan-row status rules: scrap before a row and completion of a report.
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManuftechStatusChangeUtils {

    /** Per operation row id, the scrap of the earlier (lower seq) operation rows of its plan. */
    public static Map<Long, BigDecimal> getJunkQtyBeforeEntry(Set<Long> oprEntryIds, String entityName) {
        Object[] planIds = QueryServiceHelper.query(entityName, "id", new QFilter("oprentryentity.id", "in", oprEntryIds).toArray())
            .stream().map(row -> row.get("id")).distinct().toArray();
        List<Row> rows = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("junkqty", entityName,
            "id,oprentryentity.id,oprentryentity.seq,oprentryentity.oprtotalscrapqty", new QFilter("id", "in", planIds).toArray(), null)) {
            dataSet.forEach(rows::add);
        }
        Map<Long, BigDecimal> junkQty = new HashMap<>();
        for (Row row : rows) {
            if (!oprEntryIds.contains(row.getLong("oprentryentity.id"))) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (Row earlier : rows) {
                if (earlier.getLong("id").equals(row.getLong("id"))
                    && earlier.getLong("oprentryentity.seq") < row.getLong("oprentryentity.seq")
                    && earlier.getBigDecimal("oprentryentity.oprtotalscrapqty") != null) {
                    sum = sum.add(earlier.getBigDecimal("oprentryentity.oprtotalscrapqty"));
                }
            }
            junkQty.put(row.getLong("oprentryentity.id"), sum);
        }
        return junkQty;
    }

    /** Whether reported + this report's completqty + the scrap before reach the row's oprqty. */
    public static boolean checkCompleteReportVal(Map<String, Object> planRow, DynamicObject sumentry,
        BigDecimal junkQtyBefore) {
        BigDecimal done = zeroIfNull(planRow.get("oprentryentity.oprtotalreportqty")).add(sumentry.getBigDecimal("completqty"))
            .add(zeroIfNull(junkQtyBefore));
        return done.compareTo(zeroIfNull(planRow.get("oprentryentity.oprqty"))) >= 0;
    }

    private static BigDecimal zeroIfNull(Object qty) {
        return qty == null ? BigDecimal.ZERO : (BigDecimal)qty;
    }
}
