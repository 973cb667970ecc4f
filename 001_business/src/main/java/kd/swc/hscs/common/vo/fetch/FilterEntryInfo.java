/*
 * Serializable bean for one condition of a fetch filter: the field it tests by id, name and type,
 * the condition and its number, a value with its value type, a spItemDefaultValue and a
 * description. Getters and setters only; every member is a String that stays null until set, and
 * nothing here checks or converts it.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;

/**
 * One condition of a fetch filter.
 */
public class FilterEntryInfo implements Serializable {

    private static final long serialVersionUID = -2593840482869305339L;

    /**
     * Condition and conditionNumber are set independently; nothing here keeps the two in step.
     */
    private String condition;
    private String conditionNumber;
    private String fieldId;
    private String fieldType;
    private String spItemDefaultValue;
    /**
     * The value is kept as text whatever valueType says, so any parsing is left to the code that
     * reads it.
     */
    private String value;
    private String valueType;
    private String description;
    private String fieldName;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getSpItemDefaultValue() {
        return spItemDefaultValue;
    }

    public void setSpItemDefaultValue(String spItemDefaultValue) {
        this.spItemDefaultValue = spItemDefaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
