/*
 * Reads the process-plan operation row that a report row references through oprentry and returns
 * its primary key as a Long, or as text with "" when no row is referenced.
 */
package kd.mmc.prop.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序汇报分录取工序计划的工序分录
 */
public class PropGetOpentryUtils {

    /**
     * @param sumentry 工序汇报分录
     * @return 工序分录ID，无工序时为null
     */
    public static Long getOprentryId(DynamicObject sumentry) {
        DynamicObject oprentry = sumentry.getDynamicObject("oprentry");
        // The cast assumes the referenced row's primary key is a Long.
        return oprentry == null ? null : (Long)oprentry.getPkValue();
    }

    /**
     * @param sumentry 工序汇报分录
     * @return 工序分录ID文本，无工序时为空串
     */
    public static String getOprentryIdStr(DynamicObject sumentry) {
        Long oprentryId = getOprentryId(sumentry);
        return oprentryId == null ? "" : String.valueOf(oprentryId);
    }
}
