/*
 * Runs salary calculation for one slice of persons on a worker thread and hands the outcome to a
 * separate save step. call() first installs the captured request context. It then builds proration
 * data, fetches item data and computes each person. The formula templates are cloned per thread;
 * the clones sit in a map shared by every task that receives it, keyed by thread name and batch
 * id. On every path except termination, the batch result is serialized into the app cache under a
 * random key, that key is sent in a save message, and an operation log is written. call() returns
 * null wherever it returns.
 */
package kd.swc.hscs.business.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.helper.CalValidSalaryItemHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * 
 * Description 算薪计算线程任务类
 *
 */
public class CalculateThreadTask implements Callable<String> {
    private static final Log log = LogFactory.getLog(CalculateThreadTask.class);

    private List<Long> calPersonIdList; // 当前线程待计算的人员列表
    /**
     * Template formula instances that are only cloned here, once per thread and batch.
     * convertFormulaCal may be null when there is no conversion step.
     */
    private FormulaParse formulaParse;
    private FormulaParse convertFormulaCal;
    /**
     * Holds the per-thread clones. When the same map is handed to several tasks, a pool thread
     * reuses its clone for later slices of the same batch.
     */
    private volatile Map<String, FormulaParse> threadClassMap;
    private CalParamVO calParamVO;
    private RequestContext requestContext;

