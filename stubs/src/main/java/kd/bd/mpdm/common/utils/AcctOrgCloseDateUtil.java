// Stand-in for the kd.bd.mpdm module's accounting-period lookup, read from the org's bos_org record.
package kd.bd.mpdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AcctOrgCloseDateUtil {

    public static Date getAcctOrgCloseDate(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDate("closedate");
    }

    public static String getAcctOrgName(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getString("name");
    }
}
