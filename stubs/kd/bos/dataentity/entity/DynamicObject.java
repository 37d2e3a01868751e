// Stand-in for the platform's DynamicObject: one row of a named entity, its properties in a map.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object get(String property) {
        return values.get(property);
    }

    public long getLong(String property) {
        Object value = values.get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String property) {
        return (String) values.get(property);
    }

    /**
     * The type here gives only the entity name; the platform's entity type also describes its
     * properties.
     */
    public DataEntityType getDataEntityType() {
        return () -> entityName;
    }

    public interface DataEntityType {
        String getName();
    }
}
