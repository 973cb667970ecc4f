// Stand-in for the sister module (kd.swc.hsbp): the entity-bound data helper over the in-memory entity store.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.EntityStore;
import kd.bos.host.RowList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

/**
 * query/queryOne/loadDynamicObjectArray give whole row copies (the selected fields are all there);
 * queryOriginal* give flat rows keyed by the selected field strings, one per matching entry row when a field or
 * filter goes through an entry.
 */
public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryName).createInstance();
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(Object[] pks) {
        return query("", byIds(pks));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null, 0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, 0);
    }

    /**
     * The fields string goes unused here, so every row comes back whole, unlike the platform
     * helper, which loads only the selected properties.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Long pk) {
        return queryOne("", pk);
    }

    public DynamicObject queryOne(String fields, Long pk) {
        return queryOne(fields, byIds(new Object[] {pk}));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters, null);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(fields, filters, orderBy, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter filter) {
        return queryOriginalCollection(fields, new QFilter[] {filter});
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(EntityStore.queryFlat(entityName, fields, filters, orderBy, 0, false));
        return rows;
    }

    public DynamicObject queryOriginalOne(String fields, Long pk) {
        return queryOriginalOne(fields, byIds(new Object[] {pk}));
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOriginalOne(fields, filters, null);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = EntityStore.queryFlat(entityName, fields, filters, orderBy, 1, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Distinct flat rows as a DataSet whose Row reads the selected field strings. */
    public DataSet queryDataSet(String fields, QFilter[] filters, String orderBy, WithDistinctable distinct) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : EntityStore.queryFlat(entityName, fields, filters, orderBy, 0, distinct != null)) {
            Map<String, Object> values = new HashMap<>();
            for (String field : fields.split(",")) {
                values.put(field.trim(), flat.get(field.trim()));
            }
            rows.add(new Row(values));
        }
        return new RowList(rows);
    }

    /** Saves the rows; null slots (an array sized larger than its filled part) are skipped. */
    public void save(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            if (row != null) {
                EntityStore.save(entityName, row);
            }
        }
    }

    public void save(DynamicObject[] rows) {
        save(toCollection(rows));
    }

    public void saveOne(DynamicObject row) {
        EntityStore.save(entityName, row);
    }

    /** Writes the rows over the stored rows with the same id. */
    public void update(DynamicObject[] rows) {
        save(toCollection(rows));
    }

    public void updateOne(DynamicObject row) {
        EntityStore.save(entityName, row);
    }

    public void delete(Object[] pks) {
        EntityStore.delete(entityName, byIds(pks));
    }

    public int deleteByFilter(QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    private static QFilter[] byIds(Object[] pks) {
        return new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))};
    }

    private static DynamicObjectCollection toCollection(DynamicObject[] rows) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(Arrays.asList(rows));
        return coll;
    }
}
