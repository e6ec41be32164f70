// Stand-in for the kd.bd.mpdm module's stock change configuration: the stock entry fields a change carries.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class StockChangeUtils {

    public static Set<String> getAllStockEentryFields(String entityName) {
        if ("prop_xmftstock".equals(entityName)) {
            return new LinkedHashSet<>(Arrays.asList("material", "unit", "qty", "baseqty"));
        }
        return new LinkedHashSet<>();
    }
}
