// Stand-in for the kd.bd.mpdm module's change configuration: the entry fields a change carries.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ChangeConfigUtils {

    public static Set<String> getAllEntryFields(String entityName, String entryKey) {
        if (("prop_xmftorder".equals(entityName) || "prop_mftorder".equals(entityName))
            && "treeentryentity".equals(entryKey)) {
            return new LinkedHashSet<>(Arrays.asList("material", "producttype", "unit", "baseunit", "qty", "baseqty",
                "bomid", "processroute", "manuversion", "producedept", "qualityorg", "planbegintime", "planendtime"));
        }
        return new LinkedHashSet<>();
    }
}
