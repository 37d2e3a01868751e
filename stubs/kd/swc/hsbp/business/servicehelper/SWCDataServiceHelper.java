// Stand-in for the salary base layer's data service: one in-memory table per entity, shared by all instances.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    /**
     * Rows live only in this static map for the JVM's lifetime, whereas the platform's data
     * service reads and writes the database.
     */
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static long lastId;
    private final List<DynamicObject> rows;

    public SWCDataServiceHelper(String entityName) {
        rows = TABLES.computeIfAbsent(entityName, name -> new ArrayList<>());
    }

    public DynamicObject queryOne(QFilter[] filters) {
        List<DynamicObject> found = query(filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<DynamicObject> query(QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches &= Objects.equals(row.get(filter.getProperty()), filter.getValue());
            }
            if (matches) {
                found.add(row);
            }
        }
        return found;
    }

    public DynamicObject saveOne(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            row.set("id", ++lastId);
        } else {
            rows.removeIf(stored -> stored.getLong("id") == id);
        }
        rows.add(row);
        return row;
    }
}
