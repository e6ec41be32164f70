/*
 * Loads the fields of process plans or orders, keyed by the id of one of their rows. Both public
 * methods pass an entity, a comma-separated field list and the row id field to queryByEntryId.
 * That method runs one query filtered on those ids and turns each result row into a map from field
 * name to value.
 */
package kd.mmc.prop.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按分录ID查询流程工序计划、流程生产工单
 */
public class QueryOrderUtil {

    /**
     * The same text serves as the query's select list and, split on commas, as the keys of each
     * result map, so every name has to be readable by Row.get exactly as written here.
     */
    private static final String MANFTECH_FIELDS = "billno,billstatus,mftentryseq,oprentryentity.id,oprentryentity.oprno,"
        + "oprentryentity.oprinvalid,oprentryentity.actualstarttime,oprentryentity.oprtotalreworkqty,"
        + "oprentryentity.pushreworkreportqty,oprentryentity.oprqty,oprentryentity.oprtotalreportqty";

    /**
     * It includes treeentryentity.id because queryByEntryId reads each row's key from that field.
     */
    private static final String ORDER_FIELDS = "billno,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus";

    /**
     * @param oprEntryIds 工序计划的工序分录ID
     * @return 工序分录ID -> 工序计划及其工序分录的字段
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        return queryByEntryId("prop_manftech", MANFTECH_FIELDS, "oprentryentity.id", oprEntryIds);
    }

    /**
     * @param orderEntryIds 流程生产工单分录ID
     * @return 工单分录ID -> 工单及其分录的字段
     */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> orderEntryIds) {
        return queryByEntryId("prop_mftorder", ORDER_FIELDS, "treeentryentity.id", orderEntryIds);
    }

    /**
     * entryIdField has to appear in fields, since the key of each map is read from the same query
     * row.
     */
    private static Map<Long, Map<String, Object>> queryByEntryId(String entityName, String fields, String entryIdField,
        Set<Long> entryIds) {
        Map<Long, Map<String, Object>> rowsByEntryId = new HashMap<>(16);
        QFilter filter = new QFilter(entryIdField, "in", entryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(QueryOrderUtil.class.getName(), entityName, fields,
            filter.toArray(), null)) {
            for (Row row : dataSet) {
                Map<String, Object> values = new HashMap<>(16);
                for (String field : fields.split(",")) {
                    values.put(field, row.get(field));
                }
                // The map holds one entry per row id; if the query returns a row id more than
                // once, the later row replaces the earlier one.
                rowsByEntryId.put(row.getLong(entryIdField), values);
            }
        }
        return rowsByEntryId;
    }
}
