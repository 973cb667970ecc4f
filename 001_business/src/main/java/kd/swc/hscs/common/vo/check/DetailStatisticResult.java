/*
 * Holder of three independent lists of rows, each row a map from string key to value. The class
 * neither fills nor checks them, so any list may be null or empty.
 */
package kd.swc.hscs.common.vo.check;

import java.util.List;
import java.util.Map;

/**
 * Statistic rows of a check item for the current period, the previous period and the year.
 */
public class DetailStatisticResult {

    private List<Map<String, Object>> chainResult;
    private List<Map<String, Object>> currentResult;
    private List<Map<String, Object>> yearResult;

    /**
     * Getters return the stored lists themselves, so a caller's edits to a returned list show up
     * in this object.
     */
    public List<Map<String, Object>> getChainResult() {
        return chainResult;
    }

    public void setChainResult(List<Map<String, Object>> chainResult) {
        this.chainResult = chainResult;
    }

    public List<Map<String, Object>> getCurrentResult() {
        return currentResult;
    }

    public void setCurrentResult(List<Map<String, Object>> currentResult) {
        this.currentResult = currentResult;
    }

    public List<Map<String, Object>> getYearResult() {
        return yearResult;
    }

    public void setYearResult(List<Map<String, Object>> yearResult) {
        this.yearResult = yearResult;
    }
}
