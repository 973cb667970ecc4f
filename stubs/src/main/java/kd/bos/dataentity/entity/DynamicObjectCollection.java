// Stand-in for the platform (kd.bos): the entry rows of an entity row (or a list of query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType entryType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(null));
    }

    public DynamicObjectCollection(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** Appends a new empty row of the entry type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = entryType.createInstance();
        add(row);
        return row;
    }
}
