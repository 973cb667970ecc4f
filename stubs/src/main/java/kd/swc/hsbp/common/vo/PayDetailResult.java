// Stand-in for the sister module (kd.swc.hsbp): outcome of creating pay details: counts and error messages.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class PayDetailResult {
    private int success;
    private int fail;
    private List<String> errorMsgList;

    public PayDetailResult() {
    }

    public PayDetailResult(int success, int fail, List<String> errorMsgList) {
        this.success = success;
        this.fail = fail;
        this.errorMsgList = errorMsgList;
    }

    // An empty result to add batch results to.
    public static PayDetailResult getInstance() {
        return new PayDetailResult(0, 0, new ArrayList<>());
    }

    public void addResult(PayDetailResult other) {
        success += other.success;
        fail += other.fail;
        if (other.errorMsgList != null) {
            errorMsgList.addAll(other.errorMsgList);
        }
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }
}
