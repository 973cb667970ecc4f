// Stand-in for the platform (kd.bos): a schemaless entity row whose dotted property paths resolve through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.EntityStore;

/**
 * Values by property name. A reference property holds a DynamicObject or just the id; "a.b" reads b of the object
 * that a refers to (an id is looked up in the entity store), "a.id" of an id is the id itself.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false) // its metadata refers back to itself
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void set(String property, Object value) {
        values.put(property, value);
        DataEntityPropertyCollection props = type.getProperties();
        if (!props.containsKey(property)) {
            props.add(() -> property);
        }
    }

    public Object get(String property) {
        if (values.containsKey(property)) {
            return values.get(property);
        }
        int dot = property.indexOf('.');
        if (dot < 0) {
            // "x_id" reads the id of reference x
            if (property.endsWith("_id") && values.containsKey(property.substring(0, property.length() - 3))) {
                Object ref = values.get(property.substring(0, property.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            // property names are case-insensitive ("ENDDATE" reads enddate)
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(property)) {
                    return e.getValue();
                }
            }
            return null;
        }
        String head = property.substring(0, dot);
        String rest = property.substring(dot + 1);
        Object v = values.get(head);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) v;
            return coll.isEmpty() ? null : coll.get(0).get(rest);
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if ("id".equals(rest)) {
            return v;
        }
        DynamicObject ref = EntityStore.reference(head, v);
        return ref == null ? null : ref.get(rest);
    }

    public String getString(String property) {
        Object v = get(property);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            // a text field whose "yyyy-MM-dd[ HH:mm:ss]" value the data file loader read as a date
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String property) {
        Object v = get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        BigDecimal d = EntityStore.toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        return EntityStore.toBoolean(get(property));
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        return v == null || "".equals(v) ? null : EntityStore.toDecimal(v);
    }

    public Date getDate(String property) {
        return EntityStore.toDate(get(property));
    }

    /** The referenced object; an id is resolved through the entity store (an object holding only the id if absent). */
    public DynamicObject getDynamicObject(String property) {
        Object v = get(property);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (EntityStore.toDecimal(v) != null && EntityStore.toDecimal(v).signum() == 0) {
            return null;
        }
        return EntityStore.refObject(property.substring(property.lastIndexOf('.') + 1), v);
    }

    /** The entry rows of the property; a missing collection is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object v = get(property);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType entryType = type instanceof MainEntityType
                ? ((MainEntityType) type).getAllEntities().get(property) : new EntityType(property);
        DynamicObjectCollection coll = new DynamicObjectCollection(entryType);
        set(property, coll);
        return coll;
    }
}
