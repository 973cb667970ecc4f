// Stand-in for the platform (kd.bos): one row of a DataSet, read by column name or alias (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.ObjectConverter;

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
        return (Long) ObjectConverter.convert(values.get(name), Long.class, true);
    }

    public Integer getInteger(String name) {
        return (Integer) ObjectConverter.convert(values.get(name), Integer.class, true);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) ObjectConverter.convert(values.get(name), BigDecimal.class, true);
    }

    public Date getDate(String name) {
        Object v = values.get(name);
        return v == null ? null : new Date(((Date) v).getTime());
    }
}
