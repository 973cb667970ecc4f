/*
 * Writes an import task's intermediate rows in status "4" into their calculation tasks. It first
 * reads the distinct calculation tasks together with their type, payroll group, scene and period.
 * For each task it pages through the task's rows 10000 at a time in ascending ID order. On the
 * calling thread it fails any row whose file number is already in that task or already used
 * earlier in this run for the task. Type "0" and "1" tasks are also checked against people in
 * same-period type "0" tasks. Each page is cut into 500-row slices. Each slice is passed with its
 * failure map to ImportTaskWriteInAsyncTask, and the page waits on a latch before the next query.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * @Description 思路：根据核算任务ID进行分组，分批校验后通过异步任务线程池进行写入
 */
public class ImportTaskWriteInService {
	
	private static final Log logger = LogFactory.getLog(ImportTaskWriteInService.class);
	
	private static final int BATCH_SIZE = 500;
	
	/**
	 * 写入
	 * 
	 */
	public void writeIn(Long importTaskId, Long verifyReportId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
		QFilter filter = new QFilter("importtask.id", "=", importTaskId);
		filter.and(new QFilter("datastatus", "=", "4"));
		// 1.获取中间表中所有的核算任务ID
		DataSet dataSet = helper.queryDataSet("caltask.id,caltask.tasktype,caltask.payrollgroup.id,caltask.payrollscene.id,caltask.period.id", new QFilter[] { filter }, "caltask.tasktype asc", WithDistinctable.get());
		// Keyed by task ID; rows with no task also land here under whatever ID the row returns. If
		// one ID comes back on several distinct rows, the last one read wins.
		Map<Long, Map<String, Object>> calTaskMap = new HashMap<Long, Map<String, Object>>(16);

		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> paramMap = new HashMap<String, Object>(4);
				paramMap.put("taskType", row.getString("caltask.tasktype"));
				paramMap.put("payRollGroupId", row.getLong("caltask.payrollgroup.id"));
				paramMap.put("payRollSceneId", row.getLong("caltask.payrollscene.id"));
				paramMap.put("periodId", row.getLong("caltask.period.id"));
				calTaskMap.put(row.getLong("caltask.id"), paramMap);
			}
		} finally {
			dataSet.close();
		}
		for (Map.Entry<Long, Map<String, Object>> calTaskParam : calTaskMap.entrySet()) {
			Long calTaskId = calTaskParam.getKey();
			Map<String, Object> paramMap = calTaskParam.getValue();
			String taskType = (String) paramMap.get("taskType");
			Long payRollGroupId = (Long) paramMap.get("payRollGroupId");
			Long payRollSceneId = (Long) paramMap.get("payRollSceneId");
			Long periodId = (Long) paramMap.get("periodId");
			// 已用过的核算人员编号
			Set<String> usedSalaryFileNumberSet = new HashSet<String>(10000);
			QFilter idFilter = null;
			while (true) {
				// 2.获取批次数据
				QFilter importTaskFilter = new QFilter("importtask.id", "=", importTaskId);
				importTaskFilter.and(new QFilter("datastatus", "=", "4"));
				if (calTaskId != null && calTaskId != 0) {
					importTaskFilter.and(new QFilter("caltask.id", "=", calTaskId));
				} else {
					// Rows without a task are selected by excluding every known non-zero task ID
					// rather than by matching an empty value.
					Set<Long> otherCalTaskIds = calTaskMap.keySet().stream().filter(id -> id != null && id != 0L).collect(Collectors.toSet());
					if (!otherCalTaskIds.isEmpty()) {
						importTaskFilter.and(new QFilter("caltask.id", "not in", otherCalTaskIds));
					}
				}
				if (idFilter != null) {
					importTaskFilter.and(idFilter);
				}
				// Keyset paging: ordering by id plus the idFilter set at the end of the loop gives
				// each page the next 10000 rows without offsets.
				DynamicObject[] temporaryDatas = helper.query("id,caltask.id,calpersonid,filenumber,datastatus,empnumber,empname,filenumber,workstartdate,caltaskname,adminorg.id,empgroup.id,payrollgroup.org.id,itementry.itemtype,itementry.datatype,itementry.itemid,itementry.itemvalue", new QFilter[] { importTaskFilter }, "id asc", 10000);
				if (temporaryDatas == null || temporaryDatas.length == 0) {
					break;
				}
				
				// 当前批次的核算人员编号
				Set<String> salaryFileNumberSet = new HashSet<>(temporaryDatas.length);
				for (DynamicObject temporaryData : temporaryDatas) {
					// 填充核算人编号，用于校验是否存在它主
					String fileNumber = temporaryData.getString("filenumber");
					if (SWCStringUtils.isNotEmpty(fileNumber)) {
						salaryFileNumberSet.add(fileNumber);
					}
				}
				// 核算任务类型不为2时，同期其他核算任务中已存在的人员编号
				Set<String> existSalaryFileNumberSet = getExistSalaryFileNumber(taskType, payRollGroupId, payRollSceneId, periodId, salaryFileNumberSet, calTaskId);
				
				// 当前任务有的人员编号
				Set<String> calTaskFileNumberSet = getCalTaskFileNumberSet(calTaskId, salaryFileNumberSet);
				
				// 3.校验数据，失败则直接记入失败数据
				int size = temporaryDatas.length;
				// Same slicing as the unwrite: 10000 rows give 20 full slices and a 21st empty
				// one, which still gets a task to count down the latch.
				int batchCount = size / BATCH_SIZE + 1;
				List<DynamicObject> temporaryDataList = Arrays.asList(temporaryDatas);
				CountDownLatch countDownLatch = new CountDownLatch(batchCount);
				for (int index = 0; index < batchCount; index++) {
					int startIndex = index * BATCH_SIZE;
					int endIndex = startIndex + BATCH_SIZE;
					if (endIndex > size) {
						endIndex = size;
					}
					List<DynamicObject> partTemporaryDataList = temporaryDataList.subList(startIndex, endIndex);
					// 失败数据
					Map<Long, ImportTaskFailMsgEnum> failMsgMap = new HashMap<Long, ImportTaskFailMsgEnum>(partTemporaryDataList.size());
					// 校验数据
					for (DynamicObject temporaryData : partTemporaryDataList) {
						String fileNumber = temporaryData.getString("filenumber");
						Long temporaryDataId = temporaryData.getLong("id");
						
						// The first matching rule wins. A number already in the task or already
						// seen fails regardless of task type; tasks of other types than "0" and
						// "1" get no further check.
						if (calTaskFileNumberSet.contains(fileNumber) || usedSalaryFileNumberSet.contains(fileNumber)) {
							// 核算任务中已存在或与本次导入数据重复
							failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST);
						} else if (SWCStringUtils.equals(taskType, "0")) {
							// 同期其他核算任务中已存在则失败
							if (existSalaryFileNumberSet.contains(fileNumber)) {
								failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST_IN_CALTASK);
							}
						} else if (SWCStringUtils.equals(taskType, "1")) {
							// 同期其他核算任务中不存在则失败
							if (!existSalaryFileNumberSet.contains(fileNumber)) {
								failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK);
							}
						}
						
						// Added even for failed rows and empty numbers. A later row in the same
						// task with the same number, including an empty one, fails as a duplicate.
						usedSalaryFileNumberSet.add(fileNumber);
					}
					
					// 根据核算任务ID启动线程
					SWCThreadPoolFactory.getHisdataIntegrateThreadpool().execute(new ImportTaskWriteInAsyncTask(importTaskId, partTemporaryDataList, calTaskId, verifyReportId, failMsgMap, countDownLatch));
				}
				
				try {
					// 主进程等待，所有子线程执行完成后向下执行
					countDownLatch.await();
				} catch (Exception exception) {
					logger.error("写入等待线程计数失败", exception);
				}
				
				// A short page means the last page. Otherwise the next query starts after the ID
				// of the 10000th row, index 9999.
				if (temporaryDatas.length < 10000) {
					break;
				} else {
					// 本次查询最后一条数据的ID
					idFilter = new QFilter("id", ">", temporaryDatas[9999].getLong("id"));
				}
			}
		}
	}
	
	/**
	 * Returns those of the given numbers held by calculation persons in other type "0" tasks with
	 * the same payroll group, scene and period. Returns an empty set for type "2" or when there
	 * are no numbers, which skips both queries.
	 */
	private Set<String> getExistSalaryFileNumber(String taskType, Long payRollGroupId, Long payRollSceneId, Long periodId, Set<String> salaryFileNumberSet, Long calTaskId) {
		if (SWCStringUtils.equals(taskType, "2") || CollectionUtils.isEmpty(salaryFileNumberSet)) {
			return new HashSet<String>(0);
		}
		// 查询同薪资核算组、场景、期间下类型为0的其他核算任务
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter filter = new QFilter("tasktype", "=", "0");
		filter.and(new QFilter("payrollgroup", "=", payRollGroupId));
		filter.and(new QFilter("payrollscene", "=", payRollSceneId));
		filter.and(new QFilter("period", "=", periodId));
		filter.and(new QFilter("id", "!=", calTaskId));

		DynamicObjectCollection calTasks = helper.queryOriginalCollection("id", new QFilter[] { filter });
		if (CollectionUtils.isEmpty(calTasks)) {
			return new HashSet<String>(0);
		}
		List<Long> calTaskIdList = calTasks.stream().map(calTask -> {
			return calTask.getLong("id");
		}).collect(Collectors.toList());

		// The helper is reused by switching its entity, so the second query reads calculation
		// persons rather than tasks.
		helper.setEntityName("hsas_calperson");
		filter = new QFilter("caltask", "in", calTaskIdList);
		filter.and(new QFilter("salaryfile.number", "in", salaryFileNumberSet));
		DataSet dataSet = helper.queryDataSet("salaryfile.number", new QFilter[] { filter }, "", WithDistinctable.get());
		Set<String> existSalaryFileNumber = new HashSet<String>(salaryFileNumberSet.size());
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				existSalaryFileNumber.add(row.getString("salaryfile.number"));
			}
		} finally {
			dataSet.close();
		}
		return existSalaryFileNumber;
	}
	
	/**
	 * Returns those of the given numbers already held by calculation persons of this task. Returns
	 * an empty set when there is no task ID, so rows without a task are only checked for repeats
	 * within the import.
	 */
	private Set<String> getCalTaskFileNumberSet(Long calTaskId, Set<String> fileNumberSet) {
		if (calTaskId == null || calTaskId == 0L || CollectionUtils.isEmpty(fileNumberSet)) {
			return new HashSet<String>(0);
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("caltask", "=", calTaskId);
		filter.and(new QFilter("salaryfile.number", "in", fileNumberSet));
		
		DynamicObjectCollection calPersons = helper.queryOriginalCollection("salaryfile.number", new QFilter[] { filter });
		return calPersons.stream().map(calPerson -> {
			return calPerson.getString("salaryfile.number");
		}).collect(Collectors.toSet());
	}
	
}
