// Stand-in for the kd.bd.mpdm module's row links: ties each target row to the source row of its seq.
package kd.bd.mpdm.common.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BotpRowLinkUtils {

    /** Each target row's link rows become one {sbillid, sid} for the source row whose seq it names. */
    public static void fixRowLink(String targetEntityNumber, String targetEntryKey, String srcEntityNumber,
        String srcEntryKey, String srcRowSeqFld, Object targetBillId, String srcBillNo) {
        DynamicObject target = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntityNumber);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(srcEntityNumber, "id",
            new QFilter("billno", "=", srcBillNo).toArray());
        for (DynamicObject row : target.getDynamicObjectCollection(targetEntryKey)) {
            DynamicObjectCollection links = row.getDynamicObjectCollection(targetEntryKey + "_lk");
            links.clear();
            for (DynamicObject srcRow : source.getDynamicObjectCollection(srcEntryKey)) {
                if (srcRow.getString("seq").equals(row.getString(srcRowSeqFld))) {
                    DynamicObject link = BusinessDataServiceHelper.newDynamicObject(targetEntryKey + "_lk");
                    link.set("sbillid", source.getPkValue());
                    link.set("sid", srcRow.getPkValue());
                    links.add(link);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {target});
    }
}
