// Stand-in for the platform (kd.bos): the properties of an entity type, also looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Grows while rows of the type are filled (from any thread); iteration runs over a snapshot. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final Set<String> names = new HashSet<>();

    public synchronized boolean containsKey(String name) {
        return names.contains(name);
    }

    @Override
    public synchronized boolean add(IDataEntityProperty property) {
        return names.add(property.getName()) && super.add(property);
    }

    @Override
    public synchronized Iterator<IDataEntityProperty> iterator() {
        return new ArrayList<>(this).iterator();
    }
}
