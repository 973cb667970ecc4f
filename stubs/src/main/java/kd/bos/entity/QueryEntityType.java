// Stand-in for the platform (kd.bos): a query entity over an underlying entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
