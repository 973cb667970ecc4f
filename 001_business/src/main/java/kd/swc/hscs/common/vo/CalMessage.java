/*
 * Serializable bean tying a message text to a calculation person id and a formula id. Both ids are
 * Long wrappers that start null, so an id that was never set reads back as null, not 0.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * A message raised by a formula while calculating one person.
 */
public class CalMessage implements Serializable {

    private static final long serialVersionUID = 3283504794315334565L;

    private Long calPersonId;
    private Long formulaId;
    private String message;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getFormulaId() {
        return formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
