/*
 * Runs one sub-batch of a cost-allocation task on a worker thread and adds its outcome to
 * task-wide progress held in the pcs app cache. The worker first installs the captured request
 * context, then checks a per-task termination flag in the cache. If the flag is set, it hands off
 * to the termination handler; otherwise it generates cost setups for its salary file IDs.
 * Afterwards, under a distributed lock per task, it adds its batch to the shared finished and
 * failed counts and, once the task looks complete, clears the cost-structure cache entry and
 * writes the final allocation and record status.
 */
package kd.swc.hscs.business.cost.runnable;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 执行生成成本核算任务
 *
 */
public class GenerateCostSetUpRunnable implements Runnable {
	
	private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpRunnable.class);
	
	/**
	 * 核算公共参数
	 */
	private SetUpCommonInfo setUpCommonInfo;	
	
	/**
	 * Captured from the submitting side and copied onto the worker thread in run, so the cache and
	 * service calls run under that request's context.
	 */
	private RequestContext requestContext;
	
	/**
	 * 核算子任务员工档案ID列表
	 */
	private List<Long> salaryfileIdList;

	public GenerateCostSetUpRunnable(SetUpCommonInfo setUpCommonInfo, List<Long> salaryfileIdList, RequestContext requestContext){
		this.setUpCommonInfo = setUpCommonInfo;
		this.requestContext = requestContext;
		this.salaryfileIdList = salaryfileIdList;
	}

	@Override
	public void run() {
		doGenerateCostSetUpTask();
	}

	/**
	 * 执行生成成本核算，任务已终止时做终止处理
	 */
	private void doGenerateCostSetUpTask() {
		Long calTaskId = setUpCommonInfo.getCalTaskId();
		try {
			String currentThreadName = Thread.currentThread().getName();
			LOGGER.info("doGenerateCostSetUpTask begin threadName :{}", currentThreadName);
			// This must come before the cache and service calls below so that they run under the
			// submitting request's context.
			RequestContext.copyAndSet(requestContext);
			String isTerminationKey = String.format(Locale.ROOT, "istermination_%s", calTaskId.toString());
			// The flag is stored as a string; only the exact value "true" stops generation, and a
			// missing key lets it proceed.
			String isTermination = (String) AppCache.get("pcs").get(isTerminationKey, String.class);
			int result = 0;
			if (!"true".equals(isTermination)) {
				GenerateCostSetUpService createCostSetUpService =
						new GenerateCostSetUpService(setUpCommonInfo, salaryfileIdList);
				// A result of 0 counts the batch as succeeded; any other value counts every file
				// in the batch as failed (see setProgressInfo).
				result = createCostSetUpService.generateCostSetUp(setUpCommonInfo.getGenerateStrategy());
				updateCostStatusAndProgressInfo(calTaskId, result);
			} else {
				LOGGER.info("isTermination is true.");
				GenerateCostSetUpHelper.dealTermination(calTaskId);
			}
		} catch (Exception e) {
			// On failure the termination flag for this task is cleared from the cache.
			AppCache.get("pcs").remove(String.format(Locale.ROOT, "istermination_%s", calTaskId.toString()));
			LOGGER.error("GenerateCostSetUpRunnable doGenerateCostSetUpTask execute task fail:", e);
		}
	}

	/**
	 * 更新核算进度信息
	 * @param calTaskId
	 * @param result
	 */
	public void updateCostStatusAndProgressInfo(Long calTaskId, int result) {
		int currentSalaryfileIdSize = salaryfileIdList.size();
		int salaryfileIdListSize = salaryfileIdList.size();
		Long costAllocationId = this.setUpCommonInfo.getCostAllocationId();
		Long costAllocationRecordId = this.setUpCommonInfo.getCostAllocationRecordId();

		String lockKey = "_updateCostStatusAndProgressInfo_" + calTaskId;
		// Every worker of the same task shares this lock name, so the read-modify-write of the
		// cached progress is serialised across batches; without it two batches could read the same
		// finish count and one update would be lost. The wait is capped at 5 seconds, after which
		// this batch's progress is not recorded.
		DLock lock = DLock.create(lockKey);
		try {
			if(lock.tryLock(5000L)){
				// Progress must be written before the status check, because updateCostStatus
				// rereads the cache and needs the count that includes this batch.
				setProgressInfo(calTaskId, currentSalaryfileIdSize, result);
				updateCostStatus(calTaskId, salaryfileIdListSize, costAllocationId, costAllocationRecordId);
			} else {
				LOGGER.error("GenerateCostSetUpRunnable updateCostStatusAndProgressInfo tryLock fail,calTaskId =",calTaskId);
			}
		} catch (Exception e) {
			LOGGER.error("GenerateCostSetUpRunnable updateCostStatusAndProgressInfo fail:", e.getMessage());
		} finally {
			lock.unlock();
			lock.close();
		}
	}

	/**
	 * 更新核算状态
	 * @param calTaskId
	 * @param salaryfileIdListSize
	 * @param costAllocationId
	 * @param costAllocationRecordId
	 */
	private void updateCostStatus(Long calTaskId, int salaryfileIdListSize, Long costAllocationId,
								  Long costAllocationRecordId) {
		CostAllocationProgressInfo costAllocationProgressInfo = getProgressInfoFromCache(calTaskId);
		int total = costAllocationProgressInfo.getTotal();
		int finishCache = costAllocationProgressInfo.getFinish();
		LOGGER.info(MessageFormat.format(
				"GenerateCostSetUpRunnable updateCostStatusAndProgressInfo total:{0}, finishCache:{1}, salaryfileIdListSize:{2}",
				total, finishCache,salaryfileIdListSize));
		// Completion is taken either from the cached finish count reaching the total or from one
		// batch whose size equals the total. E.g. with total 100 and finish 100 after this batch,
		// status becomes "1" with no failures, or "4" with any.
		if (total == finishCache || total == salaryfileIdListSize) {
			ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
			// Removes this cost structure's entry from the generation app cache once the task is
			// done.
			appCache.remove(this.setUpCommonInfo.getCostStruId().toString());

			int failCount = costAllocationProgressInfo.getFail();
			GenerateCostSetUpHelper.updateCostAllocationStatus(costAllocationId, failCount == 0 ? "1" : "4");
			GenerateCostSetUpHelper.updateCostAllocationRecordInfo(costAllocationRecordId, failCount == 0 ? "1" : "4", failCount);
		}
	}

	/**
	 * 设置进度信息
	 * @param calTaskId
	 * @param currentSalaryfileIdSize
	 * @param result
	 */
	private void setProgressInfo(Long calTaskId, int currentSalaryfileIdSize, int result) {
		CostAllocationProgressInfo costAllocationProgressInfo = getProgressInfoFromCache(calTaskId);
		int total = costAllocationProgressInfo.getTotal();
		int finishCache = costAllocationProgressInfo.getFinish();
		// Worked example: total 100, cached finish 60, and this batch of 20 with a non-zero result
		// and 5 prior failures give finish 80, status 1 and fail 25. A later batch that brings
		// finish to 100 sets status 2.
		int totalFinish = finishCache + currentSalaryfileIdSize;
		int failCount = costAllocationProgressInfo.getFail();
		costAllocationProgressInfo.setStatus((totalFinish == total) ? 2 : 1);
		costAllocationProgressInfo.setFinish(totalFinish);
		costAllocationProgressInfo.setFail(result == 0 ? failCount : failCount + currentSalaryfileIdSize);

		String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId);
		SWCAppCache.get("pcs").put(key, costAllocationProgressInfo);
	}

	/**
	 * 获取进度信息
	 * @param calTaskId
	 * @return
	 */
	public static CostAllocationProgressInfo getProgressInfoFromCache(Long calTaskId) {
		String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId);
		CostAllocationProgressInfo costAllocationProgressInfo =
				(CostAllocationProgressInfo) SWCAppCache.get("pcs").get(key, CostAllocationProgressInfo.class);
		if (costAllocationProgressInfo == null) {
			costAllocationProgressInfo = new CostAllocationProgressInfo();
		}
		return costAllocationProgressInfo;
	}
}
