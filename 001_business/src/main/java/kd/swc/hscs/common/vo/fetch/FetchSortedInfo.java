/*
 * Serializable bean for one sort field of a fetch configuration, naming it by id and display name
 * with a sort type string; all three stay null until set and none is checked.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;

/**
 * A sort field of a fetch configuration.
 */
public class FetchSortedInfo implements Serializable {

    private static final long serialVersionUID = -4843450691681147260L;

    private String fieldId;
    private String sortType;
    private String fieldName;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
