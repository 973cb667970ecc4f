/*
 * Undoes the write-in for one slice of intermediate-table rows on a pool thread. It deletes the
 * calculation persons those rows point to. Each row whose person is not reported as failed is
 * reset by clearing its person ID and setting status "4"; each failed row gets a verify-detail
 * record instead. The deletion and save run while one transaction handle is open, and that handle
 * is marked for rollback on an exception or on a cancellation seen after the work. Progress is
 * then reported unless cancelled. The shared latch is counted down once whether the slice is
 * cancelled up front, fails or finishes.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.MigrationFailTypeEnum;
import kd.swc.hscs.business.hisdata.helper.ImportTaskHelper;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.apache.commons.collections.CollectionUtils;

public class ImportTaskUnWriteInAsyncTask implements Runnable {

	private static final Log logger = LogFactory.getLog(ImportTaskUnWriteInAsyncTask.class);

	private Long importTaskId;
	/**
	 * 到单反写得中间表数据
	 */
	private List<DynamicObject> temporaryDataList;
	private Long calPayRollTaskId;
	/**
	 * 校验记录ID
	 */
	private Long verifyRecordId;
	/**
	 * 需要回写的临时表集合
	 */
	private List<DynamicObject> saveTempoararyDataList;

	/**
	 * 校验详情数据
	 */
	List<DynamicObject> verifyDetailList;

	private CountDownLatch countDownLatch;

	public ImportTaskUnWriteInAsyncTask(Long importTaskId, List<DynamicObject> temporaryDataList, Long calPayRollTaskId,
			Long verifyRecordId, CountDownLatch countDownLatch) {
		this.importTaskId = importTaskId;
		this.temporaryDataList = temporaryDataList;
		this.calPayRollTaskId = calPayRollTaskId;
		this.verifyRecordId = verifyRecordId;
		this.countDownLatch = countDownLatch;
		// Sized to the slice because at most every row of the slice is saved back.
		this.saveTempoararyDataList = new ArrayList<DynamicObject>(temporaryDataList.size());
		this.verifyDetailList = new ArrayList<>(10);
	}
	
	@Override
	public void run() {
		
		logger.info("start unWriteInTask");
		
		// Checked before any work so that a job cancelled while this slice waited in the pool does
		// nothing, yet still counts down the latch the dispatcher waits on.
		if (ImportTaskHelper.checkIsCancel(MessageFormat.format("dataUnWriteIn_progress_{0}", importTaskId))) {
			// 取消则计数并返回
			countDownLatch.countDown();
			logger.info("cancel unWriteInTask");
			return;
		}
		
		try {
		// Opened before the deletion and the save and closed in the inner finally; markRollback is
		// called on it when an exception is caught or a late cancellation is found.
		TXHandle required = TX.required();
		boolean isFail = false;
		boolean isCancel = false;
		
		Set<Long> successCalPersonIdSet = new HashSet<Long>(temporaryDataList.size());
		Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap = new HashMap<Long, ImportTaskFailMsgEnum>(temporaryDataList.size());
		// 成功调整数据
		int successCount = 0;
		// 失败调整数据
		int failCount = 0;
		
		try {
			// 收集需要删除的核算人员ID
			Set<Long> calPersonIdSet = temporaryDataList.stream().filter(temporaryData -> {
				return temporaryData.getLong("calpersonid") != 0L;
			}).map(temporaryData -> {
				return temporaryData.getLong("calpersonid");
			}).collect(Collectors.toSet());
			// The two collections are passed in to be filled; only failCalPersonMsgMap is read per
			// row below, and only the size of successCalPersonIdSet is reported.
			ImportTaskHelper.deleteCalPerson(calPersonIdSet, true, successCalPersonIdSet, failCalPersonMsgMap);
			// 删除失败的记录校验详情，其余清空核算人员ID并更新状态
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
			for (DynamicObject temporaryData : temporaryDataList) {
				Long calPersonId = temporaryData.getLong("calpersonid");
				// Every row carrying a person whose deletion failed is failed, so several rows can
				// fail on one ID. For example, person IDs 11, 11 and 0 with 11 failing give
				// failCount 2 and successCount 1.
				ImportTaskFailMsgEnum msgEnum = failCalPersonMsgMap.get(calPersonId);
				if (msgEnum != null) {
					verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type,
							temporaryData, MigrationFailTypeEnum.FAIL_TYPE_RELATION.getCode(), msgEnum, verifyRecordId));
					failCount++;
				} else {
					successCount++;
					temporaryData.set("calpersonid", null);
					// Rows are loaded in status "5" by the dispatcher; moving them to "4" keeps a
					// rerun from picking them up again.
					temporaryData.set("datastatus", "4");
					saveTempoararyDataList.add(temporaryData);
				}
			}
			saveTemporaryData();
		} catch (Exception exception) {
			logger.error("反写失败：", exception);
			isFail = true;
			required.markRollback();
		} finally {
			// 若被取消，则回滚保存临时表的修改
			if (!isFail && ImportTaskHelper.checkIsCancel(MessageFormat.format("dataUnWriteIn_progress_{0}", importTaskId))) {
				isCancel = true;
				required.markRollback();
			}
			required.close();
		}
		if (isCancel) {
			logger.info("cancel unWriteInTask");
		} else if (!isFail) {
			ImportTaskHelper.updateWriteInProgress(successCount, failCount, importTaskId, calPayRollTaskId, true,
					successCalPersonIdSet.size(), verifyRecordId, verifyDetailList);
		} else {
			// 清空到单结果
			verifyDetailList.clear();
			ImportTaskHelper.updateWriteInProgress(0, temporaryDataList.size(), importTaskId, calPayRollTaskId, true, 0,
					verifyRecordId, verifyDetailList);
		}
		logger.info("end unWriteInTask");
		} finally {
			countDownLatch.countDown();
		}
	}

	/*
	 * 调整保存临时表
	 */
	private void saveTemporaryData() {
		if (CollectionUtils.isEmpty(saveTempoararyDataList)) {
			return;
		}

		SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
		DynamicObject[] temporaryDatas = new DynamicObject[saveTempoararyDataList.size()];
		temporaryDatas = saveTempoararyDataList.toArray(temporaryDatas);
		temporaryDataHelper.save(temporaryDatas);
	}

}
