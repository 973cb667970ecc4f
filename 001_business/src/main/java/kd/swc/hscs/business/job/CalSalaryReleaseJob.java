/*
 * Runs one salary-slip release batch as a serverless job. execute unpacks the parameter map and
 * hands the record, batch, precision map and task relation map to
 * CalSalarySlipHSCSService.calRelease, logging before and after. SalarySlipBatchConsumer reads the
 * same keys, and SalarySlipBatchPublisher runs this job with a null jobId when publishing fails.
 */
package kd.swc.hscs.business.job;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.Job;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.salaryslip.CalSalarySlipHSCSService;

public class CalSalaryReleaseJob implements Job {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseJob.class);

    @Override
    public void execute(String jobId, Object arg) {
        // arg must be a Map, and values are cast without checks, so a key holding another type
        // throws ClassCastException.
        Map<String, Object> params = (Map<String, Object>) arg;

        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        // Boxed Boolean, so a missing calIsUseOldView stays null here instead of failing;
        // calRelease decides what null means.
        Boolean isUseOldView = (Boolean) params.get("calIsUseOldView");
        Map<Long, Integer> dataprecisionMap = (Map<Long, Integer>) params.get("data_precision");
        Map<Long, CalTaskInfo> calTaskInfoMap = (Map<Long, CalTaskInfo>) params.get("caltask_relation");

        log.info("CalSalaryReleaseJob start,jobId={},recordId={},calBatchId={}",
                new Object[] {jobId, recordId, calBatchId});

        CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
        calService.calRelease(recordId, calBatchId, dataprecisionMap, calTaskInfoMap, isUseOldView);

        log.info("CalSalaryReleaseJob end,jobId={},recordId={},calBatchId={}",
                new Object[] {jobId, recordId, calBatchId});

    }

}
