/*
 * Sends a finished calculation batch's result map to the save queue. If creating the publisher or
 * publishing throws, the same map is dispatched as a realtime scheduled job that runs
 * SaveCalDataAsyncTask under the current user and language, so that task saves the results
 * instead. The publisher is closed in either case.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 将Mq中存储的结果写入数据库-消息队列方案
 */
public class DataSavePublisher {
	
	private static final Log log = LogFactory.getLog(DataSavePublisher.class);

	public static void publishSaveCalResultMsg(Map<String, Object> param) {
		log.info("publishSaveCalResultMsg start");
		MessagePublisher publisher = null;
		try {
			publisher = CalUtils.createAndGetPublisher("swc", "hscs_savecaldata_queue");
			publisher.publish(param);
		} catch (Exception e) {
			log.error("send mq error",e);
			//发送消息队列失败，启用异步保存计算结果；
			calDataAsyncSave(param);
		} finally {
			if (publisher != null) {
				publisher.close();
			}
		}
		log.info("publishSaveCalResultMsg end");
	}
	
	/**
	 * Builds a realtime JobInfo for the hscs app that runs the task class with the original map as
	 * its parameters. JobClient.dispatch returns the scheduled task id, which is only logged.
	 */
	private static void calDataAsyncSave(Map<String, Object> param) {
		log.info("calDataAsyncSave begin");
		JobInfo job = new JobInfo();
		job.setJobType(JobType.REALTIME);
		job.setName("SaveCalDataAsyncTask");
		job.setAppId("hscs");
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		job.setRunByLang(Lang.get());
		// The task class is named by a string, so renaming that class breaks dispatch with no
		// compile error.
		job.setTaskClassname("kd.swc.hscs.business.schedule.SaveCalDataAsyncTask");
		job.setParams(param);
		String taskId = JobClient.dispatch(job);
		log.info("calDataAsyncSave end,taskid={}",taskId);
	}
	
}
