/*
 * Finds downstream bills with a single query on the target entity, selecting id and mftentryseq
 * for every target bill whose mftentryseq is one of the given source row ids. The matches are
 * grouped into a map from each source row id to the ids of the target bills that point at it.
 */
package kd.mmc.prop.common.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 下游单据追踪
 */
public class BotpTrackerHelper {

    /**
     * 按源单分录ID追踪下游单据：目标单据的mftentryseq指向源单分录
     *
     * @param srcEntityNumber 源单实体
     * @param srcEntryKey 源单分录标识
     * @param targetEntityNumber 目标实体
     * @param entryIds 源单分录ID
     * @return 源单分录ID -> 目标单据ID
     */
    public static Map<Object, Set<Object>> trackDown(String srcEntityNumber, String srcEntryKey,
        String targetEntityNumber, Long[] entryIds) {
        Map<Object, Set<Object>> entryIdTargetBillIds = new HashMap<>(16);
        QFilter filter = new QFilter("mftentryseq", "in", entryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(BotpTrackerHelper.class.getName(), targetEntityNumber,
            "id,mftentryseq", filter.toArray(), null)) {
            for (Row row : dataSet) {
                // One source row can be referenced by several target bills, so each key holds a
                // set, and a repeated target id is stored only once.
                entryIdTargetBillIds.computeIfAbsent(row.getLong("mftentryseq"), k -> new HashSet<>()).add(row.getLong("id"));
            }
        }
        return entryIdTargetBillIds;
    }
}
