/*
 * Stand-in for the host platform's data service: an in-memory store of records by entity key.
 * The host's part puts records in with save; the load methods read them back through QFilter.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, List<DynamicObject>> RECORDS = new ConcurrentHashMap<>();

    /** Stores each record under its type's entity key. */
    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            RECORDS.computeIfAbsent(record.getDynamicObjectType().getName(), key -> new ArrayList<>()).add(record);
        }
    }

    /** The matching records, each holding only the comma-separated fields asked for. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return find(entity, filters).map(record -> {
            DynamicObject selected = new DynamicObject(record.getDynamicObjectType());
            for (String field : fields.split("\\s*,\\s*")) {
                selected.set(field, record.get(field));
            }
            return selected;
        }).toArray(DynamicObject[]::new);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return find(entity, filters).findFirst().orElse(null);
    }

    /** The whole records of that type with these ids, in the order of the ids. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> records = RECORDS.getOrDefault(type.getName(), List.of());
        return Arrays.stream(ids).flatMap(id -> records.stream()
                .filter(record -> Objects.equals(String.valueOf(record.getPkValue()), String.valueOf(id))))
                .toArray(DynamicObject[]::new);
    }

    private static Stream<DynamicObject> find(String entity, QFilter[] filters) {
        return RECORDS.getOrDefault(entity, List.of()).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)));
    }
}
