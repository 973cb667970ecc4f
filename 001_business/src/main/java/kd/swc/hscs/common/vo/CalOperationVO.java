/*
 * Serializable bean with two int counters plus calType and traceId strings. The counters default
 * to 0 and the strings to null. Setters overwrite the stored value rather than add to it. Nothing
 * here checks that a count is non-negative or derives one count from the other, so callers must
 * set both.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * Counts of one calculation operation, saved as JSON in the operation record's description.
 */
public class CalOperationVO implements Serializable {

    private static final long serialVersionUID = 1739443552384596695L;

    private String calType;
    private int failCount;
    private int successCount;
    private String traceId;

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
