/*
 * Stand-in for the host platform's query filter, evaluated by the in-memory store. It knows "="
 * and "not in"; the property may be "YEAR(field)"; a reference compares by its id and a flag as
 * "1" or "0". An empty value never matches.
 */
package kd.bos.orm.query;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object actual;
        if (property.toUpperCase().startsWith("YEAR(")) {
            Date date = record.getDate(property.substring(5, property.length() - 1));
            actual = date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).getYear();
        } else {
            actual = record.get(property);
        }
        String text = text(actual);
        if (text == null) {
            return false;
        }
        if ("=".equals(cp)) {
            return text.equals(text(value));
        }
        if ("not in".equalsIgnoreCase(cp)) {
            return Arrays.stream((Object[]) value).map(QFilter::text).noneMatch(text::equals);
        }
        throw new UnsupportedOperationException("QFilter: " + cp);
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }
}
