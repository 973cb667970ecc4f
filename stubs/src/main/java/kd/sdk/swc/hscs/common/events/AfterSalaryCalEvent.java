// Stand-in for the platform SDK (kd.sdk.swc): event describing a saved calculation batch.
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class AfterSalaryCalEvent {
    private final Long calTaskId;
    private final Long calRecordId;
    private final Long calBatchId;
    private final String calType;
    private final List<Long> calPersonIds;
    private final boolean finish;
    private final String traceId;

    public AfterSalaryCalEvent(Long calTaskId, Long calRecordId, Long calBatchId, String calType,
            List<Long> calPersonIds, boolean finish, String traceId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
        this.calType = calType;
        this.calPersonIds = calPersonIds;
        this.finish = finish;
        this.traceId = traceId;
    }
}
