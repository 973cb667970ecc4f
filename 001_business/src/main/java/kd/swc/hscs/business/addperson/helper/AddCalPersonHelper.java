/*
 * Helps add people to a payroll calculation task. setProgressToCache folds each finished batch
 * result into a progress record kept in the "hsas" app cache under a per-task key. addAddPerosnLog
 * reads that same record to write the operation log, so it expects setProgressToCache's record to
 * be present. assembleExistFileIdList narrows the caller's salary-file id list to files not yet on
 * the task. getOnHoldBillMap reads on-hold bill statuses per salary file.
 */
package kd.swc.hscs.business.addperson.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

/**
 * 添加计算人员辅助类
 *
 */

public class AddCalPersonHelper {

	public static final Log logger = LogFactory.getLog(AddCalPersonHelper.class);

	/**
	 * 将进度数据保存到缓存
	 */
	public static void setProgressToCache(long taskId, int total, Map<String, SWCOperationResult> resultMap) {
		// The key embeds the task id (task 1001 gives "cache_addperson_key_1001"); addAddPerosnLog
		// reads the same key.
		CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId),
				CalPersonAddProgressInfo.class);

		// With no cached record for the task, the batch result is dropped and nothing is written
		// back.
		if (progressInfo != null) {
			SWCOperationResult addedResult = resultMap.get("addperson");
			// Counters accumulate across batches: cached finish 40 of total 100 plus a batch total
			// of 20 gives finish 60 and remain 40.
			int finish = progressInfo.getFinish() + addedResult.getTotal();
			int success = progressInfo.getSuccess() + addedResult.getSuccess();
			// 添加人员失败人数=已经失败记录数 + 此次步骤新增失败记录数
			int fail = progressInfo.getFailMap().size() + addedResult.getFailMap().size();
			int remain = progressInfo.getTotal() - finish;
			progressInfo.getFailMap().putAll(addedResult.getFailMap());
			progressInfo.setFinish(finish);
			progressInfo.setSuccess(success);
			progressInfo.setFail(fail);
			progressInfo.setRemain(remain);
			// 处理中
			progressInfo.setStatus(1);
			// 完成所有任务
			if (remain == 0) {
				PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
				// 处理完成
				progressInfo.setStatus(2);
				SWCAppCache.get("hsas").remove(String.format(Locale.ROOT, "cache_addperson_count_key_%s", taskId));
			}
			// Writes the record back under the same key so later batches and the log step see the
			// new counts.
			SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId), progressInfo);
		}
	}

	/**
	 * 获取算薪任务下非暂存状态的停缓发单据，key为薪资档案id，value为单据状态
	 * @param calTaskId 算薪任务id
	 */
	public static Map<Long, String> getOnHoldBillMap(Long calTaskId) {
		SWCDataServiceHelper onholdbillHelper = new SWCDataServiceHelper("hsas_onholdbill");
		QFilter qFilter = new QFilter("caltask", "=", calTaskId)
				.and(new QFilter("status", "!=", String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())))
				.and(QFilter.isNotNull("status"));

		DynamicObjectCollection onholdBills = onholdbillHelper.queryOriginalCollection("status,salaryfile.id", qFilter.toArray());
		// If two bills share a salary file, the status met first is kept.
		return onholdBills.stream().collect(Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> (o.getString("status")), (v1, v2) -> v1));
	}

	/**
	 * 添加日志
	 * @param calTaskId 算薪任务id
	 * @param isExc 是否添加计算时算薪
	 */
	public static void addAddPerosnLog(Long calTaskId, Boolean isExc) {
		// 添加日志
		AppLogInfo log = new AppLogInfo();
		log.setBizAppID("/UHMBBGZQ65X");
		log.setBizObjID("hsas_calperson");
		if(isExc) {
			log.setOpName(CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationName());
		} else {
			log.setOpName(CalPersonOperationEnum.OP_ADDCALPERSON.getOperationName());
		}
		// 获取缓存进度数据，添加日志描述
		CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
				CalPersonAddProgressInfo.class);
		// The success and fail counts come from the cached progress record and fill placeholders
		// {0} and {1}.
		log.setOpDescription(ResManager.loadKDString("添加人员成功{0}人，失败{1}人", "AddCalPersonHelper_1",
				"swc-hscs-business", progressInfo.getSuccess(), progressInfo.getFail()));
		// 新增日志
		LogServiceHelper.addLog(log);
	}

	/**
	 * 从档案id列表中移除已存在于算薪任务的档案，并返回已存在的核算人员id
	 * @param calTaskId 算薪任务id
	 * @param fileIdList 人员档案id
	 */
	public static List<Long> assembleExistFileIdList(Long calTaskId, List<Long> fileIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		filter.and("salaryfile.id", "in", fileIdList);
		DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id", filter);
		if (!SWCListUtils.isEmpty(personObjs)) {
			List<Long> existFileIdList = personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
			// Changes the caller's list in place. The return value holds calculation-person ids,
			// not file ids. If nothing matches, the list is unchanged and an empty list is
			// returned.
			fileIdList.removeAll(existFileIdList);
			return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
		}
		return new ArrayList<>(0);
	}
}
