/*
 * Gathers the inputs a payroll formula run needs for a batch of calculation persons and returns
 * them in one map under fixed key names. getCalItemData runs a fixed sequence. It loads the
 * persons' salary-file links and fills salary item results: insurance data in normal runs, stored
 * pre-tax results in after-tax runs. A cover-data service then gets those maps, the configured
 * fetch steps run in reverse path order and become CalResultItem entries, and the filled maps go
 * to the accumulation and business-item services. The result maps are instance fields shared by
 * all these steps, so a later step sees what earlier ones wrote and the call order matters.
 * Several stages return early when the record is flagged as a terminated calculation.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.service.AccService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;

/**
 * 公式计算服务--取数
 */
public class FormulaFecthData {
    private static final Log logger  = LogFactory.getLog(FormulaFecthData.class);
    public static final String AMOUNT = "amount";

    /**
     * 核算人员ID
     */
    private List<Long> calPersonIdList;


    /**
     * Run parameters. Its cached CalParamCacheInfo supplies dates, fetch configs, item code lists
     * and the calculation path, and its task and record ids are parsed to Long on each use.
     */
    private CalParamVO calParam;
    /**
     * Per calculation person, maps a fetch item code to the date-range keys it must be split into.
     * It is read by the fetch helpers and by putDataToSectionResultMap, which skips persons and
     * codes that have no ranges.
     */
    private Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap;

    /**
     * 比率截取后的多时间段对应的业务字段值
     */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;

    /**
     * Trace id taken from the request context once at construction and written into every begin
     * and end log line.
     */
    private String traceId;

    /**
     * 汇率缓存
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;

    /**
     * 薪酬项目 时间段计算结果-多时间段
     */
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;

    /**
     * 薪酬项目 时间段计算结果 - 单时间段
     */
    private Map<Long, Map<String, Object>> slItemResultMap;

    /**
     * 历史结果取数-单时间段 取数结果
     */
    private Map<Long, Map<String, Object>> itemResultParamMap;

    /**
     *  历史结果取数-多时间段
     */
    private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;

    /**
     * Per calculation person, maps a date-range key to an item code to a CalResultItem descriptor.
     * dealFetchItemResult fills it, and the same map is then passed to the business-item service.
     */
    private Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap;

    /**
     * Set only by the insurance fetch in a non after-tax run with insurance items configured;
     * otherwise it stays null and is returned as null under insurancedataCalpersonMap.
     */
    private Map<Long, Long> insuranceCalpersonMap;

    /**
     * Passed unchanged to AccService and FetchBizItemDataService.
     */
    private boolean isOnlyCal;

    /**
     * Only stores the inputs and creates empty result maps. The person id list and both prorate
     * range maps are kept by reference. The exchange rate cache created here is shared with the
     * accumulation and business-item services during getCalItemData.
     */
    public FormulaFecthData(List<Long> calPersonIdList, CalParamVO calParam, Map<Long,
         Map<String, List<String>>> ftItemProrateRangeQueryMap, Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap, boolean isOnlyCal) {
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        traceId = RequestContext.get().getTraceId();
        exrateCacheMap = new HashMap<>(16);
        this.bsItemProrateRangeQueryMap = bsItemProrateRangeQueryMap;
        this.ftItemProrateRangeQueryMap = ftItemProrateRangeQueryMap;
        slItemSectionResultMap = new HashMap<>();
        slItemResultMap = new HashMap<>();
        itemResultParamMap = new HashMap<>();
        itemSectionResultParamMap = new HashMap<>();
        calResultDataMap = new HashMap<>();
        this.isOnlyCal = isOnlyCal;
    }

    /**
     * 获取计算需要的日期项数据,返回的map包含如下数据:
     * slItemResultMap：薪酬项目取数-单时间段
     * slItemSectionResultMap：薪酬项目取数-多时间段
     * itemResultParamMap：历史结果取数-单时间段
     * itemSectionResultParamMap：历史结果取数-多时间段
     * allAccDetailsDataMap：累计项取数
     * fetchItemDataMap：薪酬取数项取数-单时间段
     * spItemCalResultMap：支持项目取数
     *             recurBizDataIdSet：业务字段循环引用 id
     *             nonRecurBizDataIdSet：业务字段非循环引用 id
     * @return map 各种类型项目取数对象的Map
     */
    public Map<String, Object> getCalItemData() throws Exception {
        logger.info("getCalItemData begin,calBatchId={},traceId={}", calParam.getCalBatchId(), traceId);

        // A terminated calculation record yields an empty map instead of the keyed result, so the
        // caller gets none of the keys listed above.
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return new HashMap<>(0);
        }

        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        List<String> slUniqueCodeList = calParamInfo.getSlUniqueCodeList();
        // 算薪人员信息 取出结果为"薪资核算人员id 、薪资档案id"的对应关系
        DynamicObjectCollection calPersonData = getCalPersonRelationData(calPersonIdList, Long.valueOf(calParam.getCalTaskId()));

