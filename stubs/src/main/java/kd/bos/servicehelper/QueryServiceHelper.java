// Stand-in for the kd.bos host platform's query service, over the in-memory store: a row per bill
// and entry row, with referenced records selected as their pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : select(entityName, selectFields, filters, orderBy)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : select(entityName, selectFields, filters, null)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
            row.getProperties().putAll(values);
            rows.add(row);
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.select(entityName, new ArrayList<>(), filters).isEmpty();
    }

    private static List<Map<String, Object>> select(String entityName, String selectFields, QFilter[] filters,
        String orderBy) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        // Only the first sort field and its direction count in this stub, whereas the platform's
        // orderBy can name several comma-separated fields.
        String[] order = orderBy == null || orderBy.trim().isEmpty() ? null : orderBy.trim().split("\\s+");
        if (order != null) {
            fields.add(order[0]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (MemoryStore.JoinedRow joined : MemoryStore.select(entityName, fields, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                Object value = joined.apply(field);
                values.put(field, value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
            }
            rows.add(values);
        }
        if (order != null) {
            Comparator<Map<String, Object>> byField =
                Comparator.comparing(values -> (Comparable)values.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        return rows;
    }
}
