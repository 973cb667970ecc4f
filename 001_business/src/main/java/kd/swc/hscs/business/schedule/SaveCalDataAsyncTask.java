/*
 * Scheduled task that saves one calculated batch. It parses the record, batch and task ids from
 * strings in the job parameters and passes them, with the result cache key, calc type, check flag
 * and person ids, to FormulaCalRecord.saveCalResultData.
 */
package kd.swc.hscs.business.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

/**
 * 计算结果保存
 */
public class SaveCalDataAsyncTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(SaveCalDataAsyncTask.class);

    @Override
    public void execute(RequestContext arg0, Map<String, Object> params) throws KDException {
        // The ids arrive as strings, the way getCalParamsMap puts them; a missing or non-numeric
        // value throws NumberFormatException.
        Long recordId = Long.parseLong((String)params.get("calRecordId"));
        Long calBatchId = Long.parseLong((String)params.get("calBatchId"));
        Long calTaskId = Long.parseLong((String)params.get("calTaskId"));
        String calType = (String)params.get("calType");
        String cacheKey = (String)params.get("result_cache_key");
        // Unboxing throws if resultcheck is absent.
        boolean resultCheck = (boolean)params.get("resultcheck");
        List<Long> calPersonIdList = (List<Long>)params.get("calPersonIdList");

        log.info("SaveCalDataAsyncTask begin,calTaskId={},recordId={},calBatchId={}", calTaskId, recordId, calBatchId);
        String traceId = RequestContext.get().getTraceId();
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId,recordId,calBatchId,new Date(),traceId);
        formulaCalRecord.saveCalResultData(cacheKey,calType,resultCheck,calPersonIdList);
        log.info("SaveCalDataAsyncTask end,calTaskId={},recordId={},calBatchId={}", calTaskId, recordId, calBatchId);
    }

}
