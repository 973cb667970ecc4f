/*
 * Runs a pre-tax salary calculation for selected people of one calculation task and returns the
 * results in memory, without a calculation record or batch. salaryCal loads the task's parameters,
 * builds the formula engines, resolves proration ranges and fetches item data, then calculates
 * each person into a shared result holder. It then pairs each person with their salary file and
 * turns that person's record and item results into a plain map. The parameter cache entry written
 * for the task and type is removed at the end whether the run succeeds or fails.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.helper.CalValidSalaryItemHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemHelper;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;

import org.jetbrains.annotations.NotNull;

public class PreTaxCalService {

    private static final Log LOGGER = LogFactory.getLog(PreTaxCalService.class);

    /**
     * Returns one map per requested person, in request order, with calPersonId, salaryFileId,
     * success, message and itemList; a failed person gets its failure message and an empty item
     * list.
     */
    public List<Map<String, Object>> salaryCal(Long calTaskId, List<Long> calPersonIdList, String calType) {
        // A null or zero task id, or a null or empty person list, is rejected before any loading
        // or caching happens.
        if (calTaskId == null || calTaskId == 0 || SWCListUtils.isEmpty(calPersonIdList)) {
            LOGGER.error("calTaskId or calPersonIdList is empty.");
            throw new KDBizException(ResManager.loadKDString("入参不能为空。", "PreTaxCalService_0", "swc-hscs-business", new Object[0]));
        }
        LOGGER.info("salaryCalPreTax start,calTaskId = {}", calTaskId);
        List<Map<String, Object>> result = new ArrayList<>(calPersonIdList.size());

        try {
            // 加载参数数据,封装到CalParamVO
            HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
            // The task id is passed in both id positions because this run has no separate
            // calculation record.
            CalParamCacheInfo calParamCacheInfo = handleParamsBeforeCalService.handleParamsBeforCal(calTaskId,calTaskId,calType);

            CalParamVO calParamVO = this.getCalParamVO(calTaskId, calParamCacheInfo, calType);

            //创建公式解析引擎
            FormulaParse formulaCalImpl = CalService.createAndGetCalClass(calParamCacheInfo);
            // Two engines are built from the same parameters: one for calculating items and one
            // used by the helper during conversion.
            FormulaParse convertFormulaCalImpl = CalService.createConvertCalClass(calParamCacheInfo);
            // 取数源、计算项数据等批量获取
            HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO,calPersonIdList);
            // Proration must be resolved before fetching, because the fetcher takes its fixed-item
            // and base-item range query maps.
            calProrationHelper.dealProration();

            FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO,
                    calProrationHelper.getFtItemProrateRangeQueryMap(), calProrationHelper.getBsItemProrateRangeQueryMap(), true);
            Map<String, Object> calItemQueryDataMap = fecthData.getCalItemData();
            // 计算前数据初始化

            String traceId = RequestContext.get().getTraceId();

            SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(calParamVO, traceId);
            // The fetched item data and proration results are loaded into the helper before any
            // person is calculated.
            CalculateThreadTask.setCalServiceHelperProp(calServiceHelper, calItemQueryDataMap,calProrationHelper);

            CalValidSalaryItemHelper calValidSalaryItemHelper = new CalValidSalaryItemHelper(calPersonIdList, calParamVO.getCalTaskId(), calType, traceId);
            BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();

            // Per person, the set of salary-item unique codes that person is related to, which
            // limits what each person calculates.
            HashMap<Long, HashSet<String>> calPersonSLItemRelMap = calValidSalaryItemHelper.getCalPersonAndRelationSIUniqueCodeMap();

            // Each call appends that person's record and item results to batchResultVO instead of
            // returning them.
            for(Long calPersonId : calPersonIdList){
                // 逐人计算薪资项目
                calServiceHelper.salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl, batchResultVO);
            }

            // 查询人员和薪资档案的对应关系，并转换成map
            DynamicObjectCollection calPersonList = getCalPersonRelationData(calPersonIdList, calTaskId);
            // Filtering by task as well as id keeps the salary-file lookup limited to this task's
            // people.
            Map<Long, Long> calPersonMap = calPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("salaryfile.id")));
            List<CalRecordVO> calRecordVOList = batchResultVO.getCalRecordList();
            List<CalResultVO> calResultVOList = batchResultVO.getCalResultList();
            // Record person ids are strings and parsed to Long to match the request list; if one
            // person has two records, the first is kept.
            Map<Long, CalRecordVO> calRecordMap = calRecordVOList.stream().collect(Collectors.toMap(vo->Long.parseLong(vo.getCalPersonId()),record->record,(k1, k2)->k1));
            // A person may have many item results, so results are grouped into a list per person.
            Map<Long,List<CalResultVO>> calResultMap = calResultVOList.stream().collect(Collectors.groupingBy(obj -> obj.getCalPersonId()));
            Map<String, Object> dataMap = null;
            CalRecordVO tempRecord = null;
            List<CalResultVO> calResultList = null;
            for (Long calPersonId : calPersonIdList) {
                dataMap = new HashMap<>(8);
                tempRecord = calRecordMap.get(calPersonId);
                dataMap.put("calPersonId", calPersonId);
                dataMap.put("salaryFileId", calPersonMap.get(calPersonId));
                // The record status decides success; item results are not read for a failed
                // person.
                if (CalStatusEnum.FAIL.getCode().equals(tempRecord.getCalStatus())) {
                    dataMap.put("success", Boolean.FALSE);
                    dataMap.put("message", tempRecord.getFailMsg());
                    dataMap.put("itemList", new ArrayList<>(0));
                    result.add(dataMap);
                } else {
                    dataMap.put("success", Boolean.TRUE);
                    dataMap.put("message", null);
                    calResultList = calResultMap.get(calPersonId);
                    // A successful person with no item results still gets an empty list, so
                    // itemList is always present.
                    if(!SWCListUtils.isEmpty(calResultList)){
                        dataMap.put("itemList", getItemList(calResultList));
                    }else{
                        dataMap.put("itemList", new ArrayList<>(0));
                    }
                    result.add(dataMap);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("salaryCalPreTax error", ex);
            // Any failure is rethrown as a business exception carrying the original message, so
            // one person's error aborts the whole call.
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("计算过程中出现异常，异常信息：{0}", "PreTaxCalService_1", "swc-hscs-business", new Object[]{ex.getMessage()})), new Object[0]);
        } finally {
            // The CALPARAM entry is removed whether the calculation completes or fails.
            // Example key: task 100, type "x" gives "CALPARAM_100_x".
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calTaskId));
            String calParamCacheKey=String.format(Locale.ROOT, "CALPARAM_%s_%s", calTaskId,calType);
            appCache.remove(calParamCacheKey);
        }
        LOGGER.info("salaryCalPreTax end,calTaskId = {}", calTaskId);
        return result;
    }

    /**
     * Reads only id and salary-file id for the given people, restricted to the given task.
     */
    private DynamicObjectCollection getCalPersonRelationData(List<Long>calPersonIds, Long calTaskId)  {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("caltask", "=", calTaskId));
        String selectProperties = "id,salaryfile.id";
        return calTableHelper.queryOriginalCollection(selectProperties, new QFilter[]{filter});
    }

    /**
     * Builds one map per item result with the item id, start and end dates as yyyy-MM-dd, a value
     * and a data-type id.
     */
    private List<Map<String, Object>> getItemList(List<CalResultVO> calResultList) {
        List<Map<String, Object>> itemList = new ArrayList<>(calResultList.size());
        Map<String, Object> itemMap = null;
        for (CalResultVO calResult : calResultList) {
            // Items whose result is null are left out, so the list can be shorter than the result
            // list.
            if (calResult.getCalResultValue() == null) {
                continue;
            }
            itemMap = new HashMap<>(6);
            itemMap.put("salaryItemId", calResult.getSalaryItemId());
            itemMap.put("startDate", SWCDateTimeUtils.format(calResult.getStartDate(), "yyyy-MM-dd"));
            itemMap.put("endDate", SWCDateTimeUtils.format(calResult.getEndDate(), "yyyy-MM-dd"));
            // The stored display type picks how the value is converted and which data-type id is
            // reported.
            SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(calResult.getDataShowType());
            switch (dataType) {
                // Numeric and amount items share the same decimal conversion and differ only in
                // the data-type id returned.
                case NUM:
                    itemMap.put("itemValue", SaveCalItemHelper.getItemBigDecimalResult(calResult.getCalResultValue()));
                    itemMap.put("dataType", DataTypeEnum.NUMBERIC.getDbId());
                    break;
                case TEXT:
                    itemMap.put("itemValue", SaveCalItemHelper.getItemStringResult(calResult.getCalResultValue()));
                    itemMap.put("dataType", DataTypeEnum.STRING.getDbId());
                    break;
                case AMOUNT:
                    itemMap.put("itemValue", SaveCalItemHelper.getItemBigDecimalResult(calResult.getCalResultValue()));
                    itemMap.put("dataType", DataTypeEnum.AMOUNT.getDbId());
                    break;
                case DATE:
                    Date itemValue = null;
                    // A Long result is read as epoch milliseconds in the system time zone:
                    // 86400000 becomes 1970-01-02 in a UTC+8 zone.
                    if (calResult.getCalResultValue() instanceof Long) {
                        // 计算项结果为Long型时间戳时，此处进行转换
                        Calendar cal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
                        cal.setTimeInMillis((Long) calResult.getCalResultValue());
                        itemValue = cal.getTime();
                    } else {
                        itemValue = (Date) calResult.getCalResultValue();
                    }
                    String value = SWCDateTimeUtils.format(itemValue, "yyyy-MM-dd");
                    itemMap.put("itemValue", value);
                    itemMap.put("dataType", DataTypeEnum.DATE.getDbId());
                    break;
                // Any other type still adds the item with id and dates but no itemValue or
                // dataType.
                default:
                    break;
            }
            itemList.add(itemMap);
        }
        return itemList;
    }

    @NotNull
    private CalParamVO getCalParamVO(Long calTaskId, CalParamCacheInfo calParamCacheInfo, String calType) {
        // The task id also fills the batch and record id fields, matching the parameter load in
        // salaryCal.
        CalParamVO calParamVO = new CalParamVO();
        calParamVO.setCalBatchId(calTaskId.toString());
        calParamVO.setRecordId(calTaskId.toString());
        calParamVO.setCalTaskId(calTaskId.toString());
        calParamVO.setCalParamMap(calParamCacheInfo);
        calParamVO.setAccMemberMap(calParamCacheInfo.getAccMemberMap());
        calParamVO.setCalType(calType);
        calParamVO.setUniqueCodeMap(calParamCacheInfo.getItemUniqueCodeMap());
        // Result checking is turned off for this in-memory pre-tax run.
        calParamVO.setResultCheck(false);
        return calParamVO;
    }

}
