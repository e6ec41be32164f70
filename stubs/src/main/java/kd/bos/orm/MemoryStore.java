// Stand-in for the kd.bos host platform's database: one in-memory store, entity -> pk -> bill,
// handing out and keeping deep copies, with the entry-row joins that queries read.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static Map<String, Map<String, DynamicObject>> tables = new LinkedHashMap<>();

    public static Map<String, Map<String, DynamicObject>> tables() {
        return tables;
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
    }

    private static Map<String, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject bill = table(entity).get(String.valueOf(pk));
        return bill == null ? null : copy(bill);
    }

    public static void save(DynamicObject bill) {
        table(bill.getDataEntityType().getName()).put(String.valueOf(bill.getPkValue()), copy(bill));
    }

    public static boolean remove(String entity, Object pk) {
        return table(entity).remove(String.valueOf(pk)) != null;
    }

    /** The tables as they are now; stored bills are replaced, never changed, so this is enough. */
    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> snapshot = new LinkedHashMap<>();
        tables.forEach((entity, bills) -> snapshot.put(entity, new LinkedHashMap<>(bills)));
        return snapshot;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static DynamicObject copy(DynamicObject bill) {
        return (DynamicObject)OrmUtils.clone(bill, false, false);
    }

    /**
     * The rows of an entity that pass the filters: each bill joined with each row of the entry
     * collection that the fields name, or once with that entry null when it has no rows.
     */
    public static List<JoinedRow> select(String entity, Collection<String> fields, QFilter[] filters) {
        QFilter[] passing = filters == null ? new QFilter[0] : filters;
        List<String> read = new ArrayList<>(fields);
        for (QFilter filter : passing) {
            read.addAll(filter.getFields());
        }
        List<JoinedRow> rows = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            String entryKey = read.stream().map(f -> f.split("\\.")[0])
                .filter(k -> bill.getProperties().get(k) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entries = new ArrayList<>();
            if (entryKey != null) {
                entries.addAll((DynamicObjectCollection)bill.getProperties().get(entryKey));
            }
            if (entries.isEmpty()) {
                entries.add(null);
            }
            for (DynamicObject entry : entries) {
                JoinedRow row = new JoinedRow(bill, entryKey, entry);
                boolean passed = true;
                for (QFilter filter : passing) {
                    passed = passed && filter.test(row);
                }
                if (passed) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A stored bill joined with one of its entry rows. */
    public static class JoinedRow implements Function<String, Object> {

        private final DynamicObject bill;
        private final String entryKey;
        private final DynamicObject entry;

        JoinedRow(DynamicObject bill, String entryKey, DynamicObject entry) {
            this.bill = bill;
            this.entryKey = entryKey;
            this.entry = entry;
        }

        public DynamicObject getBill() {
            return bill;
        }

        @Override
        public Object apply(String field) {
            if (entryKey != null && field.startsWith(entryKey + ".")) {
                return entry == null ? null : entry.get(field.substring(entryKey.length() + 1));
            }
            return bill.get(field);
        }
    }
}
