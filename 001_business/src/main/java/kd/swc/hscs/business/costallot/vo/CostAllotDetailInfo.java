package kd.swc.hscs.business.costallot.vo;

import java.util.HashSet;
import java.util.List;

/**
 * The outcome of one cost allotment batch: counts, the calculation persons that succeeded or
 * failed, and the distinct feedback texts.
 */
public class CostAllotDetailInfo {

    private int successCount;
    private int failedCount;
    private List<String> successList;
    private List<String> failList;
    private HashSet<String> feedBackDetailSet;

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public void setSuccessList(List<String> successList) {
        this.successList = successList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    public void setFeedBackDetailSet(HashSet<String> feedBackDetailSet) {
        this.feedBackDetailSet = feedBackDetailSet;
    }
}
