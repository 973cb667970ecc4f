/*
 * Drives one salary calculation run from a per-record app cache. execute reads the batch id list
 * cached under "SWC_CAL_<recordId>" and waits for parameter preparation. It then saves an
 * in-progress detail row for every person in every batch and dispatches each batch, either as a
 * serverless job or as a batch message, depending on an app parameter. If preparation or the
 * detail save throws, handleCalFail marks the record, persons and new detail rows as failed in a
 * new transaction and releases the payroll task. The success and failure paths both consume cache
 * entries and end by logging an EXPAND operation for the record.
 */
package kd.swc.hscs.business.schedule;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.serverless.api.JobRequest;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.ServerlessJobThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * Description: 算薪入口-task
 */
public class SalaryCalculateAsyncTask {
	private static final Log log = LogFactory.getLog(SalaryCalculateAsyncTask.class);
    /**
     * Job name given to every serverless JobRequest built in useServerless.
     */
    private static final String JOBNAME = "SalaryCalculateJob";
    
    /**
     * Together with VIEWTYPE and USESERVERLESS_KEY, passed as it stands to AppParam to read the
     * app parameter that chooses serverless dispatch.
     */
    private static final long ORGID = 100000;
    private static final String VIEWTYPE = "15" ;
    private static final String USESERVERLESS_KEY = "useserverless";

    /**
     * calType selects the parameter cache entry and is logged with the operation; resultCheck is
     * copied into every batch's parameters.
     */
    public void execute(Long calTaskId, Long recordId, String calType, boolean resultCheck){
        log.info("SalaryCalculateAsyncTask  start, calTaskId = {},recordId = {},calType = {}", calTaskId, recordId, calType);
        Date startDate = new Date();
        // Earlier steps must have stored calBatchIdList, calPersonFileRelMap and one calbatch_<id>
        // entry per batch in this cache, because every later step reads them from here.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        List<String> calBatchIdList = appCache.get("calBatchIdList", List.class);
        // Termination is checked before any work and again after the detail rows are saved, so a
        // stopped run neither prepares nor dispatches batches; these early returns log no
        // operation.
        if (CalUtils.isTerminationCal(recordId)){
            return;
        }
        try {
            HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
            //阻塞等待算薪入口参数处理
            handleParamsBeforeCalService.handleParamsBeforCal(calTaskId, recordId, calType);
            // Detail rows are built only after parameter handling returns, because that call
            // blocks until the parameters are ready.
            DynamicObjectCollection calDetailList = buildCalingCalDetailList(calBatchIdList, calTaskId, recordId, appCache);
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
        }catch (Exception e){
            log.error("handleParamsBeforCal fail", e);
            // Failure handling still reads cache_calPersonIdList, calPersonFileRelMap and
            // countryId, so those keys are removed only after it returns.
            handleCalFail(calBatchIdList, calTaskId, recordId, appCache, e.getMessage(), calType);
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
            appCache.remove("calPersonFileRelMap");
			appCache.remove("oldCalStatusMap");
            appCache.remove(String.format(Locale.ROOT,"CALPARAM_%s_%s", recordId, calType));
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(),calType,0,0);
			CalUtils.addCalOperation(recordId, 0L, OperationTypeEnum.EXPAND.getCode(), startDate,operationVO);
            return;
        }
        if(CalUtils.isTerminationCal(recordId)) {
			return;
		}

        // Run-level keys are cleared once the detail rows are saved. The calbatch_<id> entries
        // stay because dispatch still reads them, and the list already held in calBatchIdList
        // keeps the loop below working.
        appCache.remove("calBatchIdList");
        appCache.remove("countryId");
        appCache.remove("calPersonFileRelMap");
        appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
		
