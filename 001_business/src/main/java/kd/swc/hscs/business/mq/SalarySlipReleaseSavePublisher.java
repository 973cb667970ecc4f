/*
 * Sends a salary slip release result map to its save queue. If creating the publisher or
 * publishing throws, the map is wrapped and dispatched as a realtime scheduled job that runs
 * SaveCalSalaryDataAsyncTask under the current user and language. The publisher is closed in both
 * cases.
 */
package kd.swc.hscs.business.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

/**
 * 功能描述： 核算薪资单发放保存数据mq异步保存发布者
 */
public class SalarySlipReleaseSavePublisher {
	
	private static final Log log = LogFactory.getLog(SalarySlipReleaseSavePublisher.class);

	public static void publishSaveReleaseResultMsg(Map<String, String> mqMap) {
		log.info("publishSaveCalResultMsg start");
		MessagePublisher publisher = null;
		try {
			publisher = CalSalarySlipUtils.createAndGetPublisher("swc", "hscs_savesalaryslipdata_queue");
			publisher.publish(mqMap);
		} catch (Exception e) {
			log.error("send mq error",e);
			//发送消息队列失败，启用异步保存计算结果；
			calDataAsyncSave(mqMap);
		} finally {
			if (publisher != null) {
				publisher.close();
			}
		}
		log.info("publishSaveCalResultMsg end");
	}
	
	/**
	 * Unlike DataSavePublisher, the string map is not passed as the job parameters itself. It is
	 * nested under resultCacheKey in a new map, so the task must unwrap it from that key.
	 */
	private static void calDataAsyncSave(Map<String, String> mqMap) {
		log.info("calSalarySlipDataAsyncSave begin");
		Map<String, Object> param = new HashMap<>(16);
		param.put("resultCacheKey", mqMap);
		JobInfo job = new JobInfo();
		job.setJobType(JobType.REALTIME);
		job.setName("SaveCalDataAsyncTask");
		job.setAppId("0B1N=ELCC71V");
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		job.setRunByLang(Lang.get());
		job.setTaskClassname("kd.swc.hscs.business.schedule.salaryslip.SaveCalSalaryDataAsyncTask");
		job.setParams(param);
		// The returned task id is used only for logging.
		String taskId = JobClient.dispatch(job);
		log.info("calSalarySlipAsyncSave end,taskid={}",taskId);
	}

}
