/*
 * Returns every calculation batch of one salary release record to its pre-release state. The
 * record id from the job parameters selects the app cache entry "SWC_CAL_SALARY_<recordId>", and
 * the batch id list stored there is walked in order. Each batch goes to
 * CalSalarySlipHSCSService.calRecover together with the record id. It reads the same cache key
 * format that CalSalaryReleaseAsyncTask uses.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.salaryslip.CalSalarySlipHSCSService;

/**
 * @ClassName CalSalaryRecoverAsyncTask
 * @description 薪酬发放退回
 */
public class CalSalaryRecoverAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CalSalaryRecoverAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // String.valueOf turns a missing "recordId" into the text "null", which then becomes part
        // of the cache key.
        String recordId = String.valueOf(params.get("recordId"));
        log.info("CalSalaryReleaseAsyncTask  start, recordId = {}", recordId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        List<String> calBatchIdList = (List<String>)appCache.get("calBatchIdList", List.class);
        CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
        for (String batchId : calBatchIdList){
            calService.calRecover(recordId, batchId);
        }
    }

}
