package kd.swc.hscs.business.paydetail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.thread.CreatePayDetailThread;

/**
 * @Description 薪资发放Service
 */
public class CreatePayDetailService {
    private static final Log logger = LogFactory.getLog(CreatePayDetailService.class);
    private static final int DEFAULT_COUNT = 5000;

    /**
     * Splits the people into chunks, runs each chunk on the pay-detail pool, waits for all of them
     * and merges their results. Errors are logged, and the people of a chunk without a result
     * are counted as failed in the result object that the caller always gets.
     */
    public PayDetailResult createPayDetail(List<Long> calPersonIds, CreatePayDetailType type, Long calPayRollTaskId,
        String batchId, String entityName) {
        logger.info("create payDetail start");

        // Chunks hold at most 5000 ids, so 12,001 ids give three chunks.
        List<List<Long>> calPersonIdSplit = SWCListUtils.split(calPersonIds, DEFAULT_COUNT);
        List<Future<PayDetailResult>> futureList = new ArrayList<>(calPersonIdSplit.size());
        PayDetailResult result = PayDetailResult.getInstance();
        // Taken on the calling thread and handed to every worker.
        RequestContext context = RequestContext.get();
        try {
            CountDownLatch latch = new CountDownLatch(calPersonIdSplit.size());
            calPersonIdSplit.forEach(obj -> {
                CreatePayDetailThread createPayDetailThread =
                    new CreatePayDetailThread(context, latch, type, obj, calPayRollTaskId, batchId, entityName);
                Future<PayDetailResult> errorResult =
                    SWCThreadPoolFactory.getPaydetailCreateThreadpool().submit(createPayDetailThread);
                futureList.add(errorResult);
            });

            // The wait allows 30 seconds per chunk, so three chunks wait at most 90 seconds.
            boolean isSuccess = latch.await(30L * calPersonIdSplit.size(), TimeUnit.SECONDS);
            // The task lock for the create-pay operation is released after the wait, whether or
            // not every chunk finished.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskId),
                CalPersonOperationEnum.OP_CREATEPAY.getOperationKey());

            // On a timeout only the chunks that did finish are merged.
            futureList.forEach(e -> {
                try {
                    if (isSuccess || e.isDone()) {
                        result.addResult(e.get());
                    }
                } catch (Exception e1) {
                    logger.error("Create PayDetail Error:", e1);
                }
            });
        } catch (Exception e1) {
            logger.info("Create PayDetail Error:", e1.getMessage());
        }
        // People of a chunk that timed out, failed or was not submitted have no result, so they
        // count as failed.
        result.setFail(calPersonIds.size() - result.getSuccess());

        return result;
    }
}