    public CalculateThreadTask(List<Long> calPersonIdList, FormulaParse formulaParse, Map<String, FormulaParse> threadClassMap,
        CalParamVO calParamVO, RequestContext requestContext, FormulaParse convertFormulaCal) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.requestContext = requestContext;
        this.convertFormulaCal = convertFormulaCal;
    }

    /**
     * Reads from the context installed on the current thread, so it gives this request's trace id
     * only after call() has run copyAndSet.
     */
    private String getTraceId() {
        return RequestContext.get().getTraceId();
    }

    @Override
    public String call() {
        Date startDate = new Date();
        // Must run first: the trace id, the termination check and addCalOperation all read
        // RequestContext.get() on this thread.
        RequestContext.copyAndSet(this.requestContext); // 设置当前线程的上下文信息
        
        // A terminated record stops the task with no proration, no save message and no operation
        // log. The record id is a string, so a non-numeric value throws NumberFormatException
        // here.
        if (CalUtils.isTerminationCal(Long.valueOf(calParamVO.getRecordId()))){
            return null;
        }
        
        String threadName = Thread.currentThread().getName();
        String traceId = getTraceId();
        log.info("begin call,calRecordId = {},calBatchId = {},traceId = {},calType = {}", calParamVO.getRecordId(),
            calParamVO.getCalBatchId(), traceId, calParamVO.getCalType());

        // 最终计算结果
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        // 处理分段
        HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calPersonIdList);// 期间和期间段
        // If proration fails, handleException reports every person in the slice as a fetch-data
        // failure. The operation log then gets 0 successes and the whole list size as failures,
        // e.g. 50 persons gives 0 and 50.
        try {
            calProrationHelper.dealProration();
        } catch (Exception ex) {
            log.error(ex);
            log.error("dealProration error,calBatchId = {},traceId = {},errorMsg = {}", calParamVO.getCalBatchId(), traceId,
                ex.getMessage());
            String msg = ex.getMessage();
            // Exceptions without a message get a localized fallback text, so the failure records
            // never carry a null message.
            if (msg == null) {
                msg = ResManager.loadKDString("分段处理失败，未知异常", "CalculateThreadTask_1", "swc-hscs-business", new Object[0]);
            }
            handleException(batchResultVO, msg);
            addCalOperation(calParamVO.getCalType(), startDate, 0, calPersonIdList.size());
            return null;
        }
        // 构造取数机制实例
        Map<String, Object> calItemQueryDataMap = getCalItemDataMap(calProrationHelper, batchResultVO, traceId);
        // A null map means getCalItemDataMap has already cached the failure records and sent the
        // save message, so only the operation log is left to write.
        if (calItemQueryDataMap == null) {
            log.info("calItemQueryDataMap is null,traceId={}", traceId);
            addCalOperation(calParamVO.getCalType(), startDate, 0, calPersonIdList.size());
            return null;
        }
        
        // Checked again after the fetch; stopping here skips the per-person computation, the save
        // message and the operation log.
        if (CalUtils.isTerminationCal(Long.valueOf(calParamVO.getRecordId()))){
            return null;
        }
        
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        batchResultVO.setItemCount(calParamCacheInfo.getItemCount());
        // These sets and the insurance map are taken from the fetch result by fixed key names; a
        // missing key leaves the field null.
        batchResultVO.setRecurBizDataIdSet((Set)calItemQueryDataMap.get("recurBizDataIdSet"));
        batchResultVO.setNonRecurBizDataIdSet((Set)calItemQueryDataMap.get("nonRecurBizDataIdSet"));
        batchResultVO.setInsuranceCalpersonMap((Map)calItemQueryDataMap.get("insurancedataCalpersonMap"));
        // Account infos merged from the plain list and the values of the pre-tax map. The map is
        // skipped when it is null or empty.
        List<AccInfo> accInfoList = new ArrayList<>(10);
        if (!SWCListUtils.isEmpty(calParamCacheInfo.getAccInfoList())) {
            accInfoList.addAll(calParamCacheInfo.getAccInfoList());
        }
        if (calParamCacheInfo.getPreTaxAccMap() != null && calParamCacheInfo.getPreTaxAccMap().size() > 0) {
            accInfoList.addAll(calParamCacheInfo.getPreTaxAccMap().values());
        }
        batchResultVO.setAccInfoList(accInfoList);
        try {
            // 单个计算实例
            FormulaParse formulaCalImpl = getSalaryCalClass(threadName);
            // 单个转换实例
            FormulaParse convertFormulaCalImpl = getConvertFormulaCalClass(threadName);

            SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(calParamVO, traceId);
            // Runs once, before the loop, so every person is computed against the same loaded
            // maps.
            setCalServiceHelperProp(calServiceHelper, calItemQueryDataMap, calProrationHelper);
            String calType = calParamVO.getCalType();
            // 实例化算薪有效的薪酬项目算薪
            CalValidSalaryItemHelper calValidSalaryItemHelper =
                new CalValidSalaryItemHelper(calPersonIdList, calParamVO.getCalTaskId(), calType, traceId);
            // For each calculation person id, a set of salary item unique codes; it is passed to
            // every salaryItemCal call.
            HashMap<Long, HashSet<String>> calPersonSLItemRelMap =
                calValidSalaryItemHelper.getCalPersonAndRelationSIUniqueCodeMap();

            // Persons are computed one after another on this thread, and all of them share the
            // same batchResultVO.
            for (Long calPersonId : calPersonIdList) {
                // 公式计算
                calServiceHelper.salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl,
                    batchResultVO);
            }
        } catch (Exception ex) {
            // Any exception in setup or in the loop replaces whatever records were set with
            // calculation-failure records for every person. An exception raised for one person
            // therefore fails the whole slice.
            log.error("call error,traceId = {}", traceId);
            log.error("call error", ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("计算失败，未知异常", "CalculateThreadTask_4", "swc-hscs-business", new Object[0]);
            }
            String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.CAL_FAIL.getCode(), null);
            List<CalRecordVO> calRecordList =
                CalUtils.getCalRecordList(calPersonIdList, msg, FailureTypeEnum.CAL_FAIL.getCode(), errorElement);
            batchResultVO.setCalRecordList(calRecordList);
        }

        // A record counts as a success only when its status is the string "1". Any other status is
        // a failure, e.g. statuses 1, 1, 0 give 2 successes and 1 failure.
        int successCount = 0;
        int failCount = 0;
        for (CalRecordVO calRecordVO : batchResultVO.getCalRecordList()) {
            if ("1".equals(calRecordVO.getCalStatus())) {
                successCount++;
            } else {
                failCount++;
            }
        }
        // 结果缓存
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        ISWCAppCache resultCache = SWCAppCache.get(resultKey);
        // Serialization or cache errors are only logged, and the save message below is still sent
        // with this key.
        try {
            String resultJsonString = SerializationUtils.toJsonString(batchResultVO);
            log.info("cache result start,calBatchId = {},startTime={}", calParamVO.getCalBatchId(), System.currentTimeMillis());
            resultCache.put("result_cache_key", resultJsonString);
            log.info("cache result end,calBatchId = {},endTime = {}", calParamVO.getCalBatchId(), System.currentTimeMillis());
        } catch (Exception ex) {
            log.error("cal cache result error", ex);
        }

        // 发送消息给算薪结果保存线程
        CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey,
            calParamVO.getCalType(), calParamVO.getResultCheck(), calPersonIdList);
        // 记录计算日志
        addCalOperation(calParamVO.getCalType(), startDate, successCount, failCount);
        log.info("end call,calRecordId = {},calBatchId = {},traceId = {},calType = {}", calParamVO.getRecordId(),
            calParamVO.getCalBatchId(), traceId, calParamVO.getCalType());
        return null;
    }

    /**
     * 新增计算日志
     * 
     * @param calType
     *            计算类型
     * @param startDate
     *            起始时间
     * @param successCount
     *            成功人数
     * @param failCout
     *            失败人数
     */
    private void addCalOperation(String calType, Date startDate, int successCount, int failCout) {
        // Logged under the fetch-data operation type whatever the calType is. Record and batch ids
        // are parsed as longs, so both must be numeric.
        CalOperationVO operationVO =
            CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, successCount, failCout);
        CalUtils.addCalOperation(Long.parseLong(calParamVO.getRecordId()), Long.parseLong(calParamVO.getCalBatchId()),
            OperationTypeEnum.FECTHDATA.getCode(), startDate, operationVO);
    }

    /**
     * 
     * Description 设置calServiceHelper属性
     * 
     * @param calServiceHelper
     * @param calItemQueryDataMap
     * @param calProrationHelper
     */
    public static void setCalServiceHelperProp(SalaryCalServiceHelper calServiceHelper,
        Map<String, Object> calItemQueryDataMap, HandleCalProrationHelper calProrationHelper) {
        // Copies the fetched maps by fixed key names, and the proration maps, into the helper. A
        // key absent from calItemQueryDataMap sets null.
        calServiceHelper.setItemParamMap((Map)calItemQueryDataMap.get("itemResultParamMap"));
        calServiceHelper
            .setItemSectionParamMap((Map)calItemQueryDataMap.get("itemSectionResultParamMap"));
        calServiceHelper.setSlItemResultMap((Map)calItemQueryDataMap.get("slItemResultMap"));
        calServiceHelper
            .setSlItemSectionResultMap((Map)calItemQueryDataMap.get("slItemSectionResultMap"));
        calServiceHelper.setAllAccDetailsMap((Map)calItemQueryDataMap.get("allAccDetailsDataMap"));
        calServiceHelper.setAllDataReaderDataMap((Map)calItemQueryDataMap.get("fetchItemDataMap"));
        calServiceHelper.setCalResultDataMap((Map)calItemQueryDataMap.get("calResultDataMap"));
        calServiceHelper.setSpItemCalResultMap((Map)calItemQueryDataMap.get("spItemCalResultMap"));
        calServiceHelper.setItemSectionMap(calProrationHelper.getItemSectionMap()); // 薪酬项目分段
        calServiceHelper.setCalConvertSectionMap(calProrationHelper.getCalConvertSectionMap()); // 计算项目转换
        calServiceHelper.setSlItemConvertRelMap(calProrationHelper.getSlItemConvertRelMap()); // 薪酬项目转换关系
        calServiceHelper.setSlItemProrationIndexMap(calProrationHelper.getSlItemProrationIndexMap()); // 薪酬项目分段索引
    }

    /**
     * 获取当前线程计算算法实例
     *
     * @param threadName
     *            当前线程名称
     * @return 当前线程计算算法实例
     */
    private FormulaParse getSalaryCalClass(String threadName) {
        // The key combines thread name and batch id, e.g. thread pool-1-thread-3 and batch 100
        // give salaryItemCal_pool-1-thread-3_100. Each thread thus gets its own clone per batch.
        String key = String.format(Locale.ROOT, "salaryItemCal_%s_%s", threadName, calParamVO.getCalBatchId());
        FormulaParse formulaCalImpl = (FormulaParse)this.threadClassMap.get(key);
        if (formulaCalImpl == null) {
            formulaCalImpl = (FormulaParse)formulaParse.clone();
            this.threadClassMap.put(key, formulaCalImpl);
        }
        return formulaCalImpl;
    }

    /**
     * 获取当前线程的转换算法实例
     *
     * @param threadName
     *            当前线程名称
     * @return 当前线程转换算法实例
     */
    private FormulaParse getConvertFormulaCalClass(String threadName) {
        // No conversion template means no conversion instance, and the null is passed on to
        // salaryItemCal.
        if (convertFormulaCal == null) {
            return null;
        }
        // Same keying as the calculation clones, with a convertCal_ prefix so the two kinds never
        // collide in the shared map.
        String key = String.format(Locale.ROOT, "convertCal_%s_%s", threadName, calParamVO.getCalBatchId());
        FormulaParse convertFormulaCalImpl = (FormulaParse)this.threadClassMap.get(key);
        if (convertFormulaCalImpl == null) {
            convertFormulaCalImpl = (FormulaParse)convertFormulaCal.clone();
            this.threadClassMap.put(key, convertFormulaCalImpl);
        }
        return convertFormulaCalImpl;
    }

    /**
     * 取得取数项目数据，失败时返回null
     * 
     * @param calProrationHelper
     *            分段处理结果
     * @param batchResultVO
     *            批次计算结果
     * @param traceId
     *            链路id
     * @return 取数项目数据
     */
    private Map<String, Object> getCalItemDataMap(HandleCalProrationHelper calProrationHelper, BatchCalResultParamVO batchResultVO,
        String traceId) {
        try {
            // Receives the range query maps from the proration helper. call() only reaches this
            // after dealProration succeeded.
            FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO,
                calProrationHelper.getFtItemProrateRangeQueryMap(), calProrationHelper.getBsItemProrateRangeQueryMap(), false);
            Map<String, Object> calParamMap = fecthData.getCalItemData();
            return calParamMap;
        } catch (Exception ex) {
            log.error("getCalItemDataMap error,calBatchId = {},traceId = {},errorMsg = {}", calParamVO.getCalBatchId(), traceId,
                ex.getMessage());
            log.error(ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("取数失败，未知异常", "CalculateThreadTask_5", "swc-hscs-business", new Object[0]);
            }
            handleException(batchResultVO, msg);
            return null;
        }
    }

    /**
     * 封装异常处理结果
     * 
     * @param batchResultVO
     *            批次计算结果
     * @param msg
     *            错误信息详情
     */
    private void handleException(BatchCalResultParamVO batchResultVO, String msg) {
        // Used for both proration and fetch failures, each recorded with the fetch-data failure
        // type. Unlike the normal path, the cache write has no try block, so a serialization or
        // cache error propagates out of call() and no save message is sent.
        String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
        List<CalRecordVO> calRecordList =
            CalUtils.getCalRecordList(calPersonIdList, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);

        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        batchResultVO.setCalRecordList(calRecordList);
        ISWCAppCache resultCache = SWCAppCache.get(resultKey);
        resultCache.put("result_cache_key", SerializationUtils.toJsonString(batchResultVO));

        CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey,
            calParamVO.getCalType(), calParamVO.getResultCheck(), calPersonIdList);
    }
}
