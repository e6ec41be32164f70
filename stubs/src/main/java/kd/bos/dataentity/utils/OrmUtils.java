// Stand-in for the kd.bos host platform's OrmUtils: deep copies of data entities.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {

    /** A deep copy; with clearPk the copy and its rows lose their ids. */
    public static IDataEntityBase clone(IDataEntityBase entity, boolean onlyDbProperty, boolean clearPk) {
        // The onlyDbProperty flag is ignored here, so every property is copied; the platform's
        // clone limits the copy to database-backed properties when the flag is true.
        return copy((DynamicObject) entity, clearPk);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> property : source.getProperties().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, clearPk));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, false);
            } else if (value instanceof java.util.Date) {
                value = ((java.util.Date) value).clone();
            }
            copy.getProperties().put(property.getKey(), value);
        }
        if (clearPk) {
            copy.getProperties().remove("id");
        }
        return copy;
    }
}
