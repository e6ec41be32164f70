// Stand-in for the kd.bd.mpdm module's builder of a change bill row's change log.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Date;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class XMftOrderChangeLogUtils {

    /**
     * A new, unsaved prop_xmftorderlog of the row. An added row (changetype A) gets the next seq of
     * its order, counted on in addSeqMap across the batch.
     */
    public static DynamicObject makeUpXMftorderChangeLog(String status, DynamicObject xBill, DynamicObject xRow,
        Map<String, Integer> addSeqMap, Date bookDate) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("prop_xmftorderlog");
        log.set("xbillid", xBill.getPkValue());
        log.set("xbillno", xBill.getString("billno"));
        log.set("xentryid", xRow.getPkValue());
        log.set("changetype", xRow.getString("changetype"));
        log.set("changestatus", status);
        String srcbillid = xRow.getString("srcbillid");
        log.set("srcbillid", srcbillid);
        log.set("srcbillno", xRow.getString("srcbillno"));
        log.set("srcbillentryid", xRow.getString("srcbillentryid"));
        log.set("srcbillentryseq", xRow.getString("srcbillentryseq"));
        if ("A".equals(xRow.getString("changetype"))) {
            Integer seq = addSeqMap.get(srcbillid);
            if (seq == null) {
                DynamicObject order = BusinessDataServiceHelper.loadSingle(srcbillid, "prop_mftorder");
                seq = order == null ? 1 : MftorderChangeLogUtils.getOrderSeq(order.getDynamicObjectCollection("treeentryentity"));
            }
            addSeqMap.put(srcbillid, seq + 1);
            log.set("srcbillentryseq", String.valueOf(seq));
        }
        log.set("qty", xRow.getBigDecimal("qty"));
        log.set("baseqty", xRow.getBigDecimal("baseqty"));
        log.set("bookdate", bookDate);
        return log;
    }
}
