/*
 * Rolls back a calculation for a list of persons on a worker thread and counts down a shared latch
 * when finished, so the submitting code can wait for all such tasks.
 */
package kd.swc.hscs.business.thread;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;

public class CancelCalThreadTask implements Runnable{

    private static final Log LOGGER = LogFactory.getLog(CancelCalThreadTask.class);
    private DynamicObject calTask;
    private List<Long> calPersonIdList;
    private Long calRecordId;
    private RequestContext requestContext;
    private CountDownLatch countDownLatch;
    private String cancelType;
    private String stopOperateKey;
    
    public CancelCalThreadTask(DynamicObject calTask, List<Long> calPersonIdList,
        Long calRecordId, RequestContext requestContext,
        CountDownLatch countDownLatch, String cancelType, String stopOperateKey) {
        this.calTask = calTask;
        this.calPersonIdList = calPersonIdList;
        this.calRecordId = calRecordId;
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.cancelType = cancelType;
        this.stopOperateKey = stopOperateKey;
    }



    @Override
    public void run() {
        try{
            // Installed inside the try, so even a context failure still reaches the finally block.
            RequestContext.copyAndSet(requestContext);
            LOGGER.info("cancelCal begin,calRecordId = {}",this.calRecordId);
            
            RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
            rollBackCalFilterService.rollBackCal(this.calTask, this.calPersonIdList, this.calRecordId, this.cancelType, this.stopOperateKey);
            
            LOGGER.info("cancelCal end,calRecordId = {}",this.calRecordId);
        }catch(Exception e){
            LOGGER.error("cancelCal fail,calRecordId = {}",this.calRecordId);
            LOGGER.error("error msg:", e);
        }finally{
            // Counted down in finally so a waiter is released on success and failure alike;
            // skipping it would leave await blocked.
            countDownLatch.countDown();
        }
    }
    
    
    
}
