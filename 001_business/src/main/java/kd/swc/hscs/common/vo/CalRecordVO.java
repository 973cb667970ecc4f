/*
 * Serializable bean of five String fields describing one person's outcome. Every field starts
 * null, and the setters store values without checks. Because ids and status are Strings, any
 * conversion to numbers happens outside this class.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * The calculation outcome of one person (ids are kept as strings); failType and errorElement say
 * why it failed.
 */
public class CalRecordVO implements Serializable {

    private static final long serialVersionUID = 1876632572181650306L;

    private String calPersonId;
    /**
     * A free String. No set of allowed status values is enforced here.
     */
    private String calStatus;
    private String errorElement;
    /**
     * failMsg, failType and errorElement are independent fields. Setting one does not clear or
     * fill the others.
     */
    private String failMsg;
    private String failType;

    public String getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(String calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getCalStatus() {
        return calStatus;
    }

    public void setCalStatus(String calStatus) {
        this.calStatus = calStatus;
    }

    public String getErrorElement() {
        return errorElement;
    }

    public void setErrorElement(String errorElement) {
        this.errorElement = errorElement;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getFailType() {
        return failType;
    }

    public void setFailType(String failType) {
        this.failType = failType;
    }
}
