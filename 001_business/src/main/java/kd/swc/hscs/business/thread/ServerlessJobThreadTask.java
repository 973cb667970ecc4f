/*
 * Submits a serverless scaling job for a calculation batch from a worker thread. If submission
 * fails, it sends the batch calculation message directly, using the job's own parameter map.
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
import kd.swc.hscs.business.cal.utils.CalUtils;

public class ServerlessJobThreadTask implements Runnable {
    private static final Log log = LogFactory.getLog(ServerlessJobThreadTask.class);

    private RequestContext requestContext;
    private JobRequest jobTask;

    public ServerlessJobThreadTask(JobRequest jobTask, RequestContext requestContext) {
        this.jobTask = jobTask;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        // Installs the captured context on this thread before any platform call.
        RequestContext.copyAndSet(this.requestContext);
        // The job parameters must be a map holding calRecordId and calBatchId as strings; other
        // types fail the casts with ClassCastException.
        Map<String, Object> params = (Map<String, Object>)jobTask.getParam();
        String recordId = (String)params.get("calRecordId");
        String calBatchId = (String)params.get("calBatchId");
        log.info("submit serverless job begin,jobId={},calbatchId={}", jobTask.getJobid(), calBatchId);
        int timeout = 3600;
        boolean isSuccess = submit(calBatchId, recordId, timeout);
        // Fallback: the same parameter map is passed to sendBatchCalMessage instead.
        if (!isSuccess) {
            // 算薪扩容失败后，直接发送算薪消息
            CalUtils.sendBatchCalMessage(params);
        }
    }

    /**
     * 提交扩容任务
     *
     * @param batchId
     *            批次id
     * @param recordId
     *            计算记录id
     * @param timeout
     *            超时时间
     * @return 是否提交成功
     */
    private boolean submit(String batchId, String recordId, int timeout) {
        // Success means only that submit returned without throwing; the job's own outcome is not
        // awaited here.
        boolean isSucess = true;
        String msg = null;
        try {
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
            // The localized pattern has placeholders {0} for the batch id and {1} for the job id,
            // filled by MessageFormat. The failure pattern adds {2} for the exception message.
            msg = ResManager.loadKDString("批次为[{0}]提交扩容成功，扩容任务id为{1}", "SalaryCalculateAsyncTask_1", "swc-hscs-business", new Object[0]);
            log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));
        } catch (Exception e) {
            log.error(e);
            msg = ResManager.loadKDString("批次为[{0}]提交扩容失败，扩容任务id为{1}，错误信息为：{2}", "SalaryCalculateAsyncTask_0", "swc-hscs-business", new Object[0]);
            log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage()));
            isSucess = false;
        }
        return isSucess;
    }

}