        // Maps salary file id to calculation person id. Collectors.toMap without a merge function
        // throws IllegalStateException if two persons in the batch share a salary file.
        Map<Long, Long> salaryFileMap = calPersonData.stream().collect(Collectors.toMap( obj ->obj.getLong("salaryfile.id"), obj -> obj.getLong("id")));

        // 薪酬项目取数
        fetchSalaryItemResultValue(slUniqueCodeList, calPersonData);

        //查询薪酬项目的结果覆盖数据
        FetchCalResultCoverDataService coverDataService = new FetchCalResultCoverDataService(calPersonIdList,calParam, slItemResultMap, slItemSectionResultMap);
        // Runs after the salary item fetch and receives both salary item maps once they are
        // filled, so anything it writes there lands on top of the fetched values.
        coverDataService.fetchCalResultCoverData();


        // allFetchItemDataMap is returned as fetchItemDataMap. taskFetchItemDataMap is only a
        // working map shared between the fetch steps and is not returned.
        Map<Long, Map<String, Object>> allFetchItemDataMap = new HashMap<>(16);
        Map<String, Object> taskFetchItemDataMap = new HashMap<>(16);
        //薪酬项和历史结果项取数
        handleFtItemData(allFetchItemDataMap, taskFetchItemDataMap);


        // 累计项目(SA_Accumulation)取数
        AccService accService = new AccService(traceId, exrateCacheMap, isOnlyCal);
        // Must follow handleFtItemData because it receives itemResultParamMap, which that step
        // fills.
        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = accService.instanceAcc(calParamInfo, calPersonData, itemResultParamMap,
                Long.valueOf(calParam.getCalTaskId()), Long.valueOf(calParam.getRecordId()));

        // 支持项目取数
        Map<Long, Map<String, Object>> spItemCalResultMap = handleSpItemResult(calPersonData);

        // 业务项取数
        FetchBizItemDataService bizItemDataService = new FetchBizItemDataService(calPersonIdList, calParam, bsItemProrateRangeQueryMap,
                exrateCacheMap, itemResultParamMap, itemSectionResultParamMap, isOnlyCal);
        // Receives calResultDataMap after dealFetchItemResult has filled it, together with both
        // historical result maps, so it runs last among the fetch stages.
        bizItemDataService.handleBsItemData(salaryFileMap, calResultDataMap);

        // Keys match those listed in the method doc. insurancedataCalpersonMap is also added and
        // may hold null.
        Map<String, Object> itemData = new HashMap<>(16);
        itemData.put("slItemResultMap", slItemResultMap);
        itemData.put("slItemSectionResultMap", slItemSectionResultMap);
        itemData.put("itemResultParamMap", itemResultParamMap);
        itemData.put("itemSectionResultParamMap", itemSectionResultParamMap);
        itemData.put("allAccDetailsDataMap", allAccDetailsMap);
        itemData.put("fetchItemDataMap", allFetchItemDataMap);
        itemData.put("spItemCalResultMap", spItemCalResultMap);
        itemData.put("calResultDataMap", calResultDataMap);
        itemData.put("recurBizDataIdSet", bizItemDataService.getRecurBizDataIdSet());
        itemData.put("nonRecurBizDataIdSet", bizItemDataService.getNonRecurBizDataIdSet());

        itemData.put("insurancedataCalpersonMap",insuranceCalpersonMap);
        logger.info("getCalItemData end,calBatchId={},traceId= {}", calParam.getCalBatchId(), traceId);

