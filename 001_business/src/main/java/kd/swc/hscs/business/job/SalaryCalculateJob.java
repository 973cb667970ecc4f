/*
 * Runs one salary calculation batch as a job. execute reads the task, record, batch, calculation
 * type, check flag and person ids from the map, builds a CalService for that task, record and
 * batch, and calls cal on the person list. BatchCalConsumer reads the same keys.
 */
package kd.swc.hscs.business.job;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.Job;
import kd.swc.hscs.business.cal.service.CalService;

/**
 * 批量计算job服务
 * 
 */
public class SalaryCalculateJob implements Job {

    private static final Log log = LogFactory.getLog(SalaryCalculateJob.class);

    @Override
    public void execute(String jobId, Object arg) {
        Map<String, Object> params = (Map<String, Object>) arg;

        String calTaskId = (String) params.get("calTaskId");
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        String calType = (String) params.get("calType");
        // resultcheck is unboxed into a primitive, so the map must carry it; a missing value
        // throws NullPointerException before any calculation starts.
        boolean resultCheck = (Boolean) params.get("resultcheck");
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");

        log.info("SalaryCalculateJob start,jobId={},recordId={},calBatchId={}",
                new Object[] {jobId, recordId, calBatchId});

        CalService calService = new CalService(calTaskId, recordId, calBatchId);
        calService.cal(calPersonIdList, calType, resultCheck, true);

        log.info("SalaryCalculateJob end,jobId={},recordId={},calBatchId={}",
                new Object[] {jobId, recordId, calBatchId});

    }

}
