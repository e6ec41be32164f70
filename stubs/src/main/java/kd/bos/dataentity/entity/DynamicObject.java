// Stand-in for the kd.bos host platform's DynamicObject: a bill, entry row or referenced record
// whose properties sit in a map; the pk is the property id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements IDataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getPkValue() {
        return properties.get("id");
    }

    /** A property named exactly so, else the path through referenced records. */
    public Object get(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && properties.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) properties.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    /** A value set into a property that holds text is stored as its text. */
    public void set(String name, Object value) {
        if (properties.get(name) instanceof String && value != null && !(value instanceof String)) {
            value = String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        properties.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An absent collection becomes a new empty one kept on the object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            properties.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    @Override
    public String toString() {
        return type.getName() + properties;
    }
}
