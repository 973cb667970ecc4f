// Stand-in for the platform (kd.bos): the type of a DynamicObject (an entity or entry name and the properties seen).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Every property set on an object of this type so far. */
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
