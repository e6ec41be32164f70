// Stand-in for the kd.bd.mpdm module's field groups of order bills.
package kd.bd.mpdm.common.mftorder.consts;

public class ManuBillConsts {

    /** Group b: the fields a modify row writes onto its order row. */
    public static String[] getEntryFields(String entityName, String group) {
        if ("prop_xmftorder".equals(entityName) && "b".equals(group)) {
            return new String[] {"qty", "baseqty", "planbegintime", "planendtime"};
        }
        return new String[0];
    }
}