        /*
        *获取算薪系统参数:是否启用无服务器
        */
        Boolean isUseServerless = null;
        // If the lookup throws, isUseServerless stays null, and the run falls through to message
        // dispatch.
        try {
            AppParam appParam = new AppParam();
            appParam.setAppId("/UHLXNRR9KPZ");
            appParam.setOrgId(ORGID);
            appParam.setViewType(VIEWTYPE);
            isUseServerless = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(appParam, USESERVERLESS_KEY);
        } catch (Exception e) {
            log.error("get app parameter error", e);
        }
        log.info("isUseServerless = {}",isUseServerless);

        try {
            // Only an explicit true selects serverless dispatch; null or false sends one batch
            // message per batch id.
            if (isUseServerless != null && isUseServerless){
                useServerless(String.valueOf(calTaskId), String.valueOf(recordId),calBatchIdList, resultCheck);
            }else{
                for (String batchId : calBatchIdList){
                    CalUtils.sendBatchCalMessage(getCalParamsMap(String.valueOf(calTaskId), String.valueOf(recordId),batchId, resultCheck));
                }
            }

        } catch (Exception exception) {
            // Dispatch errors are only logged, so the EXPAND operation is still recorded even if
            // some batches were not sent.
            log.error(exception);
        }

        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(),calType,0,0);
        CalUtils.addCalOperation(recordId, 0L, OperationTypeEnum.EXPAND.getCode(), startDate,operationVO);

        log.info("SalaryCalculateAsyncTask end, calTaskId = {},recordId = {},calType = {}", calTaskId, recordId, calType);
    }

    /**
     * 算薪前置处理失败时,将记录、人员和明细标记为失败
     */
    public void handleCalFail(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache,
                              String msg, String calType) {
        //1.拼装计算明细信息
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
    	// Holds every person of the run; its size becomes failcount and the progress total, so 120
    	// cached ids give failcount 120 and sucesscount 0.
    	List<Long> canCalPersonIdList = appCache.get(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), List.class);
        QFilter qFilter = new QFilter("id", "in", canCalPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query("id,calstatus", new QFilter[]{qFilter});
        // Keyed by id so buildFailCalDetailList can rewrite each person's calstatus on these same
        // objects before they are saved in step 4; Collectors.toMap throws on a duplicate id.
        Map<Long,DynamicObject> calPersonMap = Arrays.asList(calPersons).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        DynamicObjectCollection calDetailList = buildFailCalDetailList(calBatchIdList, calTaskId, recordId, appCache, msg, calPersonMap);

        //2.保存计算结果
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject calRecord = calRecordHelper.queryOne("id,calstatus,endtime,sucesscount,failcount,modifytime", recordId);
        calRecord.set("calstatus", "2");
        calRecord.set("endtime", new Date());
        calRecord.set("modifytime", new Date());
        calRecord.set("sucesscount", 0);
        calRecord.set("failcount", canCalPersonIdList.size());
        // requiresNew opens a fresh transaction for steps 2 to 8; any exception inside marks it
        // for rollback and is only logged, not rethrown.
        TXHandle txHandle = TX.requiresNew();
        try {
            calRecordHelper.updateOne(calRecord);
            //3.回写算薪任务的算薪状态
            CalRequestHelper.updateCalRequest(recordId,CalRequestStatusEnum.FINISHED.getCode());
            //4.更新算薪人员状态和算薪任务的执行情况
            calPersonHelper.update(calPersonMap.values().toArray(new DynamicObject[calPersonMap.size()]));
            //5.保存算薪明细数据
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
            //6.更新进度信息
            this.updateProgress(recordId,canCalPersonIdList.size());
            //7.解除对算薪任务的占用
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
            //8.更新算薪任务
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);

            // Only preTaxCal runs release the tax operation resource, using the countryId still in
            // cache, since execute removes countryId only on its success path.
            if(SWCStringUtils.equals("preTaxCal", calType)) {
            	String countryId = appCache.get("countryId", String.class);
            	CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(recordId),countryId);
            }
        }catch (Exception e){
            log.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

    }

    /**
     * Writes the same values to the pre-tax, tax and record progress keys of the run's progress
     * cache, with size as the only non-zero figure.
     */
    private void updateProgress(Long recordId, int size) {
    	ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,"CACHE_SWC_CAL_PROGRESS_KEY_%s",recordId));
		FormulaCacheUtils.updateProgress(calProgressAppCache,0,size,0,String.format(Locale.ROOT,"pretax_cal_progress_%s",recordId));
		FormulaCacheUtils.updateProgress(calProgressAppCache,0,size,0,String.format(Locale.ROOT,"tax_cal_progress_%s",recordId));
		FormulaCacheUtils.updateProgress(calProgressAppCache,0,size,0,String.format(Locale.ROOT,"calrecord_progress_%s",recordId));
	}

	/**
	 * Builds the same row layout as buildCalingCalDetailList, but each row is FAIL with the
	 * analysis failure type and the message. It also moves the matching person in calPersonMap to
	 * the failed state and removes each batch's calbatch_<id> entry once it is processed.
	 */
	private DynamicObjectCollection buildFailCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache, String msg, Map<Long,DynamicObject> calPersonMap) {
        Map<String, Long> calPersonFileRelMap = appCache.get("calPersonFileRelMap", Map.class);
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        Map<String, Object> calBatchMap = null;
        DynamicObject calDetail = null;
        List<Long> calPersonIdList = null;
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (String calBatchId : calBatchIdList){
            calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
            calPersonIdList = (List<Long>)calBatchMap.get("calPersonIdList");
            // A batch without a person list gets no rows, and its cache entry is left in place.
            if (calPersonIdList == null){
                continue;
            }
            for(Long calPersonId : calPersonIdList){
                calDetail = (DynamicObject) type.createInstance();
                calDetail.set("calpersonid", calPersonId);
                calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
                calDetail.set("record", recordId);
                calDetail.set("batch", calBatchId);
                calDetail.set("caltask", calTaskId);
                calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
                calDetail.set("failtype", FailureTypeEnum.ANALYSIS_FAIL.getCode());
                // The message is capped at 900 characters: a 1200-character message keeps its
                // first 900, and a null message is stored as null.
                if (msg != null && msg.length() > 900){
                    calDetail.set("failmsg", msg.substring(0, 900));
                }else{
                    calDetail.set("failmsg", msg);
                }
                calDetail.set("creator", userId);
                calDetail.set("createtime", date);
                calDetail.set("modifier", userId);
                calDetail.set("modifytime", date);
                calDetailList.add(calDetail);
            	// The lookup uses the per-batch person id, so every batch id is expected to appear
            	// in cache_calPersonIdList.
            	DynamicObject calPerson = calPersonMap.get(calPersonId);
            	String calStatus = getCalStatusWhenFail(calPerson.getString("calstatus"));
            	calDetail.set("caltablecalstate",calStatus);
                calPerson.set("calstatus", calStatus);
            }
            appCache.remove(String.format(Locale.ROOT, "calbatch_%s", calBatchId));
        }
        return calDetailList;
    }

    /**
     * Maps a person's current state to the error state of the stage it failed in: CALING becomes
     * PRECAL_ERROR, PRECAL_CALED becomes PUSHTAX_ERROR and TAX_CALED becomes AFTERCAL_ERROR; any
     * other state is returned unchanged.
     */
    private String getCalStatusWhenFail(String calStatus) {
    	String state;
    	if(SWCStringUtils.equals(calStatus, CalStateEnum.CALING.getCode())) {
    		// 计算中状态失败改为分析失败
    		state = CalStateEnum.PRECAL_ERROR.getCode();
    	} else if(SWCStringUtils.equals(calStatus, CalStateEnum.PRECAL_CALED.getCode())) {
    		// 预算完成状态下失败改为推送算税中失败
    		state = CalStateEnum.PUSHTAX_ERROR.getCode();
    	} else if(SWCStringUtils.equals(calStatus, CalStateEnum.TAX_CALED.getCode())) {
    		// 后算状态下失败改为后算失败
    		state = CalStateEnum.AFTERCAL_ERROR.getCode();
    	} else {
    		state = calStatus;
    	}
		return state;
	}

	/**
     * 批量构建计算批次明细对象数据
     * @param calBatchIdList
     * @param calTaskId
     * @param recordId
     * @param appCache
     * @return
     */
    private DynamicObjectCollection buildCalingCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache) {
        // The salary file is looked up with the person id as a string key, so an id missing from
        // calPersonFileRelMap gets a null salary file.
        Map<String, Long> calPersonFileRelMap = appCache.get("calPersonFileRelMap", Map.class);
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        Map<String, Object> calBatchMap = null;
        DynamicObject calDetail = null;
        List<Long> calPersonIdList = null;
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // Unlike the fail builder, this loop removes no calbatch_<id> entries, because dispatch
        // reads them afterwards.
        for (String calBatchId : calBatchIdList){
            calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
            calPersonIdList = (List<Long>)calBatchMap.get("calPersonIdList");
            if (calPersonIdList == null){
                continue;
            }
            for(Long calPersonId : calPersonIdList){
                calDetail = (DynamicObject) type.createInstance();
                calDetail.set("calpersonid", calPersonId);
                calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
                calDetail.set("record", recordId);
                calDetail.set("batch", calBatchId);
                calDetail.set("caltask", calTaskId);
                calDetail.set("calstatus", CalStatusEnum.CALING.getCode());
                calDetail.set("creator", userId);
                calDetail.set("createtime", date);
                calDetail.set("modifier", userId);
                calDetail.set("modifytime", date);
                calDetailList.add(calDetail);
            }
        }
        return calDetailList;
    }

    /**
     * 启用无服务器算薪
     * @param calTaskId
     * @param recordId
     * @param calBatchIdList
     * @param resultCheck
     *
     */
    private void useServerless(String calTaskId, String recordId, List<String> calBatchIdList, boolean resultCheck){
        //1.构建JOB请求任务对象
        JobRequest jobTask = null;
        Map<String, Object> params = null;
        ServerlessJobThreadTask task = null;
        // Each batch becomes one job that is handed to the serverless thread pool with the current
        // RequestContext, so this method returns without waiting for the jobs to run.
        for (String calBatchId : calBatchIdList){
            params = getCalParamsMap(calTaskId,recordId, calBatchId, resultCheck);
            // The cast holds because getCalParamsMap returns a HashMap.
            jobTask = new JobRequest(JOBNAME,(Serializable) params);
            task = new ServerlessJobThreadTask(jobTask, RequestContext.get());
            SWCThreadPoolFactory.getServerlessCreateThreadpool().execute(task);
        }
    }

    /**
     *获取计算批次参数信息
     * @param calTaskId
     * @param recordId
     * @param calBatchId
     * @return
     */
	private Map<String, Object> getCalParamsMap(String calTaskId,String recordId, String calBatchId, boolean resultCheck) {
		// Reopens the same per-record cache that execute uses, keyed by record id.
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        Map<String, Object> calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
        Map<String,Object> params = new HashMap<>(8);
        params.put("calTaskId",calTaskId);
        params.put("calRecordId", recordId);
        params.put("calBatchId", calBatchId);
        params.put("calType",calBatchMap.get("calType"));
        params.put("calPersonIdList",calBatchMap.get("calPersonIdList"));
        // The lowercase key "resultcheck" is the key SaveCalDataAsyncTask reads.
        params.put("resultcheck",resultCheck);
        params.put("mqSendTime", System.currentTimeMillis());
        // The batch entry is removed once it is copied, so a second call for the same batch finds
        // no entry.
        appCache.remove(String.format(Locale.ROOT, "calbatch_%s", calBatchId));
		return params;
	}
}
