// Stand-in for the kd.bos host platform's StringUtils: commons-lang3's, plus the Object overload.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }
}
