// Stand-in for the sister module (kd.swc.hsbp): outcome of one add-person step: total, successes and failures by id.
package kd.swc.hsbp.common.vo;

import java.util.HashMap;
import java.util.Map;

public class SWCOperationResult {
    private int total;
    private int success;
    private Map<Long, String> failMap;

    public SWCOperationResult() {
    }

    // A null failure map (nothing failed) is kept as an empty map; callers read its size.
    public SWCOperationResult(int total, int success, Map<Long, String> failMap) {
        this.total = total;
        this.success = success;
        this.failMap = failMap == null ? new HashMap<>() : failMap;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }
}
