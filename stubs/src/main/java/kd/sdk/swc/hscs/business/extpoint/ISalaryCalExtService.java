// Stand-in for the platform SDK (kd.sdk.swc): extension point called after each saved calculation batch.
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.AfterSalaryCalEvent;

public interface ISalaryCalExtService {
    default void afterSalaryCal(AfterSalaryCalEvent event) {
    }
}
