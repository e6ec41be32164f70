// Stand-in for the kd.bd.mpdm module's book dates of orders: the first release date of order rows.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderBookDateService {

    /** srcbillentryid -> the beginbookdate of that order row, for rows that have one. */
    public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> selectedRows,
        String orderEntity) {
        Set<Long> entryIds = new HashSet<>();
        for (ExtendedDataEntity xBill : selectedRows) {
            for (DynamicObject row : xBill.getDataEntity().getDynamicObjectCollection("treeentryentity")) {
                entryIds.add(row.getLong("srcbillentryid"));
            }
        }
        Map<Long, Date> bookdates = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("bookdate", orderEntity,
            "treeentryentity.id,treeentryentity.beginbookdate", new QFilter("treeentryentity.id", "in", entryIds).toArray(), null)) {
            for (Row row : dataSet) {
                if (row.getDate("treeentryentity.beginbookdate") != null) {
                    bookdates.put(row.getLong("treeentryentity.id"), row.getDate("treeentryentity.beginbookdate"));
                }
            }
        }
        return bookdates;
    }

    /** productOrgAndBookDateMap: the order's org pk -> the latest beginbookdate among those rows. */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] orders) {
        Map<Long, Date> productOrgDates = new HashMap<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                Date bookdate = row.getDate("beginbookdate");
                if (entryIds.contains(row.getLong("id")) && bookdate != null) {
                    productOrgDates.merge(order.getLong("org"), bookdate, (a, b) -> a.after(b) ? a : b);
                }
            }
        }
        Map<String, Map<Long, Date>> orgDates = new HashMap<>();
        orgDates.put("productOrgAndBookDateMap", productOrgDates);
        orgDates.put("maxInvOrgAndBookDateMap", new HashMap<>());
        return orgDates;
    }

    /** Whether the order row that the change row names has a beginbookdate. */
    public static boolean isXbillFillBeginBookDate(DynamicObject xRow, DynamicObject[] orders, String orderEntity) {
        for (DynamicObject order : orders == null ? new DynamicObject[0] : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                if (row.getLong("id") == xRow.getLong("srcbillentryid") && row.getDate("beginbookdate") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The later of the bill date and the book date of the change bill's org. */
    public static Date queryBookDateWithCompare(DynamicObject xBill, DynamicObject xRow, Map<Long, Date> orgDates,
        Map<Long, Date> invOrgDates, Date billDate, Object invOrg, boolean byInvOrg, Object stockBill,
        boolean isStock) {
        Date orgDate = orgDates.get(xBill.getLong("org"));
        if (billDate == null || orgDate != null && orgDate.after(billDate)) {
            return orgDate;
        }
        return billDate;
    }
}
