/*
 * Serializable bean linking an insurance item id to a salary item id, plus method, withholdtype
 * and unicode strings. Both ids are primitive long, so an id that was never set reads 0 rather
 * than null, and callers cannot tell it apart from an explicit zero.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * Maps an insurance item to the salary item that receives its value.
 */
public class InsuranceItemMapping implements Serializable {

    private static final long serialVersionUID = -1566622676683807415L;

    private long insuranceItemId;
    /**
     * method and withholdtype are free Strings. Nothing here restricts their values.
     */
    private String method;
    private long salaryItemId;
    private String withholdtype;
    private String unicode;

    public long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getWithholdtype() {
        return withholdtype;
    }

    public void setWithholdtype(String withholdtype) {
        this.withholdtype = withholdtype;
    }

    public String getUnicode() {
        return unicode;
    }

    public void setUnicode(String unicode) {
        this.unicode = unicode;
    }
}
