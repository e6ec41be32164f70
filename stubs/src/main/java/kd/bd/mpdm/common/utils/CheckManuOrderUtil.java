// Stand-in for the kd.bd.mpdm module's check of an order row's business status before a plan acts on it.
package kd.bd.mpdm.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CheckManuOrderUtil {

    /** One message when the order row is not in business status A (normal); else empty. */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String planBillno, String action,
        Map<String, Object> orderRow, String billLabel) {
        StringBuffer error = new StringBuffer();
        if (orderRow != null && !"A".equals(orderRow.get("treeentryentity.bizstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s工单“%2$s”第%3$s行的业务状态不为“正常”，工序计划“%4$s”不允许%5$s。",
                "CheckManuOrderUtil_0", "bd-mpdm-common", new Object[0]), billLabel, orderRow.get("billno"),
                orderRow.get("treeentryentity.seq"), planBillno, action));
        }
        return error;
    }
}
