/*
 * Saves salary release results as a scheduled task. The record id and result cache key are taken
 * from the nested message in the job parameters and passed to
 * SaveCalSalarySlipRecord.saveCalResultData. The start and end are logged with millisecond
 * timestamps.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;
import kd.swc.hscs.business.schedule.SaveCalDataAsyncTask;

/**
 * @ClassName SaveCalSalaryDataAsyncTask
 * @description 保存薪酬发放结果
 */
public class SaveCalSalaryDataAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SaveCalDataAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.info("SalarySlipReleaseSaveConsumer begin,time={}", System.currentTimeMillis());
        SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
        // SalarySlipReleaseSavePublisher nests its message under "resultCacheKey"; a value missing
        // inside it is passed on as null.
        Map<String, String> message = (Map<String, String>) params.get("resultCacheKey");
        // The two keys are "calRecordId" and "result_cache_key". Both are read as strings and
        // handed on without checks.
        String recordId = message.get("calRecordId");
        String cacheKey = message.get("result_cache_key");
        salarySlipRecord.saveCalResultData(recordId, cacheKey);
        log.info("SalarySlipReleaseSaveConsumer end,recordId={},time={}", recordId, System.currentTimeMillis());
    }
}
