/*
 * Submits a payroll-issuing job to the serverless platform on a pool thread. run() installs the
 * captured request context, reads calRecordId and calBatchId from the job parameters and submits
 * the job with a timeout. When submission fails, it calls CalSalarySlipUtils.sendBatchCalMessage
 * with the same parameters. submit() turns any exception into a false result after logging it.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

/**
 * 工资条薪酬发放serverless扩容的线程
 *
 */
public class CalSalaryReleaseServerlessJobThreadTask implements Runnable {
    private static final Log log = LogFactory.getLog(CalSalaryReleaseServerlessJobThreadTask.class);
    private RequestContext requestContext;
    private JobRequest jobTask;

    public CalSalaryReleaseServerlessJobThreadTask(JobRequest jobTask,RequestContext requestContext) {
        this.jobTask = jobTask;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(this.requestContext);
        Map<String,Object> params= (Map<String, Object>)this.jobTask.getParam();
        String recordId=(String)params.get("calRecordId");
        String calBatchId=(String)params.get("calBatchId");
        log.info("submit serverless job begin,jobId={},calbatchId={}",this.jobTask.getJobid(),calBatchId);
        // This value is passed directly to the submitter as the job's timeout.
        int timeout=3600;
        boolean isSuccess= submit(calBatchId, recordId, timeout);
        // The fallback message is sent only when submission fails, never after a successful
        // submit.
        if(!isSuccess){
            CalSalarySlipUtils.sendBatchCalMessage(params);
        }
    }
    /**
     * submit job  并添加任务超时时间
     *
     * @param batchId 批次id
     * @param recordId 记录id
     * @param timeout 超时时间
     * @return 是否提交成功
     */
    private boolean submit(String batchId, String recordId, int timeout) {
        boolean isSucess = true;
        String msg = null;
        try {
            //设置timeout超时时间
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
            msg = ResManager.loadKDString("批次为[{0}]提交扩容成功，扩容任务id为{1}", "SalaryCalculateAsyncTask_1",
                    "swc-hscs-business", new Object[]{});
            // MessageFormat fills the batch id into {0} and the job id into {1} of the localized
            // success text.
            log.info(MessageFormat.format(msg, batchId, this.jobTask.getJobid()));
        } catch (Exception e) {
            log.error(e);
            msg = ResManager.loadKDString("批次为[{0}]提交扩容失败，扩容任务id为{1}，错误信息为：{2}", "SalaryCalculateAsyncTask_0",
                    "swc-hscs-business", new Object[]{});
            // The failure text has a third placeholder, {2}, filled with the exception's message.
            log.error(MessageFormat.format(msg, batchId, this.jobTask.getJobid(), e.getMessage()));
            isSucess = false;
        }
        return isSucess;
    }

}
