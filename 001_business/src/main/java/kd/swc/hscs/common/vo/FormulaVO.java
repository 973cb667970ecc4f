/*
 * Serializable bean of four Strings describing a formula. All start null, and the setters do no
 * checking, so a null or empty executeCode is stored as is.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * A salary item's formula: its name, the code to execute and the calculation block it runs in.
 */
public class FormulaVO implements Serializable {

    private static final long serialVersionUID = -3692030070762553288L;

    private String executeCode;
    private String name;
    private String salaryItemUniuqeCode;
    /**
     * A free String. No allowed values are checked here.
     */
    private String calBlock;

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSalaryItemUniuqeCode() {
        return salaryItemUniuqeCode;
    }

    public void setSalaryItemUniuqeCode(String salaryItemUniuqeCode) {
        this.salaryItemUniuqeCode = salaryItemUniuqeCode;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }
}
