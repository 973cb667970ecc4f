/*
 * Serializable bean describing one field of a fetch configuration: the source field and its
 * display name, the fetch item code it fills, a data type and a sum type held as plain strings, a
 * rounding mode with a precision, and a flag marking a filter field. It only stores values through
 * getters and setters and checks none of them.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;
import java.math.RoundingMode;

/**
 * A field read by a fetch configuration and the fetch item it fills.
 */
public class FetchFieldInfo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable while the class keeps a
     * compatible shape.
     */
    private static final long serialVersionUID = 774678826663027296L;

    private RoundingMode dataRound;
    private String dataType;
    private String fetchItemCode;
    private String field;
    /**
     * Primitive int, so an unset precision reads as 0 and cannot be told apart from an explicit
     * zero.
     */
    private int precision;
    private String sumType;
    private String fieldName;
    private boolean filterField;

    public RoundingMode getDataRound() {
        return dataRound;
    }

    public void setDataRound(RoundingMode dataRound) {
        this.dataRound = dataRound;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFetchItemCode() {
        return fetchItemCode;
    }

    public void setFetchItemCode(String fetchItemCode) {
        this.fetchItemCode = fetchItemCode;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isFilterField() {
        return filterField;
    }

    public void setFilterField(boolean filterField) {
        this.filterField = filterField;
    }
}
