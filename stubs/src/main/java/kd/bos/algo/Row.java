// Stand-in for the platform (kd.bos): one row of a DataSet, read by column name or alias (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Object v = values.get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = values.get(name);
        return v == null ? null : new Date(((Date) v).getTime());
    }
}
