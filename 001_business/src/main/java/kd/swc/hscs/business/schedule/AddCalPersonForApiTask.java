/*
 * Runs as a Callable that adds calculation persons for one payroll task and a set of salary file
 * ids inside a new transaction, then returns the ids of the calculation persons that now exist for
 * that task and those files. The caller supplies a latch, counted down once per call, and a
 * RequestContext, which is copied onto the worker thread first.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

public class AddCalPersonForApiTask implements Callable<List<Long>> {

	private static final Log log = LogFactory.getLog(AddCalPersonForApiTask.class);

	private CountDownLatch countDownLatch;

	private Long calTaskId;

	private List<Long> fileIdList;

	private RequestContext requestContext;

	/**
	 * Replaced by the query result on each call.
	 */
	private List<Long> calPersonIdList = new ArrayList<>(10);

	public AddCalPersonForApiTask(CountDownLatch countDownLatch, Long calTaskId, List<Long> fileIdList,
			RequestContext requestContext) {
		this.countDownLatch = countDownLatch;
		this.calTaskId = calTaskId;
		this.fileIdList = fileIdList;
		this.requestContext = requestContext;
	}

	@Override
	public List<Long> call() throws Exception {
		// The context must be set before any data service call on this pool thread.
		RequestContext.copyAndSet(requestContext);
		log.info("begin add calperson for api ");
		TXHandle txHandle = TX.requiresNew();
		try {
			// 查询核算任务
			SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
			// The select list must include payrollgroupv.islssuepayslip, because the publish-slip
			// flag is read from it.
			DynamicObject task = taskHelper.queryOriginalOne(getTaskSelectProp(), calTaskId);

			// No on-hold bills are passed, and the publish-slip flag comes from the task's payroll
			// group version.
			CalAddPersonService service = new CalAddPersonService(task, fileIdList, new HashMap<>(),
					task.getBoolean("payrollgroupv.islssuepayslip"));
			service.batchAddCalPerson();
		} catch (Exception exception) {
			log.error("api添加核算人员报错：", exception);
			txHandle.markRollback();
		} finally {
			txHandle.close();
			// The latch is released in finally, before the lookup query. A thread waiting only on
			// the latch can resume before the ids are ready, so the ids must be taken from the
			// Future.
			countDownLatch.countDown();
		}
		// The query runs after the transaction handle is closed, so it reads committed rows.
		calPersonIdList = getCalPersonIdsByTaskAndSalaryFile(calTaskId, fileIdList);
		log.info("finish add calperson for api ");
		return calPersonIdList;
	}

	private String getTaskSelectProp() {
		return "id,startdate,enddate,calrulev.id,payrolldate,period,period.id,period.name,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id";
	}

	/**
	 * 根据核算任务和薪资档案Id，查询核算人员Id
	 *
	 * @param taskId
	 *            核算任务Id
	 * @param salaryFileIdList
	 *            薪资档案Id列表
	 * @return 核算人员Id列表
	 */
	public List<Long> getCalPersonIdsByTaskAndSalaryFile(Long taskId, List<Long> salaryFileIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("caltask", "=", taskId);
		filter.and("salaryfilev.id", "in", salaryFileIdList);
		// Loads only the id field, filtered by caltask equal to taskId and salaryfilev.id within
		// the given list.
		DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[] { filter });
		// Ids come back in query result order, not in the order of salaryFileIdList.
		return datas.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
	}
}
