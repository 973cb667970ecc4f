/*
 * Drives the unwrite of an import task from parameters cached in a region named after the import
 * task. The region holds a JSON set of calculation task IDs per verify record, a JSON list of
 * batch indexes per task, and a JSON list of intermediate-table row IDs per batch. For each batch
 * it loads the rows still in status "5" and splits them into 500-row slices. Each slice goes to
 * ImportTaskUnWriteInAsyncTask on the hisdata thread pool. A latch wait after each batch makes
 * batches run one after another while the slices of one batch run in parallel. Cache entries that
 * cannot be read are logged and skipped.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * @Description 这部分需要统计反写效果 调用异步线程池反写 执行完这次反写计数器+1
 */
public class ImportTaskUnWriteInService {
	
	private static final Log logger = LogFactory.getLog(ImportTaskUnWriteInService.class);
	
	private static final int BATCH_SIZE = 500;
	
	// 缓存参数
	private static String UNWRITE_PARAM_CALTASK = "unwrite_param_caltask_{0}";
	private static String UNWRITE_PARAM_TEMPORARY_BATCH = "unwrite_param_temporary_batch_{0}_{1}";
	/**
	 * Formatted with the verify record and the batch index only, so a batch index names the same
	 * entry whichever calculation task lists it.
	 */
	private static String UNWRITE_PARAM_TEMPORARYID = "unwrite_param_temporaryid_{0}_{1}";
	
	/**
	 * 反写中间表数据
	 * 
	 */
	public void unWriteIn(Long importTaskId, Long verifyRecordId) {

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
		

		
		// 1.准备分批条件
		// 最多查几次，批次数，缓存存储key为校验记录ID，value为核算任务IDset
		// 缓存数据
		ISWCAppCache appCache = SWCAppCache.get(MessageFormat.format("dataUnWriteIn_progress_{0}", importTaskId));
		
		// 获取缓存的核算任务ID
		String calTaskIdSetStr = (String) appCache.get(MessageFormat.format(UNWRITE_PARAM_CALTASK, String.valueOf(verifyRecordId)), String.class);
		Set<Long> calTaskIdSet;
		try {
			calTaskIdSet = JSONUtils.cast(calTaskIdSetStr, Set.class);
		} catch (Exception exception) {
			logger.error("反写时核算任务ID缓存反序列化失败");
			// An unreadable task set leaves the loop below with nothing to do.
			calTaskIdSet = new HashSet<Long>(0);
		}
		for (Long calTaskId : calTaskIdSet) {
			
			// 当前核算任务ID下的批次序号
			String batchIndexListStr = (String) appCache.get(MessageFormat.format(UNWRITE_PARAM_TEMPORARY_BATCH, String.valueOf(verifyRecordId), String.valueOf(calTaskId)), String.class);
			List<Integer> batchIndexList;
			try {
				batchIndexList = JSONUtils.cast(batchIndexListStr, List.class);
			} catch (Exception exception) {
				logger.error("反写时批次号缓存反序列化失败");
				continue;
			}
			
			for (int batchIndex : batchIndexList) {
				
				// 当前批次下的数据ID
				String temporaryIdListStr = (String) appCache.get(MessageFormat.format(UNWRITE_PARAM_TEMPORARYID, String.valueOf(verifyRecordId), String.valueOf(batchIndex)), String.class);
				List<Long> temporaryIdList;
				try {
					temporaryIdList = JSONUtils.cast(temporaryIdListStr, List.class);
				} catch (Exception exception) {
					logger.error("反写时中间表数据ID缓存反序列化失败");
					continue;
				}
				if (CollectionUtils.isEmpty(temporaryIdList)) {
					continue;
				}
				
				// 2.获取批次数据
				QFilter filter = new QFilter("importtask.id", "=", importTaskId);
				// Only rows still in status "5" are fetched; rows an earlier run already moved to
				// "4" drop out.
				filter.and(new QFilter("datastatus", "=", "5"));
				filter.and(new QFilter("id", "in", temporaryIdList));
				DynamicObject[] temporaryDatas = helper.query("id,caltask.id,calpersonid,datastatus,empname,filenumber,caltaskname", new QFilter[] { filter });
				List<DynamicObject> temporaryDataList = Arrays.asList(temporaryDatas);
				
				// 3.异步任务执行
				// 反写中间表，5改为4，清空核算人员ID
				int size = temporaryDatas.length;
				// Always one more slice than size / 500. For example, 1200 rows give slices 0–500,
				// 500–1000 and 1000–1200, while 1000 rows give a third, empty slice whose task
				// still counts down. 0 rows give one empty task.
				int batchCount = size / BATCH_SIZE + 1;
				CountDownLatch countDownLatch = new CountDownLatch(batchCount);
				for (int index = 0; index < batchCount; index++) {
					int startIndex = index * BATCH_SIZE;
					int endIndex = startIndex + BATCH_SIZE;
					if (endIndex > size) {
						endIndex = size;
					}
					// The slices are disjoint views over the queried array, so each task only
					// changes its own rows.
					List<DynamicObject> partTemporaryDataList = temporaryDataList.subList(startIndex, endIndex);
					
					SWCThreadPoolFactory.getHisdataIntegrateThreadpool().execute(new ImportTaskUnWriteInAsyncTask(importTaskId, partTemporaryDataList, calTaskId, verifyRecordId, countDownLatch));
				}

				try {
					// Blocks until every slice has counted down; an interruption is logged and the
					// next batch starts anyway.
					countDownLatch.await();
				} catch (Exception exception) {
					logger.error("反写等待子线程计数失败", exception);
				}
			}
		}
	}
	
}
