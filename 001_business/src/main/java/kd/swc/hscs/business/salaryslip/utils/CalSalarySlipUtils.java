/*
 * Provides static helpers for salary slip calculation. They build per-person record DTOs, stamp
 * audit and send fields on slip DTOs from the current request user, build a fixed AppParam, and
 * hand message payloads to the batch and save publishers. No method keeps state between calls, and
 * `getThreadCalCount` only returns UNIT.
 */
package kd.swc.hscs.business.salaryslip.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hscs.business.mq.SalarySlipBatchPublisher;
import kd.swc.hscs.business.mq.SalarySlipReleaseSavePublisher;

public class CalSalarySlipUtils {

	private static final long ORGID = 100000L;
	private static final String VIEWTYPE = "15";
	private static int UNIT = 100;

	/**
	 * Builds one record per id, in input order, and gives every record the same salaryStatus. The
	 * list is presized to the id count, and a repeated id yields a repeated record.
	 */
	public static List<CalSalarySlipPersonRecordDTO> getCalTableRecordList(String salaryStatus,
			List<Long> calPersonList) {
		List<CalSalarySlipPersonRecordDTO> list = new ArrayList<>(calPersonList.size());

		for (Long calPersonId : calPersonList) {
			CalSalarySlipPersonRecordDTO recordDTO = new CalSalarySlipPersonRecordDTO(salaryStatus, calPersonId);
			list.add(recordDTO);
		}
		return list;
	}

	/**
	 * Mutates each DTO in place. A null update flag counts as a new slip, so creator and
	 * createtime are set instead of modifier.
	 */
	public static void setCalSalarySlipList(String status, List<CalSalarySlipDTO> calSalarySlipList, String sendStatus) {

		for (CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList) {
			// The user id comes from the current RequestContext, so a worker thread must have its
			// context set before calling this.
			String userId = RequestContext.get().getUserId();
			Boolean isUpdate = calSalarySlipDTO.getUpdate() == null ? Boolean.FALSE : calSalarySlipDTO.getUpdate();
			if (isUpdate) {
				calSalarySlipDTO.setModifier(userId);
			} else {
				calSalarySlipDTO.setCreator(userId);
				calSalarySlipDTO.setCreatetime(new Date());
			}
			// Send fields change only for "success". sendtime is stamped only when sendStatus is
			// "1" and invalidNotEdit is not true, where null counts as false.
			if ("success".equals(status)) {
				calSalarySlipDTO.setIssend(sendStatus);
				Boolean isInvalidNotEdit = calSalarySlipDTO.getInvalidNotEdit() == null ? Boolean.FALSE
						: calSalarySlipDTO.getInvalidNotEdit();
				if ("1".equals(sendStatus) && !isInvalidNotEdit) {
					calSalarySlipDTO.setSendtime(new Date());
				}
			}
		}
	}

	/**
	 * Returns a new AppParam on each call, filled with the fixed app id, ORGID and VIEWTYPE.
	 */
	public static AppParam getAppParam() {
		AppParam appParam = new AppParam();
		appParam.setAppId("/UHLXNRR9KPZ");
		appParam.setOrgId(ORGID);
		appParam.setViewType(VIEWTYPE);
		return appParam;
	}

	public static int getThreadCalCount() {
		return UNIT;
	}

	public static void sendBatchCalMessage(Map<String, Object> params) {

		SalarySlipBatchPublisher.publishSalarySlipBatchMsg(params);
	}

	/**
	 * The save payload carries exactly two keys: the record id and the result cache key.
	 */
	public static void sendSaveMessage(String recordId, String resultCacheKey) {

		Map<String, String> mqMap = new HashMap<>(2);
		mqMap.put("calRecordId", recordId);
		mqMap.put("result_cache_key", resultCacheKey);
		SalarySlipReleaseSavePublisher.publishSaveReleaseResultMsg(mqMap);
	}

	/**
	 * Creates a new simple publisher from MQFactory on every call for the given region and queue.
	 */
	public static MessagePublisher createAndGetPublisher(String region, String queueName) {

		return MQFactory.get().createSimplePublisher(region, queueName);
	}
}
