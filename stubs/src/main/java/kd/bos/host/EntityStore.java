// Stand-in for the platform (kd.bos): the one in-memory entity store behind the ORM helpers.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Entity name -> rows (by id, in insertion order). Data file sections: "entities": {entity: [row, ...]} where a nested
 * object is a reference, an array of objects an entry collection and an array of ids a multi-select reference;
 * "references": {property: entity} (which entity an id in that property points to); "queryEntities": {query: entity}.
 */
public final class EntityStore {

    private static final long FIRST_ID = 100000000L;
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, String> REFERENCES = new HashMap<>();
    private static final Map<String, String> QUERY_ENTITIES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    private EntityStore() {
    }

    public static synchronized void clear() {
        ENTITIES.clear();
        REFERENCES.clear();
        QUERY_ENTITIES.clear();
        IDS.set(FIRST_ID);
    }

    public static synchronized void loadJson(JSONObject dataFile) {
        JSONObject refs = dataFile.getJSONObject("references");
        if (refs != null) {
            for (String key : refs.keySet()) {
                REFERENCES.put(key, refs.getString(key));
            }
        }
        JSONObject queries = dataFile.getJSONObject("queryEntities");
        if (queries != null) {
            for (String key : queries.keySet()) {
                QUERY_ENTITIES.put(key, queries.getString(key));
            }
        }
        JSONObject entities = dataFile.getJSONObject("entities");
        if (entities == null) {
            return;
        }
        for (String entity : entities.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object json : entities.getJSONArray(entity)) {
                DynamicObject row = fromJson(type.createInstance(), (JSONObject) json);
                long id = row.getLong("id");
                if (id >= IDS.get()) {
                    IDS.set(id + 1);
                }
                save(entity, row);
            }
        }
    }

    // fills the given row from the JSON object and returns it
    private static DynamicObject fromJson(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String prop = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                // a reference: just its id when "references" names its entity and nothing else is given
                JSONObject ref = (JSONObject) v;
                String target = REFERENCES.get(prop);
                v = target != null && ref.size() == 1 && ref.containsKey("id") ? number(ref.get("id"))
                        : fromJson(refType(prop).createInstance(), ref);
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection coll = row.getDynamicObjectCollection(prop);
                for (Object item : (JSONArray) v) {
                    if (item instanceof JSONObject) {
                        fromJson(coll.addNew(), (JSONObject) item);
                    } else {
                        // an array of ids is a multi-select reference: rows holding fbasedataid
                        DynamicObject ref = coll.addNew();
                        ref.set("fbasedataid", refObject(prop, number(item)));
                        ref.set("fbasedataid_id", number(item));
                    }
                }
                continue;
            } else {
                v = number(v);
            }
            row.set(prop, v);
        }
        return row;
    }

    // whole numbers as Long; "yyyy-MM-dd[ HH:mm:ss]" strings as Date, as a date field holds them
    private static Object number(Object v) {
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return toDate(v);
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    // the type of the entity that "references" names for the property (a nameless type when none)
    private static DynamicObjectType refType(String property) {
        String target = REFERENCES.get(property);
        return target == null ? new DynamicObjectType(null) : EntityMetadataCache.getDataEntityType(target);
    }

    /**
     * The object an id in the given property points to: a copy of the stored row of the entity that "references"
     * names, or (row not there) an object of that type holding just the id.
     */
    public static synchronized DynamicObject refObject(String property, Object id) {
        DynamicObject stored = reference(property, id);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject ref = refType(property).createInstance();
        ref.set("id", id);
        return ref;
    }

    /** The live stored row that an id in the given property points to, or null. */
    public static synchronized DynamicObject reference(String property, Object id) {
        String target = REFERENCES.get(property);
        return target == null ? null : get(target, id);
    }

    public static synchronized DynamicObject save(String entity, DynamicObject row) {
        assignIds(row);
        ENTITIES.computeIfAbsent(entityOf(entity), k -> new LinkedHashMap<>()).put(key(row.getPkValue()), copy(row));
        return row;
    }

    // gives the row and its entry rows an id (and entry rows a seq) where missing
    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", nextId());
        }
        for (String prop : props(row)) {
            Object v = row.get(prop);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (entry.get("seq") == null) {
                        entry.set("seq", seq);
                    }
                    seq++;
                    assignIds(entry);
                }
            }
        }
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> rows = ENTITIES.get(entityOf(entity));
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Object, DynamicObject> rows = ENTITIES.get(entityOf(entity));
        return rows == null || id == null ? null : rows.get(key(id));
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObject last = null;
        for (Hit hit : select(entity, filters, null, orderBy)) {
            if (hit.row != last) {
                result.add(copy(hit.row));
                last = hit.row;
            }
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /**
     * Flat rows keyed by the selected field strings, one per combination of the entry rows that the fields, filters
     * and order name (a left join); references read as their id. Distinct drops repeated rows.
     */
    public static synchronized List<DynamicObject> queryFlat(String entity, String fields, QFilter[] filters,
            String orderBy, int top, boolean distinct) {
        List<String> names = new ArrayList<>();
        for (String f : fields == null ? new String[0] : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                names.add(f.trim());
            }
        }
        DynamicObjectType type = new DynamicObjectType(null);
        List<DynamicObject> result = new ArrayList<>();
        Set<List<Object>> seen = new java.util.HashSet<>();
        for (Hit hit : select(entity, filters, names, orderBy)) {
            DynamicObject flat = new DynamicObject(type);
            List<Object> values = new ArrayList<>();
            for (String name : names) {
                Object v = hit.value(name);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                flat.set(name, v);
                values.add(v);
            }
            if (distinct && !seen.add(values)) {
                continue;
            }
            result.add(flat);
            if (top > 0 && result.size() >= top) {
                break;
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = ENTITIES.get(entityOf(entity));
        if (rows == null) {
            return 0;
        }
        Set<DynamicObject> gone = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Hit hit : select(entity, filters, null, null)) {
            gone.add(hit.row);
        }
        rows.values().removeIf(gone::contains);
        return gone.size();
    }

    public static long nextId() {
        return IDS.getAndIncrement();
    }

    public static long[] nextIds(int count) {
        long first = IDS.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    public static synchronized Set<String> entityNames() {
        return new LinkedHashSet<>(ENTITIES.keySet());
    }

    public static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (String prop : props(row)) {
            Object v = row.get(prop);
            if (v == null) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                JSONArray arr = new JSONArray();
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    arr.add(toJson(entry));
                }
                v = arr;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.get("id") != null ? ref.get("id") : toJson(ref);
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            json.put(prop, v);
        }
        return json;
    }

    public static synchronized String entityOf(String name) {
        String entity = QUERY_ENTITIES.get(name);
        return entity == null ? name : entity;
    }

    /** A detached deep copy: entry collections and reference objects are copied too. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        for (String prop : props(row)) {
            Object v = row.get(prop);
            if (v == null) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = copy.getDynamicObjectCollection(prop);
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    coll.add(copy(entry));
                }
                continue;
            }
            copy.set(prop, v instanceof DynamicObject ? copy((DynamicObject) v) : v);
        }
        return copy;
    }

    // the property names of the row's type (every property set on a row of that type)
    private static List<String> props(DynamicObject row) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    // ---- matching and ordering

    /** One matching row with the entry rows bound for this combination (null for an empty collection). */
    private static final class Hit {
        final DynamicObject row;
        final Map<String, DynamicObject> entries;

        Hit(DynamicObject row, Map<String, DynamicObject> entries) {
            this.row = row;
            this.entries = entries;
        }

        Object value(String path) {
            int dot = path.indexOf('.');
            if (dot > 0 && entries.containsKey(path.substring(0, dot))) {
                DynamicObject entry = entries.get(path.substring(0, dot));
                return entry == null ? null : entry.get(path.substring(dot + 1));
            }
            return row.get(path);
        }
    }

    private static List<Hit> select(String entity, QFilter[] filters, List<String> fields, String orderBy) {
        List<QFilter> active = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    active.add(f);
                    f.test(p -> {
                        paths.add(p);
                        return null;
                    });
                }
            }
        }
        if (fields != null) {
            paths.addAll(fields);
        }
        List<String[]> order = parseOrder(orderBy);
        for (String[] o : order) {
            paths.add(o[0]);
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            Set<String> entryProps = new TreeSet<>();
            for (String p : paths) {
                int dot = p.indexOf('.');
                if (dot > 0 && row.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entryProps.add(p.substring(0, dot));
                }
            }
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String prop : entryProps) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                DynamicObjectCollection coll = (DynamicObjectCollection) row.get(prop);
                for (Map<String, DynamicObject> c : combos) {
                    for (DynamicObject entry : coll.isEmpty() ? Collections.<DynamicObject>singletonList(null) : coll) {
                        Map<String, DynamicObject> m = new HashMap<>(c);
                        m.put(prop, entry);
                        next.add(m);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> c : combos) {
                Hit hit = new Hit(row, c);
                boolean ok = true;
                for (QFilter f : active) {
                    ok = ok && f.test(hit::value);
                }
                if (ok) {
                    hits.add(hit);
                    if (fields == null) {
                        break;
                    }
                }
            }
        }
        if (!order.isEmpty()) {
            hits.sort(comparator(order));
        }
        return hits;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy == null) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                order.add(new String[] {words[0], desc ? "desc" : "asc"});
            }
        }
        return order;
    }

    private static Comparator<Hit> comparator(List<String[]> order) {
        return (a, b) -> {
            for (String[] o : order) {
                Object va = a.value(o[0]);
                Object vb = b.value(o[0]);
                int c;
                if (va == null || vb == null) {
                    c = va == null ? (vb == null ? 0 : -1) : 1;
                } else {
                    Integer r = compareValues(va, vb);
                    c = r == null ? String.valueOf(va).compareTo(String.valueOf(vb)) : r;
                }
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    // ---- value conversions shared by DynamicObject and QFilter

    private static Object key(Object id) {
        Object v = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) v).trim());
        }
        return v;
    }

    /**
     * Compares two stored or filter values: booleans as booleans ("1"/"true"), dates by time (strings are parsed),
     * numbers by value (numeric strings too), else as text; a reference compares by its id. A null counts as false,
     * 0 or "" against a boolean, number or text. Returns null when the two cannot be compared (e.g. no date).
     */
    public static Integer compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? null : Integer.valueOf(da.compareTo(db));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = a == null ? BigDecimal.ZERO : toDecimal(a);
            BigDecimal nb = b == null ? BigDecimal.ZERO : toDecimal(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return (a == null ? "" : a.toString()).compareTo(b == null ? "" : b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Character ? v.toString() : v;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** A number or numeric string as BigDecimal; null when it is not numeric. */
    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Dates, epoch millis and "yyyy-MM-dd[ HH:mm:ss]" strings as Date; null otherwise. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            if (s.length() >= pattern.replace("'", "").length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return s.matches("\\d{9,}") ? new Date(Long.parseLong(s)) : null;
    }
}
