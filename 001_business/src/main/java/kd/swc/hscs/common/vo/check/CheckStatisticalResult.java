package kd.swc.hscs.common.vo.check;

import java.util.List;

/**
 * The check results of one statistics entry of a check scheme.
 */
public class CheckStatisticalResult {

    private List<BasicCheckResult> basicCheckResults;

    public List<BasicCheckResult> getBasicCheckResults() {
        return basicCheckResults;
    }

    public void setBasicCheckResults(List<BasicCheckResult> basicCheckResults) {
        this.basicCheckResults = basicCheckResults;
    }
}