        return itemData;
    }

    /**
     * 取数逻辑-薪酬项目结果、历史结果
     */
    private void handleFtItemData(Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> taskFetchItemDataMap) throws ParseException {
        logger.info("handleFtItemData begin,calBatchId={},traceId={},time={}", calParam.getCalBatchId(), traceId, System.currentTimeMillis());

        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }

        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();

        Map<String, String> fetchItemDataTypeMap = calParamInfo.getFetchItemDataTypeMap();

        List<CalFetchConfigInfo> calFetchConfigList = calParamInfo.getCalFetchConfigList();

        Map<String, Long> fetchItemCodeIdMap = calParamInfo.getFetchItemCodeIdMap();
        List<String> fetchItemCodeList = calParamInfo.getFetchItemCodeList();
        // Without code-to-id entries no CalResultItem descriptor could be built, so the whole step
        // is skipped. The code list is copied into a set so the helpers can test membership
        // quickly.
        if (fetchItemCodeIdMap == null || fetchItemCodeIdMap.size() == 0) {
            logger.info("fetchItemCodeIdMap is empty");
            return;
        }
        Set<String> fetchItemCodeSet = new HashSet<>(fetchItemCodeList);

        if (SWCListUtils.isEmpty(calFetchConfigList)) {
            logger.info("calFetchConfigList is empty");
            return;
        }

        // 算薪任务的时间范围
        String calTaskDateRange = CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate());

        // Indexes configs by id; if two configs share an id, the later one in the list wins.
        Map<Long, CalFetchConfigInfo> fetchConfigMap = calFetchConfigList.stream().collect(Collectors.toMap(CalFetchConfigInfo::getConfigId, single -> single, (o1, o2) -> o2));

        String calConfigPath = calParamInfo.getCalConfigPath();
        logger.info("calConfigPath:{}", calConfigPath);
        // calConfigPath is a '#'-separated list of config ids. Ids not found in fetchConfigMap are
        // logged and skipped, and a non-numeric id would fail in Long.valueOf.
        List<String> fetchConfigIdList = Arrays.asList(calConfigPath.split("#"));

        DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();

        for (int i = 0; i < fetchConfigIdList.size(); i++) {
            // 注意 calConfigPath算薪路径已经是按照依赖配置正序排列好的，需要按照逆序执行取数步骤，这样的话才能保证能够执行所有正确的取数配置，避免漏取数步骤
            String configId = fetchConfigIdList.get(fetchConfigIdList.size() - 1 - i);
            logger.info("configId:{}", configId);
            CalFetchConfigInfo fetchConfigInfo = fetchConfigMap.get(Long.valueOf(configId));
            if (fetchConfigInfo == null) {
                logger.info("fetchConfigInfo is null,id:{}", configId);
                continue;
            }
            // Each selectType value picks one helper. Any other value fetches nothing but still
            // runs putDataToSectionResultMap below.
            String selectType = fetchConfigInfo.getSelectType();
            // 历史结果取数-历史算薪结果
            if (SWCStringUtils.equals(selectType, "0")) {
                dataReaderCalHelper.selectFetchConfigData(fetchItemCodeSet, fetchConfigInfo,
                        calPersonIdList, Long.valueOf(calParam.getCalTaskId()), allFetchItemDataMap, null,
                        taskFetchItemDataMap, itemResultParamMap, itemSectionResultParamMap, false, calTaskDateRange,
                        ftItemProrateRangeQueryMap);
            }
            // 历史结果取数-当前算薪任务
            if (SWCStringUtils.equals(selectType, "1")) {
                Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
                dataReaderCalHelper.selectHisResultFetchData(fetchItemCodeSet, taskFetchItemDataMap, Long.valueOf(calParam.getCalTaskId()),
                        fetchConfigInfo, calTaskMap, exrateCacheMap, allFetchItemDataMap, calPersonIdList, itemResultParamMap, itemSectionResultParamMap);
            }
            // 薪酬历史结果取数-查询应发表
            if (SWCStringUtils.equals(selectType, "2")) {
                dataReaderCalHelper.selectCustFetchConfigData(fetchItemCodeSet, fetchConfigInfo, calPersonIdList,
                        Long.valueOf(calParam.getCalTaskId()), allFetchItemDataMap, taskFetchItemDataMap, itemResultParamMap);
            }
            // 将取数结果放入到时间段结果集合中
            putDataToSectionResultMap(fetchConfigInfo);
        }

        //计算结果
        dealFetchItemResult(fetchItemDataTypeMap, fetchItemCodeIdMap);

        logger.info("handleFtItemData end,calBatchId={},traceId={},time={}", calParam.getCalBatchId(), traceId, System.currentTimeMillis());
    }

    /**
     * 获取历史结果数据结果 存放到对应的时间段
     */
    private void putDataToSectionResultMap(CalFetchConfigInfo fetchConfigInfo) {
        // 手动改比例的取数
        if (fetchConfigInfo.isProration()) {
            // Configs flagged as proration are skipped, so their values are not copied into
            // date-range sections.
            return;
        }
        logger.info("putDataToSectionResultMap start,fetchNumber = {}",fetchConfigInfo.getFetchNumber());
        Map<String,List<String>> ftItemProrationMap = null;
        Map<String, Map<String, Object>> itemSectionResultMap = null;
        Map<String,Object> itemResultMap = null;
        // For each person, values are copied only when a prorate range map and a non-empty
        // single-period result both exist.
        for (Long calPersonId : calPersonIdList) {
            // 获取薪酬历史取数项对应的取数时间段（根据比率截取生成）,key = 算薪人员id  value = 薪酬项目对应的需要取数的时间段
            ftItemProrationMap = ftItemProrateRangeQueryMap.get(calPersonId);
            if (ftItemProrationMap == null || ftItemProrationMap.size() == 0) {
                continue;
            }
            // 获取算薪人员对应取回数结果
            itemResultMap = itemResultParamMap.get(calPersonId);
            if(itemResultMap == null || itemResultMap.size() == 0){
                continue;
            }
            // 获取时间段结果数据
            itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId,new HashMap<>(16));

            // 历史结果取数-当前算薪任务
            if (SWCStringUtils.equals(fetchConfigInfo.getSelectType(), "1")) {
                // Current-task configs list their items in result match info, while the other
                // types use field info lists. The two add methods differ only in which list
                // supplies the item codes.
                addItemSectionResultForHisResult(fetchConfigInfo, ftItemProrationMap, itemSectionResultMap, itemResultMap);
            } else {
                addItemSectionResultForFetchConfig(fetchConfigInfo, ftItemProrationMap, itemSectionResultMap, itemResultMap);
            }
            itemSectionResultParamMap.put(calPersonId,itemSectionResultMap);
        }
        logger.info("putDataToSectionResultMap end,fetchNumber = {}",fetchConfigInfo.getFetchNumber());
    }

    /**
     * 历史结果取数
     */
    private void addItemSectionResultForHisResult(CalFetchConfigInfo fetchConfigInfo, Map<String, List<String>> ftItemProrationMap, Map<String, Map<String, Object>> itemSectionResultMap, Map<String, Object> itemResultMap) {
        // Copies the same single-period value to every date range listed for the item. For
        // example, value 500 with ranges r1 and r2 yields r1 -> {code: 500} and r2 -> {code: 500}.
        // Items with no ranges or a null value are left out.
        List<String> dateRangeList = null;
        for (CalResultMatchItemInfo field : fetchConfigInfo.getResultMatchItemInfo()) {
            String fetchItemCode = field.getMatchFetchItemCode();
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if (SWCListUtils.isEmpty(dateRangeList)) {
                continue;
            }
            Object value = itemResultMap.get(fetchItemCode);
            if (value == null) {
                continue;
            }
            Map<String, Object> tempItemMap = null;
            for (String dateRange : dateRangeList) {
                // getOrDefault does not insert, so the inner map is put back after each write.
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
                tempItemMap.put(fetchItemCode, value);
                itemSectionResultMap.put(dateRange, tempItemMap);
            }
        }
    }

    /**
     * 历史结果取数
     */
    private void addItemSectionResultForFetchConfig(CalFetchConfigInfo fetchConfigInfo,
                                          Map<String, List<String>> ftItemProrationMap, Map<String, Map<String, Object>> itemSectionResultMap,
                                          Map<String, Object> itemResultMap) {
        // Same copying as the current-task variant, but item codes come from getFieldInfoList.
        List<String> dateRangeList = null;
        for (FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()) {
            String fetchItemCode = field.getFetchItemCode();
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if (SWCListUtils.isEmpty(dateRangeList)) {
                continue;
            }
            Object value = itemResultMap.get(fetchItemCode);
            if (value == null) {
                continue;
            }
            Map<String, Object> tempItemMap = null;
            for (String dateRange : dateRangeList) {
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
                tempItemMap.put(fetchItemCode, value);
                itemSectionResultMap.put(dateRange, tempItemMap);
            }
        }
    }

    /**
     * 计算结果
     */
    private void dealFetchItemResult(Map<String, String> fetchItemDataTypeMap, Map<String, Long> fetchItemCodeIdMap) throws ParseException {
        // Builds CalResultItem descriptors in calResultDataMap from the keys already in the two
        // historical result maps. Only item id, data type and period are set, not the fetched
        // values.
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        Date startDate = calParamCacheInfo.getStartDate();
        Date endDate = calParamCacheInfo.getEndDate();

        Map<String, CalResultItem> ftItemDataMap = null;
        Map<String, Map<String, CalResultItem>> ftItemDateRangeDataMap = null; //key = 时间段、value = 历史结果项目值
        // All single-period items are filed under the key for the whole task period, with prorate
        // type 0.
        String dateRange = CalUtils.getDataRange(calParamCacheInfo.getStartDate(), calParamCacheInfo.getEndDate());

        for(Map.Entry<Long, Map<String, Object>> entry : itemResultParamMap.entrySet()){
            // Both loops merge into entries already in calResultDataMap rather than replacing
            // them.
            ftItemDateRangeDataMap = calResultDataMap.getOrDefault(entry.getKey(), new HashMap<>(16));
            ftItemDataMap = ftItemDateRangeDataMap.getOrDefault(dateRange, new HashMap<>(16));
            for (String ftUniqueCode : entry.getValue().keySet()) {
                String fieldType = fetchItemDataTypeMap.get(ftUniqueCode);
                // A code missing from fetchItemCodeIdMap gives a descriptor with a null item id.
                CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.SYSITEM, fetchItemCodeIdMap.get(ftUniqueCode), "0", fieldType, startDate, endDate);
                ftItemDataMap.put(ftUniqueCode, param);
            }
            ftItemDateRangeDataMap.put(dateRange, ftItemDataMap);
            calResultDataMap.put(entry.getKey(), ftItemDateRangeDataMap);
        }

        for(Map.Entry<Long, Map<String, Map<String, Object>>> entry : itemSectionResultParamMap.entrySet()){
            ftItemDateRangeDataMap = calResultDataMap.getOrDefault(entry.getKey(), new HashMap<>(16));
            for(Map.Entry<String, Map<String, Object>> dateRangeEntry : entry.getValue().entrySet()){
                ftItemDataMap = ftItemDateRangeDataMap.getOrDefault(dateRangeEntry.getKey(), new HashMap<>(16));

                // Section keys are split on '@' and both parts parsed as yyyy-MM-dd, so each key
                // must have the form start@end. The descriptor then carries that section's own
                // dates and prorate type 1.
                String[] dateRangeArr = dateRangeEntry.getKey().split("@");
                startDate = SWCDateTimeUtils.parseDate(dateRangeArr[0], "yyyy-MM-dd");
                endDate = SWCDateTimeUtils.parseDate(dateRangeArr[1], "yyyy-MM-dd");
                for(Map.Entry<String, Object> itemEntry : dateRangeEntry.getValue().entrySet()){
                    String fieldType = fetchItemDataTypeMap.get(itemEntry.getKey());
                    // 获取每个历史取数项目的分段日期，替换成对应的时间段
                    CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.SYSITEM, fetchItemCodeIdMap.get(itemEntry.getKey()), "1", fieldType, startDate, endDate);
                    ftItemDataMap.put(itemEntry.getKey(), param);
                }
                ftItemDateRangeDataMap.put(dateRangeEntry.getKey(), ftItemDataMap);
            }
            calResultDataMap.put(entry.getKey(), ftItemDateRangeDataMap);
        }

    }



    /**
     * Builds a descriptor with the given identity, data type and period. Amount, currency id and
     * exchange rate are fixed at zero with exchange rate use off, whatever the data type.
     */
    private CalResultItem getFormulaItemParamVO(CalResultItemEnum itemEnum, Long itemId, String prorateType, String dataShowType, Date startDate, Date endDate) {
        CalResultItem param = new CalResultItem(itemEnum);
        param.setItemId(itemId);
        param.setProrateType(prorateType);
        param.setDataShowType(dataShowType);
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        // 非币别类型的：金额为0，币别为0，无汇率
        param.setOriAmountValue(BigDecimal.ZERO);
        // 币种id
        param.setOriCurrencyId(0L);
        param.setExRateType(Boolean.FALSE);
        param.setExRateValue(BigDecimal.ZERO);
        return param;
    }

    /**
     * 获取核算人员
     *
     * @param calPersonIds 核算人员id列表
     * @param calTaskId    核算任务id
     */
    private DynamicObjectCollection getCalPersonRelationData(List<Long> calPersonIds, Long calTaskId) {
        // Reads only hsas_calperson rows whose id is in the list and whose task matches, so
        // persons outside this task are absent from calPersonData. The selected fields feed the
        // salary file map, the insurance fetch, the pre-tax result lookup and the later services.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("caltask", "=", calTaskId));
        String selectProperties = "id,caltask.id,salaryfile.id,employee.id,salaryfile.employee.id,calresultid,personhrv.id,personhrv.personindexid,personhrv.boid";
        return calTableHelper.queryOriginalCollection(selectProperties, new QFilter[]{filter});
    }


    /**
     * 取数逻辑-薪酬项目结果
     */
    private void fetchSalaryItemResultValue(List<String> slUniqueCodeList, DynamicObjectCollection calPersonList) {

        logger.info("fetchSalaryItemResultValue begin,calBatchId={},traceId={}", calParam.getCalBatchId(), traceId);
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }
        Long calTaskId = Long.valueOf(calParam.getCalTaskId());
        Map<String, InsuranceItemMapping> insuranceItemMap = calParam.getCalParamMap().getInsuranceItemMap();

        // In any run other than afterTaxCal, insurance data is first rolled back for the persons,
        // then fetched again when insurance items are configured. The method returns right after,
        // so pre-tax results are read only in an after-tax run.
        if (!"afterTaxCal".equals(calParam.getCalType())) {
            InsuranceHelper.rollbackInsuranceData(calPersonIdList);
            // 社保缴纳类型取数
            if (insuranceItemMap.size() > 0) {
                Map<String, SalaryItemVO> uniqueCodeMap = calParam.getUniqueCodeMap();
                Date payrolldate = calParam.getCalParamMap().getPayrolldate();
                // Salary file ids are resolved to item id sets before the insurance fetch. Any
                // failure there is logged and rethrown as KDBizException carrying its message.
                List<Long> salaryFileIdList = calPersonList.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
                Map<Long, HashSet<Long>> fileItemMap = null;
                try {
                    fileItemMap = SalaryCalServiceHelper.getFileSalaryItemMap(calParam.getCalParamMap(), salaryFileIdList);
                } catch (Throwable ex) {
                    logger.error(ex);
                    throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
                }
                insuranceCalpersonMap = InsuranceHelper.fetchInsuranceData(calPersonList, insuranceItemMap, slItemResultMap, payrolldate, calTaskId, uniqueCodeMap, fileItemMap);
            }
        }
        if (!"afterTaxCal".equals(calParam.getCalType())) {
            return;
        }

        // calresultid links each person to their row in hsas_caltable.
        List<Long> calResultIdList = calPersonList.stream().map(person -> person.getLong("calresultid")).collect(Collectors.toList());
        assemblePreTaxPersonResult(slUniqueCodeList, calResultIdList, calTaskId);
        logger.info("fetchSalaryItemResultValue end,calBatchId={},traceId={}", calParam.getCalBatchId(), traceId);
    }

    /**
     * 组装税后薪酬项结果
     */
    private void assemblePreTaxPersonResult(List<String> slUniqueCodeList, List<Long> calResultIdList, Long calTaskId) {
        if (SWCListUtils.isEmpty(slUniqueCodeList)) {
            return;
        }
        // Queries the persons' result rows for this task, limited to the requested salary item
        // codes. Each returned row carries one entry's fields with the row's calpersonid.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calResultIdList);
        filter.and("hsas_caltableentry.salaryitem.uniquecode", "in", slUniqueCodeList);
        filter.and("caltask.id", "=", calTaskId);

        String calTableFields = "id,calpersonid,hsas_caltableentry.salaryitem.uniquecode,hsas_caltableentry.salaryitem.datatype.id,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue," +
                "hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.slprorationindex,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate";
        DynamicObjectCollection calTableList = helper.queryOriginalCollection(calTableFields, new QFilter[]{filter});

        Map<String, Object> itemResultMap = null;
        Map<String, Map<String, Object>> itemSectionMap = null;
        Map<String, Object> dataRangeMap = null;

        for (DynamicObject calTable : calTableList) {
            // An index of 0 stores the value as person -> code -> value. Any other index stores it
            // as person -> code -> date-range key -> value, using the entry's own start and end
            // dates. This nests code before range, the reverse of itemSectionResultParamMap.
            if (0 == calTable.getInt("hsas_caltableentry.slprorationindex")) {
                itemResultMap = slItemResultMap.getOrDefault(calTable.getLong("calpersonid"), new HashMap<>(16));
                itemResultMap.put(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"), getSalaryItemValue(calTable));
                slItemResultMap.put(calTable.getLong("calpersonid"), itemResultMap);
                continue;
            }
            itemSectionMap = slItemSectionResultMap.getOrDefault(calTable.getLong("calpersonid"), new HashMap<>(16));
            dataRangeMap = itemSectionMap.getOrDefault(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"), new HashMap<>(16));

            String dataRange = CalUtils.getDataRange(calTable.getDate("hsas_caltableentry.slstartdate"), calTable.getDate("hsas_caltableentry.slenddate"));
            dataRangeMap.put(dataRange, getSalaryItemValue(calTable));
            itemSectionMap.put(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"), dataRangeMap);
            slItemSectionResultMap.put(calTable.getLong("calpersonid"), itemSectionMap);
        }
    }

    /**
     * 根据数据类型获取薪酬项目的值
     */
    private Object getSalaryItemValue(DynamicObject obj) {
        // Chooses the column by data type id: 1010 reads numvalue, 1020 calamountvalue, 1030
        // textvalue and 1050 datevalue. Any other id returns null.
        long dataType = obj.getLong("hsas_caltableentry.salaryitem.datatype.id");
        Object value = null;
        if (1010L == dataType) {
            value = obj.getBigDecimal("hsas_caltableentry.numvalue");
        } else if (1020L == dataType) {
            value = obj.getBigDecimal("hsas_caltableentry.calamountvalue");
        } else if (1030L == dataType) {
            value = obj.getString("hsas_caltableentry.textvalue");
        } else if (1050L == dataType) {
            value = obj.getDate("hsas_caltableentry.datevalue");
        }
        return value;
    }


    private Map<Long,Map<String,Object>> handleSpItemResult(DynamicObjectCollection calPersonData) {

        Map<Long, Map<String, Object>> spItemCalResultMap = new HashMap<>(16);

        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        List<String> spUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
        // Support item values are read only in an after-tax run with support item codes
        // configured; otherwise an empty map is returned.
        if (!"afterTaxCal".equals(calParam.getCalType()) || SWCListUtils.isEmpty(spUniqueCodeList)) {
            return spItemCalResultMap;
        }


        // Maps result row id to person id; if two persons share a result id, the first one is
        // kept.
        Map<Long, Long> calResultRelMap = calPersonData.stream().collect(Collectors.toMap(obj1 -> obj1.getLong("calresultid"), obj1 -> obj1.getLong("id"), (k1, k2) -> {
            return k1;
        }));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calResultRelMap.keySet());
        filter.and("caltask.id", "=", Long.parseLong(calParam.getCalTaskId()));
        filter.and("hsas_calspentry.supportitem.uniquecode", "in", spUniqueCodeList);

        String fields = "id,hsas_calspentry.supportitem.uniquecode,hsas_calspentry.supportitem.datatype.id,hsas_calspentry.sptextvalue," +
                "hsas_calspentry.spnumvalue,hsas_calspentry.spdatevalue";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});


        Map<String, Object> tempMap = null;
        for (DynamicObject obj : result) {
            // Rows whose id maps to no person are skipped. Each person's inner map is created on
            // first use and keyed by support item code.
            Long calPersonId = calResultRelMap.get(obj.getLong("id"));
            if (calPersonId == null) {
                continue;
            }
            tempMap = spItemCalResultMap.get(calPersonId);
            if (tempMap == null) {
                tempMap = new HashMap<>(16);
                spItemCalResultMap.put(calPersonId, tempMap);
            }
            tempMap.put(obj.getString("hsas_calspentry.supportitem.uniquecode"), getItemValue(obj));
        }

        return spItemCalResultMap;

    }


    /**
     * Numeric and date types read their own columns. Every other type id, including unknown ones,
     * is read as text.
     */
    private Object getItemValue(DynamicObject obj) {
        long dataTypeId = obj.getLong("hsas_calspentry.supportitem.datatype.id");
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            return obj.getBigDecimal("hsas_calspentry.spnumvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return obj.getDate("hsas_calspentry.spdatevalue");
        } else {
            return obj.getString("hsas_calspentry.sptextvalue");
        }
    }


}
