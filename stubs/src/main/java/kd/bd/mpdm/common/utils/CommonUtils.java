// Stand-in for the kd.bd.mpdm module's comparisons of field values.
package kd.bd.mpdm.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {

    /** Both null, or equal pks. */
    public static boolean isEqualsDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(String.valueOf(a.getPkValue()), String.valueOf(b.getPkValue()));
    }

    /** Equal, null counting as "". */
    public static boolean isEqualsString(String a, String b) {
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }
}
