// Stand-in for the platform (kd.bos): converts a value to another simple type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.EntityStore;

public class ObjectConverter {
    // nullable: a null value stays null; otherwise it becomes the type's zero value (0, "", false).
    public static Object convert(Object value, Class<?> type, boolean nullable) {
        if (value == null) {
            return nullable ? null : convert(defaultValue(type), type, true);
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == Long.class || type == long.class) {
            return EntityStore.toDecimal(value).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return EntityStore.toDecimal(value).intValue();
        }
        if (type == BigDecimal.class) {
            return EntityStore.toDecimal(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return EntityStore.toBoolean(value);
        }
        if (type == Date.class) {
            return EntityStore.toDate(value);
        }
        if (type == String.class) {
            return value.toString();
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object defaultValue(Class<?> type) {
        if (type == String.class) {
            return "";
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.FALSE;
        }
        return type == Date.class ? null : 0;
    }
}
