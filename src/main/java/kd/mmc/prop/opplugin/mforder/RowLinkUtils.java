/*
 * Thin static wrapper that forwards every row-link argument, unchanged and in the same order, to
 * BotpRowLinkUtils.fixRowLink, so callers in this package depend on this class instead of on that
 * helper.
 */
package kd.mmc.prop.opplugin.mforder;

import kd.bd.mpdm.common.botp.BotpRowLinkUtils;

public class RowLinkUtils {

    /**
     * 建立行源行关系
     * 
     * @param targetEntityNumber 目标实体
     * @param targetEntryKey 目标分录标识
     * @param srcEntityNumber 源单实体
     * @param srcEntryFld 源单分录行源行ID标识
     * @param srcRowSeqFld 源单分录行源单行号标识
     * @param targetBillId 目标单ID
     * @param srcBillNo 源单编号
     */
    public static void fixRowLink(String targetEntityNumber, String targetEntryKey, String srcEntityNumber,
        String srcEntryFld, String srcRowSeqFld, Object targetBillId, String srcBillNo) {
        BotpRowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcEntityNumber, srcEntryFld, srcRowSeqFld,
            targetBillId, srcBillNo);
    }
}
