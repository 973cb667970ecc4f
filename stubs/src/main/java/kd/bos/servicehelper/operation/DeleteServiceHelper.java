// Stand-in for the platform (kd.bos): deletes entity rows from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        EntityStore.delete(entityName, filters);
    }
}
