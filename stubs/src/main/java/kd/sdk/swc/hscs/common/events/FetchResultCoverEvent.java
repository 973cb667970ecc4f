// Stand-in for the platform SDK (kd.sdk.swc): event carrying the fetched item results that a plug-in may cover.
package kd.sdk.swc.hscs.common.events;

import java.util.List;
import java.util.Map;

public class FetchResultCoverEvent {
    private final long calTaskId;
    private final List<Long> calPersonIds;
    private final List<Long> salaryItemIds;
    private final Map<Long, Map<String, Object>> itemResultMap;
    private final Map<Long, Map<String, Map<String, Object>>> itemSectionResultMap;

    public FetchResultCoverEvent(long calTaskId, List<Long> calPersonIds, List<Long> salaryItemIds,
            Map<Long, Map<String, Object>> itemResultMap, Map<Long, Map<String, Map<String, Object>>> itemSectionResultMap) {
        this.calTaskId = calTaskId;
        this.calPersonIds = calPersonIds;
        this.salaryItemIds = salaryItemIds;
        this.itemResultMap = itemResultMap;
        this.itemSectionResultMap = itemSectionResultMap;
    }
}
