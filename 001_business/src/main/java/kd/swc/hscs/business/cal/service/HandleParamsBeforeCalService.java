/*
 * Builds the CalParamCacheInfo bundle that a payroll calculation reads, and stores it in an
 * application cache per record and calculation type, so a repeated call returns it without new
 * queries. handleParamsBeforCal loads the calculation task and copies its fields. It then adds
 * rule data, resolves salary, business and support items, matches accumulators and rewrites the
 * task's accumulator relation rows, adds formula-only accumulators, and finally resolves fetch
 * configurations recursively. The steps pass data through the bundle: earlier ones append fetch
 * item and salary item codes that later ones read, so their order matters. The fetch-config
 * recursion shares path lists, result maps and an instance-level set of in-progress config ids.
 */
package kd.swc.hscs.business.cal.service;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.HandleCalParamsHelper;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchConfigFilterInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;
import kd.swc.hscs.common.vo.fetch.FetchSortedInfo;
import kd.swc.hscs.common.vo.fetch.FilterEntryInfo;

/**
 * 计算引擎-计算前各种数据加工处理，放到此类中
 * 目前主要处理
 * 累计信息
 * 辅助项目
 *
 */
public class HandleParamsBeforeCalService {

    private static final Log log = LogFactory.getLog(HandleParamsBeforeCalService.class);

    // Ids of the fetch configs whose assembly is in progress further up the recursion.
    private final Set<Long> assemblingConfigIds = new HashSet<>(16);

    /**
     * Returns the cached bundle when one exists, otherwise builds it and caches it. The cache
     * region and key both include the record id, and the key also includes calType. For example,
     * recordId 42 and calType "afterTaxCal" give region "SWC_CAL_42" and key
     * "CALPARAM_42_afterTaxCal", so each calculation type of a record is prepared once. When any
     * step throws, the exception propagates and nothing is cached, because the put is the last
     * step.
     */
    public CalParamCacheInfo handleParamsBeforCal(Long calTaskId, Long recordId, String calType) throws Exception {
        log.info("handleParamsBeforCal  start, calTaskId = {},recordId = {},calType={}",
                calTaskId, recordId, calType);
        // The same per-record region also supplies calversionno below, so a version stored there
        // by the run takes effect for every calculation type of that record.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        String calParamCacheKey = String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, calType);
        // 已缓存则直接返回
        CalParamCacheInfo calParamInfo = appCache.get(calParamCacheKey, CalParamCacheInfo.class);
        // A hit returns the stored object as it is. Configuration changed after the first call for
        // this key is not seen until the cache entry is gone.
        if (calParamInfo != null) {
            return calParamInfo;
        }
        // calType is set first because only a fresh bundle reaches here, and later steps such as
        // accumulator matching branch on the type passed in alongside it.
        calParamInfo = new CalParamCacheInfo();
        calParamInfo.setCalType(calType);
        // The task row supplies every value the later steps read: dates, country, org, rule
        // version, version number and currency precision. Any property read from it must be listed
        // in getCalTaskInfo's field string.
        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);
        // 薪酬计算任务缓存
        handleCalPayRollTask(calTaskInfo, calParamInfo);

        // A version number held in the per-record cache takes precedence. Only when it is null or
        // empty does the task's own calversionno apply.
        String calVersionNo = appCache.get("calversionno", String.class);
        if (SWCStringUtils.isEmpty(calVersionNo)) {
            calVersionNo = calTaskInfo.getString("calversionno");
        }

        // 计算规则数据缓存
        HandleCalParamsHelper.dealCalRuleDataAndCacheCalParam(calParamInfo,
                calTaskInfo.getLong("calrulev.id"),
                calVersionNo, calTaskInfo.getLong("country.id"),
                calTaskInfo.getLong("org.id"));
        // Currency precision is handed to salary item loading, where items shown as amounts use it
        // instead of their own scale. The steps that follow run in a fixed order. Salary and
        // business item ids feed accumulator matching. Matching and handleAccumulator append
        // start-date, dimension and after-tax salary codes. handleAccumulator skips accumulators
        // that matching already took. Fetch configurations come last, so every appended fetch item
        // code is resolved.
        int amtPrecision = calTaskInfo.getInt("payrollgroupv.currency.amtprecision");

        // 薪酬项目 为配置的薪酬项目的数据缓存
        List<Long> salaryItemIdList = cacheSalaryItemRelationMap(calParamInfo, amtPrecision);
        // 业务项目 获取业务项目数据
        List<Long> bizItemIdList = handleBsItem(calParamInfo);
        // 支撑项目 获取支撑项目数据
        handleSpItem(calParamInfo);
        // 累计项 匹配有效累计项 包括业务项目累计项和薪资项目累计项
        matchAccumulator(calTaskInfo, salaryItemIdList, bizItemIdList, calParamInfo, calType);
        // 累计信息缓存
        handleAccumulator(calParamInfo);

        // 取数配置 取数配置关联数据缓存
        handleFTItemData(calParamInfo);
        // 缓存计算前的数据
        appCache.put(calParamCacheKey, calParamInfo);
        log.info("handleParamsBeforCal end, calTaskId = {},recordId = {},calType = {}",
                calTaskId, recordId, calType);
        return calParamInfo;
    }

    /**
     * 处理累计信息
     */
    private void handleAccumulator(CalParamCacheInfo calParamInfo) {
        // Adds accumulators that the bundle names by unique code (typically those referenced by
        // formulas) but that matching did not take. Each becomes a formula-only AccInfo with no
        // members. Its start-date and dimension fetch items join the bundle's fetch item codes,
        // which handleFTItemData resolves afterwards.
        log.info("handleAccumulator start");
        // With no referenced accumulator codes there is nothing to add, and the bundle's
        // accumulator list stays as matching left it.
        if (SWCListUtils.isEmpty(calParamInfo.getAccUniqueCodeList())) {
            return;
        }
        // Drops codes already matched or taken over as pre-tax accumulators, so no accumulator
        // appears twice in the bundle.
        List<String> accUniqueCodeList = filterAccData(calParamInfo);
        if (SWCListUtils.isEmpty(accUniqueCodeList)) {
            return;
        }

        DynamicObject[] accData = getAccInfoDataByUniqueCode(accUniqueCodeList);
        if (accData == null || accData.length == 0) {
            return;
        }

        AccInfo accInfo = null;
        // One AccInfo per row; accMemberList is created fresh for each and stays empty, because
        // these accumulators are not matched against item members.
        List<AccInfo> accList = new ArrayList<>(10);
        List<AccMemberInfo> accMemberList = null;
        List<String> fetchItemCodeList = calParamInfo.getFetchItemCodeList();
        for (DynamicObject obj : accData) {
            accMemberList = new ArrayList<>(10);
            accInfo = AccService.getAccInfoObj(obj);
            accInfo.setOnlyFormulaUse(true);
            // For example, a start-date item code "X" not yet in the list is appended once. A code
            // already present, or an empty code, adds nothing. AccService.setAccDimensionInfoList
            // may append further dimension item codes to the same list.
            if (SWCStringUtils.isNotEmpty(accInfo.getStartDateItemCode())
                    && !fetchItemCodeList.contains(accInfo.getStartDateItemCode())) {
                fetchItemCodeList.add(accInfo.getStartDateItemCode());
            }
            AccService.setAccDimensionInfoList(accInfo, obj, fetchItemCodeList);
            accInfo.setMemberInfoList(accMemberList);
            accList.add(accInfo);
        }

        // Appends to the accumulators matched earlier rather than replacing them; when matching
        // left no list, the new list is stored as it is.
        List<AccInfo> existList = calParamInfo.getAccInfoList();
        if (existList != null) {
            existList.addAll(accList);
        } else {
            existList = accList;
        }
        calParamInfo.setAccInfoList(existList);
        calParamInfo.setFetchItemCodeList(fetchItemCodeList);
        log.info("handleAccumulator end");
    }

    /**
     * 根据累计项编码获取累计项数据
     *
     * @param accUniqueCodeList 累计项编码集合
     * @return 累计项动态对象集合
     */
    private DynamicObject[] getAccInfoDataByUniqueCode(List<String> accUniqueCodeList) {
        // Selects the same properties as getAccumulatorData, so AccService can build AccInfo from
        // rows of either query. Unlike that query, it filters only by unique code, with no
        // country, status, enable or member-date condition.
        SWCDataServiceHelper accHelper = new SWCDataServiceHelper("hsas_accumulator");
        String fields = "id,updatestrategy,periodtype,startdatetype,startdate,uniquecode,datatype,dataprecision,"
                + "dataround,startdateitem,startmonth,startday,bsedstrategy,accdimension,"
                + "accdimitementry.dimitemtype,accdimitementry.fetchitem,accmemberentry.membertype,"
                + "accmemberentry.salaryitem,accmemberentry.bizitem,accmemberentry.accmemstartdate,"
                + "accmemberentry.accmemenddate,accmemberentry.operator,accmemberentry.accpercenttype,accmemberentry.percentfixval";
        QFilter filter = new QFilter("uniquecode", "in", accUniqueCodeList);
        return accHelper.query(fields, new QFilter[]{filter});
    }

    /**
     * 为避免重复处理税后累计数据
     * 过滤已经处理过的数据
     *
     * @param calParamInfo 缓存数据
     * @return 待处理的累计数据编码集合
     */
    private List<String> filterAccData(CalParamCacheInfo calParamInfo) {
        // Collects unique codes from both earlier sources: the pre-tax map filled by
        // getExistPreAccId and the list filled by matchAccumulator. Either one may be null and is
        // then ignored.
        Set<String> matchAccInfoSet = new HashSet<>(16);
        if (calParamInfo.getPreTaxAccMap() != null) {
            matchAccInfoSet.addAll(
                    calParamInfo.getPreTaxAccMap().values().stream().map(AccInfo::getUniqueCode).collect(Collectors.toSet()));
        }
        if (calParamInfo.getAccInfoList() != null) {
            matchAccInfoSet.addAll(
                    calParamInfo.getAccInfoList().stream().map(AccInfo::getUniqueCode).collect(Collectors.toSet()));
        }
        // Keeps the order of the requested codes. For example, requested [A, B, C], with B in the
        // pre-tax map and A in the matched list, returns [C].
        return calParamInfo.getAccUniqueCodeList().stream().filter(obj -> !matchAccInfoSet.contains(obj)).collect(Collectors.toList());
    }

    /**
     * Copies task values into a string-keyed map under the names the engine reads, and sets the
     * dates directly on the bundle. The exchange-rate, start and end dates enter the map as
     * yyyy-MM-dd strings, while start and end dates are also stored as Date values. number,
     * periodtype, period and both pay group ids are stored as the raw values from get; the rest
     * are read with getLong.
     */
    private void handleCalPayRollTask(DynamicObject calTaskInfo, CalParamCacheInfo calParamInfo) {
        Map<String, Object> calTaskMap = new HashMap<>(16);
        calTaskMap.put("number", calTaskInfo.get("number"));
        calTaskMap.put("periodtype", calTaskInfo.get("periodtype.id"));
        calTaskMap.put("period", calTaskInfo.get("period.id"));
        calTaskMap.put("payrollgroupId", calTaskInfo.get("payrollgroup.id"));
        calTaskMap.put("payrollgroupVId", calTaskInfo.get("payrollgroupv.id"));
        //计算币别
        calTaskMap.put("calCurrencyId", calTaskInfo.getLong("payrollgroupv.currency.id"));
        //汇率表
        calTaskMap.put("exratetableId", calTaskInfo.getLong("payrollgroupv.exratetable.id"));
        //汇率日期
        calTaskMap.put("exratedate", SWCDateTimeUtils.format(calTaskInfo.getDate("exratedate"), "yyyy-MM-dd"));
        //业务开始日
        calTaskMap.put("startdate", SWCDateTimeUtils.format(calTaskInfo.getDate("startdate"), "yyyy-MM-dd"));
        //业务结束日
        calTaskMap.put("enddate", SWCDateTimeUtils.format(calTaskInfo.getDate("enddate"), "yyyy-MM-dd"));
        calTaskMap.put("payrollsceneId", calTaskInfo.getLong("payrollscene.id"));
        //薪酬计算频率
        calTaskMap.put("calfrequencyId", calTaskInfo.getLong("calfrequency.id"));
        //计算频率系数
        calTaskMap.put("coefficient", calTaskInfo.getLong("calfrequency.coefficient"));

        // The map is attached after it is fully filled, and the proration flag is taken as the raw
        // ishandleproration string.
        calParamInfo.setCalTaskMap(calTaskMap);
        calParamInfo.setStartDate(calTaskInfo.getDate("startdate"));
        calParamInfo.setEndDate(calTaskInfo.getDate("enddate"));
        calParamInfo.setPayDate(calTaskInfo.getDate("paydate"));
        calParamInfo.setPayrolldate(calTaskInfo.getDate("payrolldate"));
        calParamInfo.setProrationCal(calTaskInfo.getString("ishandleproration"));
    }

    /**
     * 获取任务数据
     */
    public static DynamicObject getCalTaskInfo(Long calTaskId) {
        // Loads one task row by id with a fixed property list. Every property that this class
        // later reads from the row must appear in it, for example
        // payrollgroupv.currency.amtprecision for salary item scale and calversionno for the
        // version fallback.
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,name,tasktype,calrulev.id,startdate,enddate,country.id,ishandleproration,paydate,periodtype.id,period.id,payrollgroup.id,payrollgroupv.id,payrollgroupv.currency.id,payrollgroupv.exratetable.id,exratedate,payrollgroupv.currency.amtprecision,calfrequency.id,calfrequency.coefficient,payrollscene.id,calversionno,org.id,calrulev.opentaxcal,payrolldate";
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * 支撑项目
     *
     * @param calParamCacheInfo 缓存的参数
     */
    private void handleSpItem(CalParamCacheInfo calParamCacheInfo) {
        // The support item codes are those already present in the bundle once rule data has been
        // added. Without any, none of the three support maps is set on the bundle.
        List<String> spUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
        if (SWCListUtils.isEmpty(spUniqueCodeList)) {
            log.info("no spItem data");
            return;
        }
        SWCDataServiceHelper spHelper = new SWCDataServiceHelper("hsbs_supportitem");
        QFilter filter = new QFilter("uniquecode", "in", spUniqueCodeList);
        String selectFields = "id,uniquecode,name,datatype.id,defaultvalue,datatype.storagetype,dataprecision.id,dataprecision.scale,dataround.id,datalength";
        DynamicObjectCollection spData = spHelper.queryOriginalCollection(selectFields, new QFilter[]{filter});
        //缓存支撑项基础数据
        Map<String, Object> spDataMap = new HashMap<>(16);
        // 缓存支撑项缓存
        Map<String, CalResultItem> spDataResultMap = new HashMap<>(16);
        // 支撑项信息
        Map<String, ItemInfo> spItemInfoMap = new HashMap<>(16);
        // Fills three maps keyed by unique code: the default value, a SUPPORTITEM result
        // placeholder carrying the item id, prorate type "0" and storage type, and the item's
        // ItemInfo. When two rows share a code, the later row overwrites the earlier entries.
        for (DynamicObject spItem : spData) {
            String uniquecode = spItem.getString("uniquecode");
            Object value = spItem.get("defaultvalue");
            long dataTypeId = spItem.getLong("datatype.id");
            //支撑项数值型、金额型、日期型,默认值为""的话转化为null
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()
                    || dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // Applies to numeric, amount and date types only. For example, an amount item
                // whose default is "" is cached with value null, while a text item with default ""
                // keeps "".
                value = "".equals(value) ? null : value;
            }
            spItemInfoMap.put(uniquecode, createItemInfoObj(spItem));
            spDataMap.put(uniquecode, value);
            // Each support item gets its own placeholder; later calculation steps fill results
            // into these objects by unique code.
            CalResultItem param = new CalResultItem(CalResultItemEnum.SUPPORTITEM);
            param.setItemId(spItem.getLong("id"));
            param.setProrateType("0");
            param.setDataShowType(spItem.getString("datatype.storagetype"));
            spDataResultMap.put(uniquecode, param);
        }
        calParamCacheInfo.setSpMap(spDataMap);
        calParamCacheInfo.setSpResultMap(spDataResultMap);
        calParamCacheInfo.setSpItemInfoMap(spItemInfoMap);
    }

    /**
     * collection 转 ItemInfo
     */
    private ItemInfo createItemInfoObj(DynamicObject spItem) {
        // Reads only properties named in handleSpItem's select list; a property added here must be
        // added there too.
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.setId(spItem.getLong("id"));
        itemInfo.setName(spItem.getString("name"));
        itemInfo.setUniqueCode(spItem.getString("uniquecode"));
        itemInfo.setDataTypeId(spItem.getLong("datatype.id"));
        itemInfo.setShowType(spItem.getString("datatype.storagetype"));
        itemInfo.setDataPrecisionId(spItem.getLong("dataprecision.id"));
        itemInfo.setScale(spItem.getInt("dataprecision.scale"));
        itemInfo.setDataLength(spItem.getInt("datalength"));
        itemInfo.setDataroundId(spItem.getLong("dataround.id"));
        return itemInfo;
    }

    /**
     * 缓存取数配置相关的数据
     * 逐级递归查询
     */
    public void handleFTItemData(CalParamCacheInfo calParam) throws Exception {
        // Resolves every fetch configuration behind the requested fetch item codes, following
        // filter conditions, date items and nested fetch items recursively. It records the order
        // of visits as a '#'-joined path and stores the configs and lookup maps on the bundle.
        log.info("handleDataReader_begin");

        List<String> fetchItemCodeList = calParam.getFetchItemCodeList();
        log.info("fetchItemCodeList:{}", fetchItemCodeList.toString());
        // The codes come from rule data and earlier steps. An empty list means no fetch
        // configuration is resolved and none of the fetch fields of the bundle is set.
        if (SWCListUtils.isEmpty(fetchItemCodeList)) {
            return;
        }

        // 复制一份取数项编码列表，后续处理会向其中追加
        List<String> calFetchItemCodeList = new ArrayList<>(10);
        // Recursive assembly appends codes only to this copy. The bundle's own list keeps its
        // earlier content, while the code-to-id map set below is built from the copy.
        calFetchItemCodeList.addAll(fetchItemCodeList);

        // 存放 新增的取数项配置信息list(配置信息中包含filterInfo)  是计算取数
        List<CalFetchConfigInfo> fetchConfigInfoList = new ArrayList<>(10);
        // 存放 新增的取数项配置信息list(配置信息中包含filterInfo)   是算中取数
        List<CalFetchConfigInfo> calingFetchConfigInfoList = new ArrayList<>(10);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Only enabled configuration item rows for the originally requested codes start the
        // recursion; nested configurations are found inside assembleFetchConfig.
        QFilter filter = new QFilter("fetchitem.uniquecode", "in", fetchItemCodeList);
        filter.and("enable", "=", "1");
        // Each row links a fetch item to one config of the three kinds; getConfigIdByType later
        // reads the config id from the column that matches configtype.
        String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype,fetchconfig.issyspreset";
        DynamicObject[] objs = helper.query(fields, new QFilter[]{filter});
        // 取数配置关联取数项目结果集为空
        if (objs == null || objs.length == 0) {
            log.info("取数配置关联取数项目数据为空");
            return;
        }
        log.info("fetchConfigItem_objs_size:{}", objs.length);
        Map<Long, CalFetchConfigInfo> configInfoMap = new HashMap<>(16);
        // 存放取数配置路径
        List<String> configIdList = new ArrayList<>(10);
        // 存放基于过滤字段的取数配置路径
        List<String> filterConfigIdList = new ArrayList<>(10);
        Set<String> fieldFetchItem = new HashSet<>(16);
        //取数项数据类型 Map
        Map<String, String> fetchItemDataTypeMap = new HashMap<>(16);
        // The top-level call uses filterConfig false, so these configs go on the main path.
        // Configs reached through filter conditions or date items are placed on the filter path
        // instead.
        assembleFetchConfig(false, fetchItemDataTypeMap,
                fieldFetchItem, configIdList,
                filterConfigIdList, configInfoMap,
                objs, calFetchItemCodeList);

        // 按照取数方式进行划分
        for (Map.Entry<Long, CalFetchConfigInfo> entry : configInfoMap.entrySet()) {
            //算中取数
            if (entry.getValue().getCalculationfetch() != null && entry.getValue().getCalculationfetch()) {
                // A config goes into the in-calculation list only when calculationfetch is true;
                // null or false puts it in the regular list. Both lists follow HashMap iteration
                // order, not the order in which configs were found.
                calingFetchConfigInfoList.add(entry.getValue());
            } else {//计算取数
                fetchConfigInfoList.add(entry.getValue());
            }
        }
        //去重，保留每个id最后出现的位置
        List<String> filterConfigList = removeRepeat(filterConfigIdList);
        log.info("calConfigPath:{},filterConfigPath:{}", configIdList, filterConfigList);
        // For example, main path [11, 12] and filter path [30] give "11#12#30".
        String pathSb = assembleConfigPath(configIdList, filterConfigList);
        //取数项编码 -> 取数配置信息
        Map<String, CalFetchConfigInfo> fetchItemConfigMap = new HashMap<>(16);
        // 取数项编码 -> 取数项id
        Map<String, Long> fetchItemCodeIdMap = assembleFetchItemCodeIdMap(calFetchItemCodeList);
        //缓存取数配置数据 Map<取数项编码,取数配置信息>
        assembleFetchItemConfigMap(fetchItemConfigMap, fetchConfigInfoList, calingFetchConfigInfoList);
        log.info("fetchItemConfigMap:{}", SWCJSONUtils.toString(fetchItemConfigMap));
        // The two config lists, the path and the three maps are set together here; an early return
        // leaves every one of them untouched on the bundle.
        calParam.setCalFetchConfigList(fetchConfigInfoList);
        calParam.setCalingFetchConfigList(calingFetchConfigInfoList);
        calParam.setCalConfigPath(pathSb);
        // Built from the grown copy, so codes added during recursion, such as date items and
        // condition items, also get ids.
        calParam.setFetchItemCodeIdMap(fetchItemCodeIdMap);
        calParam.setFetchItemConfigMap(fetchItemConfigMap);
        calParam.setFetchItemDataTypeMap(fetchItemDataTypeMap);
    }

    /**
     * Keeps each id at its last position. For example, [5, 7, 5, 9, 7] is scanned from the end
     * into [7, 9, 5], then reversed to [5, 9, 7]. Each contains check scans the result list, so
     * the cost grows with the square of the size.
     */
    private List<String> removeRepeat(List<String> filterConfigIdList) {
        List<String> list = new ArrayList<>(10);
        for (int i = filterConfigIdList.size() - 1; i >= 0; i--) {
            String id = filterConfigIdList.get(i);
            if (!list.contains(id)) {
                list.add(id);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * 组装配置路径，取数配置id以#拼接，过滤条件取数配置id追加在后
     */
    private String assembleConfigPath(List<String> configIdList, List<String> filterConfigIdList) {
        // For example, [11, 12] and [30, 31] give "11#12#30#31". Every filter id is preceded by
        // '#', so an empty first list with [30] gives "#30", and two empty lists give "".
        StringBuilder pathSb = new StringBuilder();
        for (String configId : configIdList) {
            if (pathSb.length() > 0) {
                pathSb.append('#');
            }
            pathSb.append(configId);
        }
        if (filterConfigIdList.size() > 0) {
            for (String filterConfigId : filterConfigIdList) {
                pathSb.append('#').append(filterConfigId);
            }
        }
        return pathSb.toString();
    }

    /**
     * 缓存取数配置数据 Map<取数项编码,取数配置信息>
     *
     * @param fetchItemConfigMap             key 取数项编码 value 对应的取数配置信息
     * @param fetchConfigInfoList            计算取数的取数配置
     * @param calingFetchConfigInfoList      算中取数的取数配置
     */
    private void assembleFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap,
                                            List<CalFetchConfigInfo> fetchConfigInfoList,
                                            List<CalFetchConfigInfo> calingFetchConfigInfoList) {
        // Regular configs are copied in before in-calculation ones, which fixes the order used
        // when codes collide below.
        List<CalFetchConfigInfo> tempConfigList = new ArrayList<>(10);
        // 该变量只为合并计算取数和算中取数的所有的取数对象数据
        tempConfigList.addAll(fetchConfigInfoList);
        tempConfigList.addAll(calingFetchConfigInfoList);
        // Maps each fetch item code to the config that produces it. Select types "0" and "2" use
        // the field list, and "1" uses the result match items. Within the merged list the later
        // config wins, so for a code produced by both kinds of config the in-calculation one ends
        // up in the map.
        for (CalFetchConfigInfo config : tempConfigList) {
            String selectType = config.getSelectType();
            // 普通取数 || 自定义取数存储
            if ((SWCStringUtils.equals("0", selectType)
                    || SWCStringUtils.equals("2", selectType))
                    && !SWCListUtils.isEmpty(config.getFieldInfoList())) {
                List<FetchFieldInfo> fieldInfoList = config.getFieldInfoList();
                for (FetchFieldInfo field : fieldInfoList) {
                    fetchItemConfigMap.put(field.getFetchItemCode(), config);
                }
            }
            // 薪酬结果取数
            if (SWCStringUtils.equals("1", selectType)
                    && !SWCListUtils.isEmpty(config.getResultMatchItemInfo())) {
                List<CalResultMatchItemInfo> resultMatchItemInfo = config.getResultMatchItemInfo();
                for (CalResultMatchItemInfo matchItemInfo : resultMatchItemInfo) {
                    fetchItemConfigMap.put(matchItemInfo.getMatchFetchItemCode(), config);
                }
            }
        }
    }

    /**
     * 组装取数项编码与取数项id的映射
     *
     * @param fetchItemCodeList 取数项列表
     */
    private Map<String, Long> assembleFetchItemCodeIdMap(List<String> fetchItemCodeList) {
        // Looks up fetch items by unique code with no enable condition. An empty or missing result
        // gives an empty map.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("uniquecode", "in", fetchItemCodeList);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id,uniquecode", new QFilter[]{filter});
        if (objs == null || objs.size() == 0) {
            return new HashMap<>(0);
        }
        // toMap has no merge function, so two rows with the same unique code make it throw
        // IllegalStateException. Codes with no row are simply absent from the map.
        Map<String, Long> collect = objs.stream().collect(Collectors.toMap(sKey -> sKey.getString("uniquecode"), sValue -> sValue.getLong("id")));
        return collect;
    }

    /**
     * 组装取数配置数据
     *
     * @param filterConfig         是否为过滤条件取数配置，true 是 false 否
     * @param fetchItemDataTypeMap 当前算法中所关联的取数项类型
     * @param fieldFetchItem       已关联的取数项编码
     * @param configIdList         前端取数配置 所有配置路径保存id
     * @param filterConfigIdList   前端取数配置 被作为过滤条件取数配置调用的路径保存id
     * @param configInfoMap        当前算法中所有关联的取数配置的信息集合 Map<取数配置id, 实体对象>
     * @param objs                 当前取数项查询到的所有取数配置
     * @param fetchItemCodeList    需要取数的取数项编码
     */
    private void assembleFetchConfig(boolean filterConfig,
                                     Map<String, String> fetchItemDataTypeMap,
                                     Set<String> fieldFetchItem,
                                     List<String> configIdList,
                                     List<String> filterConfigIdList,
                                     Map<Long, CalFetchConfigInfo> configInfoMap,
                                     DynamicObject[] objs,
                                     List<String> fetchItemCodeList) {
        // 保存 当前取数项目 关联的取数配置id及配置类型
        Map<Long, String> configMap = new HashMap<>(16);
        // 一个取数项目可能有多个取数配置
        for (DynamicObject singleObj : objs) {
            // Rows are reduced to distinct config ids, keeping the config type of the first row
            // for each id. A row with an unknown config type yields id 0.
            long configId = getConfigIdByType(singleObj);
            String configType = singleObj.getString("configtype");
            if (!configMap.containsKey(configId)) {
                configMap.put(configId, configType);
            }
        }

        // The map is a HashMap, so sibling configs are visited in hash order, and that also fixes
        // their order on the path.
        for (Map.Entry<Long, String> entry : configMap.entrySet()) {
            Long configId = entry.getKey();
            String configType = entry.getValue();
            // Recorded on the path before the cycle check, so a config that closes a cycle still
            // appears on the path, or, in a filter call, is moved to the filter path.
            addConfigToPathList(filterConfig, configIdList, filterConfigIdList, configId + "");
            log.info("configList:{},filterConfigList:{}", configIdList, filterConfigIdList);
            // A config reached again while its own assembly is still running closes a cycle: it
            // keeps its place on the path but is not assembled again.
            if (!assemblingConfigIds.add(configId)) {
                continue;
            }
            // Removing the id in finally limits the guard to the current branch. The same config
            // reached later from a sibling branch is assembled again and its configInfoMap entry
            // replaced. For example, if A's filter references B and B references A, the inner
            // visit to A is skipped while A is in progress, but B is fully assembled.
            try {
                assembleSingleConfig(filterConfig,
                        fetchItemDataTypeMap, fieldFetchItem, configInfoMap,
                        configIdList, filterConfigIdList, configId, configType,
                        fetchItemCodeList);
            } finally {
                assemblingConfigIds.remove(configId);
            }
        }
    }

    /**
     * 缓存路径
     *
     * @param filterConfig       是否为过滤条件取数配置
     * @param configList         配置路径保存id
     * @param filterConfigIdList 被作为过滤条件取数配置调用的路径保存id
     * @param configId           前端取数配置 某个配置id
     * @return 配置id是否已在路径中
     */
    private boolean addConfigToPathList(boolean filterConfig, List<String> configList, List<String> filterConfigIdList, String configId) {
        // 处理取数配置过滤条件
        if (filterConfig) {
            // 已在配置路径中时，移到过滤条件路径的最前面
            if (configList.contains(configId)) {
                // In a filter call for a config already on the main path, the id leaves the main
                // path and goes to the front of the filter path. For example, main [11, 12] and
                // filter [30], called for 12, become main [11] and filter [12, 30].
                configList.remove(configId);
                filterConfigIdList.add(0, configId);
                return true;
            } else {
                // Otherwise a filter id is appended even when it is already present; removeRepeat
                // later keeps only its last position.
                filterConfigIdList.add(configId);
            }
        } else {
            // 循环引用取数项目重复问题
            if (configList.contains(configId)) {
                // Outside filter calls, a config already on the main path is not added again, so
                // revisiting it leaves the path unchanged.
                return true;
            } else {
                configList.add(configId);
            }
        }
        // 路径里不存在则return false
        return false;
    }

    /**
     * 根据配置类型获取相应类型取数配置的id
     *
     * @param config 取数配置
     * @return 配置类型对应的取数配置id，未知类型返回0
     */
    private long getConfigIdByType(DynamicObject config) {
        // The config type selects which reference column holds the config id; each row fills the
        // column for its own type.
        String configType = config.getString("configtype");
        if (SWCStringUtils.equals("0", configType)) {
            return config.getLong("fetchconfig.id");
        } else if (SWCStringUtils.equals("1", configType)) {
            return config.getLong("resultfetchconfig.id");
        } else if (SWCStringUtils.equals("2", configType)) {
            return config.getLong("custfetchconfig.id");
        } else {
            // An id of 0 is still placed on the path by assembleFetchConfig, but
            // assembleSingleConfig matches no branch for the unknown type, so nothing is assembled
            // for it.
            return 0L;
        }
    }

    /**
     * 组装其中的单个取数配置数据
     *
     * @param filterConfig         是否为过滤条件取数配置，true 是 false 否
     * @param fetchItemDataTypeMap 当前算法中所关联的取数项类型
     * @param fieldFetchItem       已关联的取数项编码
     * @param configInfoMap        当前算法中所有关联的取数配置的信息集合 Map<取数配置id, 实体对象>
     * @param configIdList         前端取数配置 所有配置路径保存id
     * @param filterConfigIdList   前端取数配置 被作为过滤条件取数配置调用的路径保存id
     * @param configId             取数配置id
     * @param configType           取数配置类型
     * @param fetchItemCodeList    需要取数的取数项编码
     */
    private void assembleSingleConfig(boolean filterConfig,
                                      Map<String, String> fetchItemDataTypeMap,
                                      Set<String> fieldFetchItem,
                                      Map<Long, CalFetchConfigInfo> configInfoMap,
                                      List<String> configIdList,
                                      List<String> filterConfigIdList,
                                      Long configId,
                                      String configType,
                                      List<String> fetchItemCodeList) {
        // The three tests below compare against distinct values, so at most one builder runs; any
        // other type assembles nothing and leaves configInfoMap unchanged.
        log.info("assembleSingleConfig_configType:{},configId:{}", configType, configId);
        // 0-普通取数
        // 1-薪酬结果取数
        // 2-自定义取数
        if (SWCStringUtils.equals("0", configType)) {
            assembleSingleFetchConfig(filterConfig,
                    fetchItemDataTypeMap, fieldFetchItem,
                    configInfoMap, configIdList, filterConfigIdList, configId, fetchItemCodeList);
        }
        if (SWCStringUtils.equals("1", configType)) {
            assembleSingleResultFetchConfig(filterConfig,
                    fetchItemDataTypeMap, fieldFetchItem,
                    configInfoMap, configIdList, filterConfigIdList, configId, fetchItemCodeList);
        }
        if (SWCStringUtils.equals("2", configType)) {
            assembleSingleCustFetchConfig(filterConfig,
                    fetchItemDataTypeMap, fieldFetchItem,
                    configInfoMap, configIdList, filterConfigIdList, configId, fetchItemCodeList);
        }
    }

    /**
     * 取普通取数配置数据
     */
    private void assembleSingleFetchConfig(boolean filterConfig,
                                           Map<String, String> fetchItemDataTypeMap,
                                           Set<String> fieldFetchItem,
                                           Map<Long, CalFetchConfigInfo> configInfoMap,
                                           List<String> configIdList,
                                           List<String> filterConfigIdList,
                                           Long configId,
                                           List<String> fetchItemCodeList) {
        // 普通取数为根据取数项获取到的取数配置 单个取数配置id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfig");
        // Only an enabled config is read. A disabled or missing one returns without a
        // configInfoMap entry, although its id is already on the path.
        QFilter filter = new QFilter("id", "=", configId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        String queryFields = "sumfetch,name,number,masterid,dimensionality,fetchmethod,fetchsource.name,fetchsource.number,calculationfetch,fetchfieldentry.id,fetchfieldentry.field,fetchfieldentry.fieldname,fetchfieldentry.datatype,fetchfieldentry.sumtype,relationentity.filterfield,relationentity.filterfieldname,relationentity.filterdatatype,relationentity.condition,relationentity.comparevalue,relationentity.valuetype,relationentity.conditionnumber,fetchsortentry.sortfield,fetchsortentry.sortfieldname,fetchsortentry.sorttype,conditionlogictype,conditionlogiccode,proration,prorationstartfield,prorationendfield";
        DynamicObject fetchConfig = helper.queryOne(queryFields, new QFilter[]{filter, enableFilter});
        if (fetchConfig == null) {
            log.info("fetchConfig is null");
            return;
        }
        CalFetchConfigInfo info = new CalFetchConfigInfo(fetchConfig.getLong("id"),
                fetchConfig.getString("number"),
                "0",
                fetchConfig.getString("fetchsource.number"),
                fetchConfig.getBoolean("calculationfetch"),
                fetchConfig.getString("dimensionality"),
                fetchConfig.getString("fetchmethod"));
        // Fields, sort entries and filter info are built into fresh containers and attached only
        // after the recursive filter handling has returned.
        List<FetchFieldInfo> fieldInfoList = new ArrayList<>(10);
        List<FetchSortedInfo> sortedInfoList = new ArrayList<>(10);
        FetchConfigFilterInfo filterInfo = new FetchConfigFilterInfo();
        // Fields are built first so that their fetch item codes are known before the filter
        // conditions are read, since a condition that references one of the config's own fetch
        // items is rejected.
        assembleFieldList(filterConfig, fetchItemDataTypeMap, fieldInfoList, fetchConfig, fetchItemCodeList);
        List<String> fieldItemCode = fieldInfoList.stream().map(FetchFieldInfo::getFetchItemCode).collect(Collectors.toList());
        // fieldFetchItem collects the field codes of every config visited in the whole assembly,
        // not just this one.
        fieldFetchItem.addAll(fieldItemCode);
        assembleSortedList(sortedInfoList, fetchConfig);
        // May recurse into assembleFetchConfig for configs referenced by conditions, so those
        // configs can enter configInfoMap before this one does.
        assembleConfigFilterInfo(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem,
                configInfoMap, configIdList, filterConfigIdList, fetchItemCodeList,
                "0", filterInfo, fetchConfig);
        info.setFieldInfoList(fieldInfoList);
        info.setSortedInfoList(sortedInfoList);
        info.setFilterInfo(filterInfo);
        info.setProration(fetchConfig.getBoolean("proration"));
        info.setProrationStartField(fetchConfig.getString("prorationstartfield"));
        info.setProrationEndField(fetchConfig.getString("prorationendfield"));
        info.setSumFetch(fetchConfig.getBoolean("sumfetch"));
        // Put last, after any recursion; assembling the same id again replaces the earlier entry.
        configInfoMap.put(configId, info);
    }

    /**
     * 取薪酬结果取数配置数据 及 薪酬结果取数项数据
     *
     * @param filterConfig         是否为过滤条件取数配置，true 是 false 否
     * @param fetchItemDataTypeMap 当前算法中所关联的取数项类型
     * @param fieldFetchItem       已关联的取数项编码
     * @param configInfoMap        当前算法中所有关联的取数配置的信息集合 Map<取数配置id, 实体对象>
     * @param configIdList         前端取数配置 所有配置路径保存id
     * @param filterConfigIdList   前端取数配置 被作为过滤条件取数配置调用的路径保存id
     * @param configId             取数配置id
     * @param fetchItemCodeList    需要取数的取数项编码
     */
    private void assembleSingleResultFetchConfig(boolean filterConfig,
                                                 Map<String, String> fetchItemDataTypeMap,
                                                 Set<String> fieldFetchItem,
                                                 Map<Long, CalFetchConfigInfo> configInfoMap,
                                                 List<String> configIdList,
                                                 List<String> filterConfigIdList,
                                                 Long configId,
                                                 List<String> fetchItemCodeList) {
        // 存放 薪酬结果取数为根据取数项获取到的取数配置
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
        // Matches the config either by its own id or by masterid, limited to enabled rows, and
        // only the first returned row is used. The configInfoMap entry is stored under the
        // requested configId, even when the row found is a different one sharing that masterid.
        QFilter filter = new QFilter("id", "=", configId);
        filter.or("masterid", "=", configId);

        QFilter enableFilter = new QFilter("enable", "=", "1");
        String queryFields = "name,number,masterid,selectlevel,datematch,startitem,enditem,calitemmatchentry.itemtype,scenelimit,calscene,calscene.basedata,datematchmethod,preperiodcount,calitemmatchentry.matchfetchitem.dataprecision,calitemmatchentry.matchfetchitem.dataround, calitemmatchentry.itemdatatype,calitemmatchentry.matchfetchitem,calitemmatchentry.handlestrategy,calitemmatchentry.fetchitementry,calitemmatchentry.salaryitementry,calitemmatchentry.supportitementry,calitemmatchentry.bizitementry";
        DynamicObject[] fetchConfigs =
                helper.query(queryFields, new QFilter[]{filter, enableFilter});
        if (fetchConfigs == null || fetchConfigs.length == 0) {
            return;
        }
        // The non-empty check above guarantees this element exists.
        DynamicObject fetchConfig = fetchConfigs[0];
        CalFetchConfigInfo info = new CalFetchConfigInfo(fetchConfig.getLong("id"),
                fetchConfig.getString("number"), "1",
                Boolean.FALSE, "0");
        FetchConfigFilterInfo filterInfo = new FetchConfigFilterInfo();
        List<CalResultMatchItemInfo> resultMatchItemList = new ArrayList<>(10);
        // Match items are built before the filter info so that fieldItemCode is known; match
        // entries of fetch item type recurse from inside this call.
        assembleMatchItemList(fetchItemDataTypeMap, fieldFetchItem,
                configInfoMap, configIdList, filterConfigIdList,
                fetchItemCodeList, resultMatchItemList, fetchConfig);
        // The matched fetch item codes stand in for field codes here, both for the shared set and
        // for the self-reference check in the filter assembly.
        List<String> fieldItemCode = resultMatchItemList.stream().map(CalResultMatchItemInfo::getMatchFetchItemCode).collect(Collectors.toList());
        fieldFetchItem.addAll(fieldItemCode);
        assembleConfigFilterInfo(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem,
                configInfoMap, configIdList, filterConfigIdList, fetchItemCodeList,
                "1", filterInfo, fetchConfig);
        info.setProration(false);
        info.setFilterInfo(filterInfo);
        info.setResultMatchItemInfo(resultMatchItemList);
        configInfoMap.put(configId, info);
    }

    /**
     * Only entries whose matched fetch item code is among the requested codes are kept. Each kept
     * entry yields a CalResultMatchItemInfo with the source item's id, code and data type, plus
     * precision and rounding from the matched fetch item. It also records the entry's item data
     * type under the matched code.
     */
    private void assembleMatchItemList(Map<String, String> fetchItemDataTypeMap, Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList, List<String> filterConfigIdList, List<String> fetchItemCodeList, List<CalResultMatchItemInfo> resultMatchItemList, DynamicObject fetchSingle) {
        // 根据关联数据进行遍历
        DynamicObjectCollection objs = fetchSingle.getDynamicObjectCollection("calitemmatchentry");
        if (objs == null || objs.size() == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (!fetchItemCodeList.contains(obj.getString("matchfetchitem.uniquecode"))) {
                continue;
            }
            CalResultMatchItemInfo matchItemInfo = new CalResultMatchItemInfo();
            matchItemInfo.setItemType(obj.getString("itemtype"));
            matchItemInfo.setItemId(getResultEntryItemIdCodeType(obj, "1"));
            matchItemInfo.setItemCode(getResultEntryItemIdCodeType(obj, "2"));
            matchItemInfo.setDataType(getResultEntryItemIdCodeType(obj, "3"));
            matchItemInfo.setMatchFetchItemId(obj.getString("matchfetchitem.id"));
            matchItemInfo.setMatchFetchItemCode(obj.getString("matchfetchitem.uniquecode"));
            matchItemInfo.setHandleStrategy(obj.getString("handlestrategy"));
            // 数值型精度
            matchItemInfo.setPrecision(ItemDataUtils.getScal(obj.getLong("matchfetchitem.dataprecision.id")));
            // ItemDataUtils turns the matched fetch item's precision and rounding references into
            // a scale and a RoundingMode for the engine.
            matchItemInfo.setDataRound(ItemDataUtils.getRoundingMode(obj.getLong("matchfetchitem.dataround.id")));
            resultMatchItemList.add(matchItemInfo);
            fetchItemDataTypeMap.put(obj.getString("matchfetchitem.uniquecode"),
                    obj.getString("itemdatatype"));
            // 查询取数匹配项目为取数项目时，递归查询数据
            if (SWCStringUtils.equals("4", obj.getString("itemtype"))) {
                // The source fetch item's enabled configuration item is assembled as a regular,
                // non-filter config. When none is found, no recursion happens and the match entry
                // is kept anyway.
                DynamicObject itemObj = getFetchConfigItemByItemId(obj.getLong("fetchitementry.id"));
                if (itemObj != null) {
                    assembleFetchConfig(false, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList,
                            configInfoMap,
                            new DynamicObject[]{itemObj},
                            fetchItemCodeList);
                }

            }
        }

    }

    /**
     * Picks the entry's source item by item type: "1" for salary, "2" for support, "3" for
     * business and "4" for fetch item. Request type "1" returns the id, "2" the unique code and
     * "3" the data type id. An unknown item type or request type returns "". The method is called
     * once per requested value, so the switch is evaluated three times per entry.
     */
    private String getResultEntryItemIdCodeType(DynamicObject fetchSingle, String type) {
        String itemType = fetchSingle.getString("itemtype");
        String itemId;
        String itemCode;
        String dataType;
        switch (itemType) {
            case "1":
                itemId = fetchSingle.getString("salaryitementry.id");
                itemCode = fetchSingle.getString("salaryitementry.uniquecode");
                dataType = fetchSingle.getString("salaryitementry.datatype.id");
                break;
            case "2":
                itemId = fetchSingle.getString("supportitementry.id");
                itemCode = fetchSingle.getString("supportitementry.uniquecode");
                dataType = fetchSingle.getString("supportitementry.datatype.id");
                break;
            case "3":
                itemId = fetchSingle.getString("bizitementry.id");
                itemCode = fetchSingle.getString("bizitementry.uniquecode");
                dataType = fetchSingle.getString("bizitementry.datatype.id");
                break;
            case "4":
                itemId = fetchSingle.getString("fetchitementry.id");
                itemCode = fetchSingle.getString("fetchitementry.uniquecode");
                dataType = fetchSingle.getString("fetchitementry.datatype.id");
                break;
            default:
                itemId = "";
                itemCode = "";
                dataType = "";
                break;
        }
        if (SWCStringUtils.equals("1", type)) {
            return itemId;
        } else if (SWCStringUtils.equals("2", type)) {
            return itemCode;
        } else if (SWCStringUtils.equals("3", type)) {
            return dataType;
        } else {
            return "";
        }
    }

    /**
     * 取过滤条件
     *
     * @param fieldItemCode        当前取数配置的取数项集合
     * @param fetchItemDataTypeMap 当前算法中所关联的取数项类型
     * @param fieldFetchItem       已关联的取数项编码
     * @param configInfoMap        当前算法中所有关联的取数配置的信息集合 Map<取数配置id, 实体对象>
     * @param configIdList         前端取数配置 所有配置路径保存id
     * @param filterConfigIdList   前端取数配置 被作为过滤条件取数配置调用的路径保存id
     * @param fetchItemCodeList    需要取数的取数项编码
     * @param fetchMethod          取数配置类型
     * @param filterInfo           前端取数配置 条件信息对象
     * @param fetchSingle          前端取数配置 单个取数配置记录信息
     */
    private void assembleConfigFilterInfo(List<String> fieldItemCode,
                                          Map<String, String> fetchItemDataTypeMap,
                                          Set<String> fieldFetchItem,
                                          Map<Long, CalFetchConfigInfo> configInfoMap,
                                          List<String> configIdList,
                                          List<String> filterConfigIdList,
                                          List<String> fetchItemCodeList,
                                          String fetchMethod,
                                          FetchConfigFilterInfo filterInfo,
                                          DynamicObject fetchSingle) {
        //普通取数
        if (SWCStringUtils.equals("0", fetchMethod)) {
            // The logic type and code are set before assembleFetchFilterEntryList runs, because it
            // reads the code to decide which conditions to keep.
            filterInfo.setConditionLogicType(fetchSingle.getString("conditionlogictype"));
            filterInfo.setConditionLogic(fetchSingle.getString("conditionlogiccode"));
            assembleFetchFilterEntryList(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem,
                    configInfoMap, configIdList, filterConfigIdList, fetchItemCodeList, filterInfo, fetchSingle);
        }

        //薪酬结果取数
        if (SWCStringUtils.equals("1", fetchMethod)) {
            // For result-based configs, the calculation scenes and the common date and level
            // settings are copied first, whichever date matching method applies.
            List<Long> calSceneList = assembleCalSceneList(fetchSingle);
            assembleResultFetchConfigFilterCommonInfo(filterInfo, fetchSingle, calSceneList);
            // With datematchmethod "1" the config relies on a count of previous periods. Any other
            // value uses the start and end date fetch items, handled below.
            if (SWCStringUtils.equals("1", fetchSingle.getString("datematchmethod"))) {
                filterInfo.setPrePeriodCount(fetchSingle.getInt("preperiodcount"));
            } else {
                // A fixed-size list of exactly the two date item codes; it is only read, never
                // resized.
                List<String> dateItemCodeList = Arrays.asList(fetchSingle.getString("startitem.uniquecode"), fetchSingle.getString("enditem.uniquecode"));
                log.info("薪酬结果取数配置关联条件取数项目:{}", dateItemCodeList);
                // The date item codes join the fetch codes only when at least one of them has an
                // enabled configuration item. Then both codes are added, each at most once, and
                // their configs are assembled as filter configs.
                DynamicObject[] objs = getFetchConfigItemByCodeList(dateItemCodeList);
                if (objs != null && objs.length > 0) {
                    for (String itemCode : dateItemCodeList) {
                        if (!fetchItemCodeList.contains(itemCode)) {
                            fetchItemCodeList.add(itemCode);
                        }
                    }
                    log.info("fetchItemCodeList_addFilterItemCode:{}", fetchItemCodeList);
                    // 将配置的起始日期所引用的取数配置也进行处理
                    assembleFetchConfig(true, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList, configInfoMap, objs, fetchItemCodeList);
                }
            }
        }

        //自定义取数
        if (SWCStringUtils.equals("2", fetchMethod)) {
            // The custom path comes from the config's fetchpath; input parameters then supply the
            // filter entries.
            filterInfo.setCustPath(fetchSingle.getString("fetchpath"));
            assembleCustFetchFilterEntryList(fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList, filterConfigIdList, fetchItemCodeList, filterInfo, fetchSingle);
        }
    }

    /**
     * Copies the result config's selection level, date matching, start and end item codes, scene
     * limit and matching method onto the filter info; the scene ids come from
     * assembleCalSceneList.
     */
    private void assembleResultFetchConfigFilterCommonInfo(FetchConfigFilterInfo filterInfo, DynamicObject fetchSingle, List<Long> calSceneList) {
        filterInfo.setSelectLevel(fetchSingle.getString("selectlevel"));
        filterInfo.setDateMatch(fetchSingle.getString("datematch"));
        filterInfo.setStartFetchItemCode(fetchSingle.getString("startitem.uniquecode"));
        filterInfo.setEndFetchItemCode(fetchSingle.getString("enditem.uniquecode"));
        filterInfo.setSceneLimit(fetchSingle.getString("scenelimit"));
        filterInfo.setCalScene(calSceneList);
        filterInfo.setDateMatchMethod(fetchSingle.getString("datematchmethod"));
    }

    /**
     * No enable condition applies, and only the unique code is selected. The caller uses it to
     * check whether a condition references one of the config's own fetch items.
     */
    private DynamicObject getFetchItemByCode(String itemCode) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("uniquecode", "=", itemCode);
        return helper.queryOne("uniquecode", new QFilter[]{filter});
    }

    /**
     * 根据支撑项编码查询支撑项
     *
     * @param itemCode 支撑项编码
     * @return 支撑项 动态对象
     */
    private DynamicObject getSpItemByCode(String itemCode) {
        // No enable condition applies; only the code and the default value are selected, and the
        // default value becomes the condition entry's support item default.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
        QFilter filter = new QFilter("uniquecode", "=", itemCode);
        return helper.queryOne("uniquecode,defaultvalue", new QFilter[]{filter});
    }

    /**
     * 取薪酬结果取数配置的计算场景限制信息
     *
     * @param fetchSingle 取数配置 单条记录对象
     * @return 计算场景id集合
     */
    private List<Long> assembleCalSceneList(DynamicObject fetchSingle) {
        // Each row of the multi-select scene collection gives its scene id through the fbasedataid
        // reference's primary key. An empty or missing collection yields an empty list.
        List<Long> list = new ArrayList<>(10);
        DynamicObjectCollection calscene = fetchSingle.getDynamicObjectCollection("calscene");
        // 若不为空，则返回基础资料id信息
        if (!(calscene == null || calscene.size() == 0)) {
            for (DynamicObject obj : calscene) {
                list.add((Long) obj.getDynamicObject("fbasedataid").getPkValue());
            }
            return list;
        }
        return list;
    }

    /**
     * 根据取数项目编码查询关联的取数配置
     *
     * @param dateItemCodeList 取数项目编码集合
     * @return 符合条件的 取数配置记录集合
     */
    private DynamicObject[] getFetchConfigItemByCodeList(List<String> dateItemCodeList) {
        // Returns every enabled configuration item row for the given codes. Unlike the top-level
        // query, fetchconfig.issyspreset is not selected; assembleFetchConfig reads only the
        // config type and the config id columns.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchitem.uniquecode", "in", dateItemCodeList);
        filter.and("enable", "=", "1");
        String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype";
        DynamicObject[] objs = helper.query(fields, new QFilter[]{filter});
        return objs;
    }

    /**
     * 取关联取数配置时过滤条件数据
     *
     * @param fieldItemCode        当前取数配置的取数项集合
     * @param fetchItemDataTypeMap 当前算法中所关联的取数项类型
     * @param fieldFetchItem       已关联的取数项编码
     * @param configInfoMap        当前算法中所有关联的取数配置的信息集合 Map<取数配置id, 实体对象>
     * @param configIdList         前端取数配置 所有配置路径保存id
     * @param filterConfigIdList   前端取数配置 被作为过滤条件取数配置调用的路径保存id
     * @param fetchItemCodeList    需要取数的取数项编码
     * @param filterInfo           前端取数配置 条件信息对象
     * @param fetchSingle          前端取数配置 单个取数配置记录信息
     */
    private void assembleFetchFilterEntryList(List<String> fieldItemCode, Map<String, String> fetchItemDataTypeMap, Set<String> fieldFetchItem,
                                              Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList, List<String> filterConfigIdList, List<String> fetchItemCodeList,
                                              FetchConfigFilterInfo filterInfo, DynamicObject fetchSingle) {
        // Without relation entries the filter info gets no entry list from this method, and only
        // the logic type and code set before remain.
        DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("relationentity");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return;
        }
        // A condition is processed only when its number occurs in the logic code string. For
        // example, logic "1 AND 2" with conditions 1, 2 and 3 keeps 1 and 2.
        String conditionLogic = filterInfo.getConditionLogic();
        List<FilterEntryInfo> filterEntryInfoList = filterInfo.getFilterEntryInfoList();
        if (SWCListUtils.isEmpty(filterEntryInfoList)) {
            filterEntryInfoList = new ArrayList<>(10);
        }
        // 只处理条件逻辑中用到的条件
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String conditionNumber = dynamicObject.getString("conditionnumber");
            if (!conditionLogic.contains(conditionNumber)) {
                continue;
            }
            String valueType = dynamicObject.getString("valuetype");
            String compareValue = dynamicObject.getString("comparevalue");
            //取数项为参照时
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
                // For a condition whose value is a fetch item, the item is looked up by its code
                // before the self-reference check.
                DynamicObject fetchItemObj = getFetchItemByCode(compareValue);
                // 条件引用的取数项为当前取数配置自身的取数项时，不允许
                if (!SWCListUtils.isEmpty(fieldItemCode) && fieldItemCode.contains(fetchItemObj.getString("uniquecode"))) {
                    log.info("取数项目引用有误，查询条件关联的取数项目必须关联取数配置");
                    // Returns from the whole method, so conditions not yet visited are dropped and
                    // the filter info keeps the entry list it had before.
                    return;
                }
                // When the referenced item has an enabled configuration item, its code is appended
                // without a duplicate check and its config is assembled as a filter config. The
                // condition entry itself is still added below.
                DynamicObject itemObj = getFetchConfigItemByItemCode(compareValue);
                if (itemObj != null) {
                    fetchItemCodeList.add(itemObj.getString("fetchitem.uniquecode"));
                    assembleFetchConfig(true, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList, configInfoMap,
                            new DynamicObject[]{itemObj},
                            fetchItemCodeList);
                }

            }

            // Stays "" unless the value is a support item found by code; in that case its default
            // value is stored with the condition.
            String spItemDefaultValue = "";
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType)) {
                DynamicObject spItemObj = getSpItemByCode(compareValue);
                if (spItemObj != null) {
                    spItemDefaultValue = spItemObj.getString("defaultvalue");
                }
            }
            // Every processed condition produces exactly one entry, whatever its value type.
            FilterEntryInfo filterEntryInfo = new FilterEntryInfo();
            assembleFetchConfigConditionEntryInfo(spItemDefaultValue, dynamicObject, valueType, compareValue, filterEntryInfo);
            filterEntryInfoList.add(filterEntryInfo);
        }
        filterInfo.setFilterEntryInfoList(filterEntryInfoList);
    }

    /**
     * Copies the condition's field, type, operator, value type and number. The value is the raw
     * compare value, whether it is a literal, a fetch item code or a support item code.
     */
    private void assembleFetchConfigConditionEntryInfo(String spItemDefaultValue, DynamicObject dynamicObject, String valueType, String compareValue, FilterEntryInfo filterEntryInfo) {
        filterEntryInfo.setFieldId(
                dynamicObject.getString("filterfield"));
        filterEntryInfo.setFieldName(
                dynamicObject.getString("filterfieldname"));
        filterEntryInfo.setFieldType(
                dynamicObject.getString("filterdatatype"));
        filterEntryInfo.setCondition(
                dynamicObject.getString("condition"));
        filterEntryInfo.setValueType(valueType);
        filterEntryInfo.setConditionNumber(
                dynamicObject.getString("conditionnumber"));
        filterEntryInfo.setValue(compareValue);
        filterEntryInfo.setSpItemDefaultValue(spItemDefaultValue);
    }

    /**
     * 根据取数项id查询取数配置记录信息
     *
     * @param itemId 取数项目 主键
     * @return 取数配置 动态对象
     */
    private DynamicObject getFetchConfigItemByItemId(long itemId) {
        // Only enabled configuration items of the given fetch item id qualify. Result match
        // entries and custom input parameters use this lookup, and both pass the row on to
        // assembleFetchConfig.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchitem.id", "=", itemId);
        filter.and(new QFilter("enable", "=", "1"));
        String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype";
        DynamicObject obj = helper.queryOne(fields, new QFilter[]{filter});
        return obj;
    }

    /**
     * 根据取数项目编码查询取数配置记录信息
     *
     * @param itemCode 取数项目编码
     * @return 取数配置
     */
    private DynamicObject getFetchConfigItemByItemCode(String itemCode) {
        // Used for fetch-item conditions of regular configs; it selects the same columns as the
        // top-level query in handleFTItemData.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchitem.uniquecode", "=", itemCode);
        filter.and(new QFilter("enable", "=", "1"));
        String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype,fetchconfig.issyspreset";
        DynamicObject obj = helper.queryOne(fields, new QFilter[]{filter});
        return obj;
    }

    /**
     * 根据 前端取数配置分录主键集合 查询取数配置
     *
     * @param entryIdList 前端取数配置 分录主键集合
     * @return 取数配置数据集合
     */
    private DynamicObjectCollection getFetchConfigItemByEntryIds(List<Long> entryIdList) {
        // Also selects the fetch item's data type display, precision and rounding, which
        // assembleFieldList and assembleCustFieldList read for each field entry.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter filter = new QFilter("fetchfieldentry", "in", entryIdList);
        filter.and(new QFilter("enable", "=", "1"));
        String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,fetchitem.datatype.showtype,configtype,fetchitem.dataprecision,fetchitem.dataround";
        DynamicObjectCollection obj = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return obj;
    }


    /**
     * 取不同取数方法下不同的 排序参数信息
     *
     * @param sortedInfoList 排序参数信息 集合
     * @param fetchSingle    取数配置 单条记录对象
     */
    private void assembleSortedList(List<FetchSortedInfo> sortedInfoList, DynamicObject fetchSingle) {
        // Without sort entries the list stays empty.
        DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("fetchsortentry");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return;
        }

        // 取排序项字段,排序类型
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // One FetchSortedInfo per row, in stored order, carrying the sort field, its name and
            // the sort type.
            FetchSortedInfo sortedInfo = new FetchSortedInfo();
            sortedInfo.setFieldId(
                    dynamicObject.getString("sortfield"));
            sortedInfo.setFieldName(
                    dynamicObject.getString("sortfieldname"));
            sortedInfo.setSortType(dynamicObject.getString("sorttype"));
            sortedInfoList.add(sortedInfo);
        }
    }

    /**
     * 不同取数方式 关联取数项的数据
     *
     * @param filterConfig         是否为过滤条件取数配置，true 是 false 否
     * @param fetchItemDataTypeMap 当前算法中所关联的取数项类型
     * @param fieldInfoList        取数项字段 集合
     * @param fetchSingle          取数配置 单条记录对象
     * @param fetchItemCodeList    需要取数的取数项编码
     */
    private void assembleFieldList(boolean filterConfig,
                                   Map<String, String> fetchItemDataTypeMap,
                                   List<FetchFieldInfo> fieldInfoList,
                                   DynamicObject fetchSingle,
                                   List<String> fetchItemCodeList) {
        // Without field entries the config gets an empty field list, and its filter conditions are
        // still assembled by the caller.
        DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("fetchfieldentry");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return;
        }

        // All field entry ids are queried in one batch instead of one query per entry.
        List<Long> fieldEntryIdList = dynamicObjectCollection.stream().map(value -> value.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection fetchConfigItemByEntryIds = getFetchConfigItemByEntryIds(fieldEntryIdList);
        // 前端取数配置分录id 作为键，其关联的取数项作为值，提前分装好，避免数据反复查询
        Map<Long, DynamicObject> itemObjMap = fetchConfigItemByEntryIds.stream().collect(Collectors.toMap(itemObj -> itemObj.getLong("fetchfieldentry"), Function.identity(), (v1, v2) -> v2));
        // 前端取数配置分录id 作为键，其关联的取数项为取数项标识 为值，key重复是后面的覆盖前面的
        Map<Long, String> fetchfieldentryMap = fetchConfigItemByEntryIds.stream().collect(Collectors.toMap(kObj -> kObj.getLong("fetchfieldentry"), vObj -> vObj.getString("fetchitem.uniquecode"), (v1, v2) -> v2));
        // 存放取数项分录id作为键，其关联的取数项对应的数据类型展示方式
        Map<Long, String> fetchItemDataType = fetchConfigItemByEntryIds.stream().collect(Collectors.toMap(kObj -> kObj.getLong("fetchfieldentry"), vObj -> vObj.getString("fetchitem.datatype.showtype"), (v1, v2) -> v2));
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long id = dynamicObject.getLong("id");
            // An entry whose mapped fetch item code is not requested is skipped. An entry with no
            // enabled configuration item maps to null and is skipped the same way as long as the
            // list holds no null, so itemObjMap has a row for every entry that gets past this
            // check.
            if (!fetchItemCodeList.contains(fetchfieldentryMap.get(id))) {
                continue;
            }
            FetchFieldInfo fieldInfo = new FetchFieldInfo();
            fieldInfo.setField(dynamicObject.getString("field"));
            fieldInfo.setFieldName(dynamicObject.getString("fieldname"));
            fieldInfo.setDataType(dynamicObject.getString("datatype"));
            fieldInfo.setFetchItemCode(fetchfieldentryMap.get(id));
            // Marks fields reached through a filter condition or a date item, as opposed to those
            // requested directly.
            fieldInfo.setFilterField(filterConfig);
            fieldInfo.setSumType(dynamicObject.getString("sumtype"));
            DynamicObject itemObj = itemObjMap.get(id);
            // 若未有取数项数值型精度，则不设置精度和舍入方式
            Integer precision = ItemDataUtils.getScal(itemObj.getLong("fetchitem.dataprecision"));
            // A null scale leaves both precision and rounding unset on the field, whatever
            // rounding the fetch item has.
            if (precision != null) {
                RoundingMode roundingMode = ItemDataUtils.getRoundingMode(itemObj.getLong("fetchitem.dataround"));
                fieldInfo.setPrecision(precision);
                fieldInfo.setDataRound(roundingMode);
            }
            fieldInfoList.add(fieldInfo);

            // Records the data type display under the code; a later config producing the same code
            // overwrites it.
            fetchItemDataTypeMap.put(fetchfieldentryMap.get(id),
                    fetchItemDataType.get(id));
        }
    }

    /**
     * 处理业务项目
     *
     * @param calParamInfo 计算参数信息
     * @return 业务项目主键id集合
     */
    private List<Long> handleBsItem(CalParamCacheInfo calParamInfo) {
        // Loads the requested business items and stores their ids, data types, input and
        // consumption settings and property links in the bundle's bsMap. The returned ids feed
        // accumulator matching.
        List<String> bsUniqueCodeList = calParamInfo.getBsUniqueCodeList();
        List<Long> bsIdForFileList = new ArrayList<>(10);
        // With no codes, an empty list is returned and no bsMap is set on the bundle.
        if (SWCListUtils.isEmpty(bsUniqueCodeList)) {
            log.info("no bsItem data");
            return bsIdForFileList;
        }

        List<String> bsPropUniqueCodeList = calParamInfo.getBsPropUniqueCodeList();

        QFilter filter = new QFilter("uniquecode", "in", bsUniqueCodeList);
        SWCDataServiceHelper bsHelper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObject[] bsData = bsHelper.query("id,datatype.showtype,uniquecode,cycle,"
                        + "multipleinput,consumemethod,oneoffconsume,bizitemprop",
                new QFilter[]{filter});
        Map<String, List<String>> bsItemPropRelMap = new HashMap<>(16);
        Map<String, String> bsDataTypeMap = new HashMap<>(16);
        // 业务项目信息 包括［是否多笔录入、消耗方式、一次性消耗］
        Map<String, Map<String, Object>> bizItemMap = new HashMap<>(16);
        // For each business item, the id goes into the returned list and the data type display is
        // keyed by unique code. The multiple-input, consumption method and one-off flags are keyed
        // by the id as a string.
        for (DynamicObject bs : bsData) {
            Map<String, Object> itemMap = new HashMap<>(16);
            bsIdForFileList.add(bs.getLong("id"));
            bsDataTypeMap.put(bs.getString("uniquecode"), bs.getString("datatype.showtype"));
            itemMap.put("multipleinput", bs.getBoolean("multipleinput"));
            itemMap.put("consumemethod", bs.get("consumemethod"));
            itemMap.put("oneoffconsume", bs.getBoolean("oneoffconsume"));
            bizItemMap.put(bs.getString("id"), itemMap);
            addBsItemPropRelMapData(bsItemPropRelMap, bsPropUniqueCodeList, bs);
        }

        // Data types of the requested properties are loaded once for all items, not per item.
        Map<String, String> bsItemPropDataTypeMap = getBsItemPropData(bsPropUniqueCodeList);

        //缓存业务项目数据
        Map<String, Object> bsDataMap = new HashMap<>(5);
        // The id list is stored under key "2", beside four maps under named keys, all in one map
        // set as the bundle's bsMap.
        bsDataMap.put("2", bsIdForFileList);
        bsDataMap.put("bsDataTypeKey", bsDataTypeMap);
        bsDataMap.put("bsItemMapKey", bizItemMap);
        bsDataMap.put("bsItemPropRelMap", bsItemPropRelMap);
        bsDataMap.put("bsItemPropDataTypeMap", bsItemPropDataTypeMap);
        calParamInfo.setBsMap(bsDataMap);
        return bsIdForFileList;
    }

    /**
     * Maps each requested property unique code to its data type id as a string; when two rows
     * share a code, the first is kept. An empty request returns an empty map without querying.
     */
    private Map<String, String> getBsItemPropData(List<String> bsPropUniqueCodeList) {
        if (SWCListUtils.isEmpty(bsPropUniqueCodeList)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("propuniquecode", "in", bsPropUniqueCodeList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
        String fields = "id,propuniquecode,datatype.id";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("propuniquecode"),
                obj -> String.valueOf(obj.getLong("datatype.id")),
                (key1, key2) -> key1));
    }

    /**
     * Records, per business item unique code, which of its property entries are among the
     * requested property codes, without duplicates. For example, requested [P1, P2] and item B
     * with entries P1, P3, P1 gives B → [P1]. Nothing is stored for an item with no matching
     * entry.
     */
    private void addBsItemPropRelMapData(Map<String, List<String>> bsItemPropRelMap,
                                         List<String> bsPropUniqueCodeList, DynamicObject bs) {
        DynamicObjectCollection entryList = bs.getDynamicObjectCollection("bizitempropentry");
        if (entryList == null || entryList.size() == 0 || SWCListUtils.isEmpty(bsPropUniqueCodeList)) {
            return;
        }

        List<String> propList = bsItemPropRelMap.getOrDefault(bs.getString("uniquecode"), new ArrayList<>(10));
        for (DynamicObject obj : entryList) {
            String propuniquecode = obj.getString("bizitemprop.propuniquecode");
            if (bsPropUniqueCodeList.contains(propuniquecode) && !propList.contains(propuniquecode)) {
                propList.add(propuniquecode);
            }
        }
        if (propList.size() > 0) {
            bsItemPropRelMap.put(bs.getString("uniquecode"), propList);
        }
    }

    /**
     * 处理薪资项目
     *
     * @param calParamCacheInfo 所有的缓存数据
     * @return 需保存的薪资项目id集合
     */
    private List<Long> cacheSalaryItemRelationMap(CalParamCacheInfo calParamCacheInfo, int amtPrecision) {
        // Loads salary items by unique code, caches every one found in itemUniqueCodeMap, and
        // returns the ids of those that must be saved, which accumulator matching uses.
        List<Long> salaryItemIdList = new ArrayList<>(10);
        // 需要查询的薪资项目编码
        List<String> queryUniqueCodeList = new ArrayList<>(10);
        List<String> slUniqueCodeList = calParamCacheInfo.getSlUniqueCodeList();
        // 需保存的薪资项目编码
        List<String> saveSlUniqueCodeList = calParamCacheInfo.getNeedSaveSalaryItemList();
        // Both code lists are queried together; a code present in both is harmless because the
        // query uses an in filter.
        queryUniqueCodeList.addAll(slUniqueCodeList);
        queryUniqueCodeList.addAll(saveSlUniqueCodeList);

        DynamicObject[] collection = getSalaryItemCollection(queryUniqueCodeList);
        Map<String, SalaryItemVO> itemUniqueCodeMap = new HashMap<>(collection.length);
        // For example, sl codes [S1] and need-save codes [S2] give a map holding S1 and S2 but
        // return only S2's id. A code with no row is simply missing from both.
        for (DynamicObject item : collection) {
            String uniquecode = item.getString("uniquecode");
            itemUniqueCodeMap.put(uniquecode, getSalaryItemObj(item, amtPrecision));
            if (saveSlUniqueCodeList.contains(uniquecode)) {
                salaryItemIdList.add(item.getLong("id"));
            }
        }
        calParamCacheInfo.setItemUniqueCodeMap(itemUniqueCodeMap);
        return salaryItemIdList;
    }

    /**
     * DynamicObject 转 SalaryItemVO
     *
     * @param item         薪资项目
     * @param amtPrecision 金额精度
     * @return SalaryItemVO
     */
    private SalaryItemVO getSalaryItemObj(DynamicObject item, int amtPrecision) {
        // Builds the salary item description the engine uses for length, rounding, display type
        // and scale.
        SalaryItemVO salaryItem = new SalaryItemVO();
        salaryItem.setUniqueCode(item.getString("uniquecode"));
        salaryItem.setName(item.getString("name"));
        salaryItem.setId(item.getLong("id"));
        salaryItem.setDataLength(item.getInt("datalength"));
        salaryItem.setDataroundId(item.getLong("dataround.id"));

        salaryItem.setShowType(item.getString("datatype.showtype"));
        // For example, currency precision 2 and an amount item with scale 4 yield scale 2, while a
        // non-amount item keeps its own scale.
        if (SWCStringUtils.equals("amount", salaryItem.getShowType())) {
            salaryItem.setScale(amtPrecision);
        } else {
            salaryItem.setScale(item.getInt("dataprecision.scale"));
        }
        return salaryItem;
    }

    /**
     * 获取薪资项目
     *
     * @param uniqueCodeList 薪资项目编码集
     * @return 薪资项目集合
     */
    private DynamicObject[] getSalaryItemCollection(List<String> uniqueCodeList) {
        // Queries salary items by unique code with no enable or date condition.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String selectProperties = "id,name,number,uniquecode,datatype.showtype,dataprecision.scale,dataround.id,datalength";
        QFilter filter = new QFilter("uniquecode", "in", uniqueCodeList);
        DynamicObject[] collection = helper.query(selectProperties, new QFilter[]{filter});
        return collection;
    }


    /**
     * 匹配初始有效的累计项
     *
     * @param calParamCacheInfo 计算参数对象
     */
    private void matchAccumulator(DynamicObject calTaskInfo, List<Long> salaryItemIdList,
                                  List<Long> bizItemIdList, CalParamCacheInfo calParamCacheInfo, String calType) {
        // Finds accumulators whose members reference the saved salary items or the business items,
        // keeps those AccService accepts for the task period, and rewrites the task's relation
        // rows. For after-tax runs it also takes over stored pre-tax accumulators.
        List<AccInfo> accList = new ArrayList<>(10);
        // With neither salary nor business ids nothing is matched, and the task's stored relation
        // rows are left as they are.
        if (SWCListUtils.isEmpty(salaryItemIdList) && SWCListUtils.isEmpty(bizItemIdList)) {
            return;
        }
        long calTaskId = calTaskInfo.getLong("id");
        Date startDate = calTaskInfo.getDate("startdate");
        Date endDate = calTaskInfo.getDate("enddate");
        // 获取累计项基础数据
        DynamicObject[] accData = getAccumulatorData(calTaskInfo.getLong("country.id"), salaryItemIdList, bizItemIdList, endDate);
        // Without candidate accumulators, an after-tax run still looks up pre-tax accumulators
        // stored for the task, with an empty matched list. Relation rows are not rewritten in this
        // case.
        if (accData == null || accData.length == 0) {
            if (SWCStringUtils.equals("afterTaxCal", calType)) {
                getExistPreAccId(accList, calParamCacheInfo, calTaskId);
            }
            return;
        }

        Map<String, List<AccMemberInfo>> accMemberMap = new HashMap<>(16);
        boolean filterRowFlag = false;
        AccInfo accInfo = null;
        List<AccMemberInfo> accMemberList = null;
        List<String> fetchItemCodeList = calParamCacheInfo.getFetchItemCodeList();
        List<String> needSaveSalaryItemList = calParamCacheInfo.getNeedSaveSalaryItemList();
        // 当前累计中关联的薪资项
        Set<String> slUniqueCodeSet = new HashSet<>(16);
        SWCDataServiceHelper calTaskAccRelationHelper = new SWCDataServiceHelper("hsas_caltaskaccrel");
        List<Long> accIdList = new ArrayList<>(accData.length);
        // 匹配到的累计项及其成员
        Map<Long, List<AccMemberInfo>> accMemberRelMap = new HashMap<>(accData.length);
        // 遍历所有累计项，找出满足条件的累计项id
        for (DynamicObject obj : accData) {
            accMemberList = new ArrayList<>(10);
            // AccService.checkAccMember decides, using the item ids and the task dates, whether
            // the accumulator applies, and fills accMemberList with its members.
            filterRowFlag = AccService.checkAccMember(obj, salaryItemIdList, bizItemIdList, startDate, endDate, accMemberList);
            if (!filterRowFlag) {
                accMemberList.clear();
            } else {
                // Matched accumulators are not formula-only, and they register their start-date
                // and dimension fetch items for handleFTItemData.
                accInfo = AccService.getAccInfoObj(obj);
                accInfo.setOnlyFormulaUse(false);
                if (SWCStringUtils.isNotEmpty(accInfo.getStartDateItemCode()) && !fetchItemCodeList.contains(accInfo.getStartDateItemCode())) {
                    fetchItemCodeList.add(accInfo.getStartDateItemCode());
                }
                AccService.setAccDimensionInfoList(accInfo, obj, fetchItemCodeList);
                accInfo.setMemberInfoList(accMemberList);
                accList.add(accInfo);
                accIdList.add(obj.getLong("id"));
                accMemberRelMap.put(obj.getLong("id"), accMemberList);
                // 更新策略不为3的累计项，成员放入成员缓存
                if (!SWCStringUtils.equals("3", obj.getString("updatestrategy"))) {
                    // Members are grouped by item code, so the engine can find every accumulator a
                    // given item feeds.
                    putAccMemberToMap(accMemberMap, accMemberList);
                } else {
                    // For update strategy 3, only after-tax runs collect member salary item codes
                    // that are not already in the need-save list; other runs get an empty set.
                    slUniqueCodeSet.addAll(getAccMemberForAfterTaxCal(calType, accMemberList, needSaveSalaryItemList));
                }
            }
        }

        Map<Long, List<AccMemberInfo>> preCalAccRelMap = new HashMap<>(16);
        // For runs other than after-tax, the filter covers every relation row of the task, so the
        // delete below removes them all before the new rows are written.
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        if (SWCStringUtils.equals("afterTaxCal", calType)) {
            // After-tax runs narrow the filter to the accumulators matched now, so relation rows
            // of other accumulators survive the delete.
            qFilter.and("acc.id", "in", accIdList);
            //获取已处理的前置累计的成员信息
            preCalAccRelMap = getPreCalAccMemberData(qFilter, calTaskAccRelationHelper);
            //找出已存在前置累计相关累计，保存到缓存中
            getExistPreAccId(accList, calParamCacheInfo, calTaskId);
        }
        // Each matched accumulator yields one relation row. Members found as used in the rows just
        // read are flagged used again before serialisation.
        DynamicObjectCollection calAccRelationList = getCalTaskAccRelationObj(calTaskId, calTaskAccRelationHelper, accMemberRelMap, preCalAccRelMap);
        // 保存计算任务与累计项的关系
        saveCalAccRelationData(calAccRelationList, calTaskAccRelationHelper, qFilter);
        // Replaces any earlier list; handleAccumulator later appends formula-only accumulators to
        // it.
        calParamCacheInfo.setAccInfoList(accList);
        calParamCacheInfo.setAccMemberMap(accMemberMap);
        calParamCacheInfo.setFetchItemCodeList(fetchItemCodeList);
        // Adds the collected codes to the bundle's salary code list in place, so later readers of
        // the bundle see them.
        calParamCacheInfo.getSlUniqueCodeList().addAll(slUniqueCodeSet);
    }

    /**
     * For after-tax runs, finds referenced accumulators that were not matched now but have
     * strategy 3 relation rows stored for this task. It loads their definitions, attaches the used
     * members stored for them, and puts them into preTaxAccMap keyed by accumulator id. Member
     * salary codes not in the need-save list join the bundle's salary code list.
     */
    private void getExistPreAccId(List<AccInfo> accList, CalParamCacheInfo calParamCacheInfo, Long calTaskId) {
        List<String> accUniqueCodeList = calParamCacheInfo.getAccUniqueCodeList();
        if (SWCListUtils.isEmpty(accUniqueCodeList)) {
            return;
        }
        // For example, referenced [A, B, C] with matched [A] leaves [B, C] to look up.
        List<String> matchList = accList.stream().map(AccInfo::getUniqueCode).collect(Collectors.toList());
        List<String> preTaxAccList = new ArrayList<>(accUniqueCodeList.size());
        accUniqueCodeList.forEach(obj -> {
            if (!matchList.contains(obj)) {
                preTaxAccList.add(obj);
            }
        });
        if (preTaxAccList.size() == 0) {
            return;
        }
        QFilter relFilter = new QFilter("caltask.id", "=", calTaskId);
        relFilter.and(new QFilter("acc.uniquecode", "in", preTaxAccList));
        // Only relation rows of this task whose accumulator has update strategy 3 are considered.
        relFilter.and(new QFilter("acc.updatestrategy", "=", "3"));
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_caltaskaccrel");
        Map<Long, List<AccMemberInfo>> preCalAccRelMap = getPreCalAccMemberData(relFilter, relHelper);
        // When no stored row has a used member, nothing is set and preTaxAccMap keeps its earlier
        // value.
        if (preCalAccRelMap == null || preCalAccRelMap.size() == 0) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        QFilter filter2 = new QFilter("id", "in", preCalAccRelMap.keySet());
        String fields = "id,updatestrategy,periodtype,startdatetype,startdate,uniquecode,datatype.id,dataprecision.id,dataround.id,startdateitem.uniquecode,startmonth,startday,bsedstrategy,accdimension";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter2});

        Map<Long, AccInfo> preTaxAccMap = new HashMap<>(result.size());
        AccInfo accInfo = null;
        List<AccMemberInfo> memberInfoList = null;
        Set<String> slUniqueCodeSet = new HashSet<>(16);
        for (DynamicObject accObj : result) {
            accInfo = AccService.getAccInfoObj(accObj);
            // Each AccInfo takes the used members stored in the relation row for its id, not the
            // members of its definition.
            memberInfoList = preCalAccRelMap.get(accObj.getLong("id"));
            accInfo.setMemberInfoList(memberInfoList);
            preTaxAccMap.put(accObj.getLong("id"), accInfo);
            //前置累计关联的薪资项
            slUniqueCodeSet.addAll(getAccMemberForAfterTaxCal("afterTaxCal", memberInfoList, calParamCacheInfo.getNeedSaveSalaryItemList()));
        }
        if (slUniqueCodeSet.size() > 0) {
            calParamCacheInfo.getSlUniqueCodeList().addAll(slUniqueCodeSet);
        }
        calParamCacheInfo.setPreTaxAccMap(preTaxAccMap);
    }

    private Set<String> getAccMemberForAfterTaxCal(String calType, List<AccMemberInfo> accMemberList, List<String> needSaveSalaryItemList) {
        // Any calType other than "afterTaxCal" returns an empty set. For example, in an after-tax
        // run, members with salary codes S1, S2 and one with none, and need-save [S1], give {S2}.
        if (!"afterTaxCal".equals(calType)) {
            return new HashSet<>(0);
        }
        Set<String> slUniqueCodeSet = new HashSet<>(accMemberList.size());
        for (AccMemberInfo temp : accMemberList) {
            // 所有成员
            if (SWCStringUtils.isNotEmpty(temp.getSlUniqueCode()) && !needSaveSalaryItemList.contains(temp.getSlUniqueCode())) {
                slUniqueCodeSet.add(temp.getSlUniqueCode());
            }
        }
        return slUniqueCodeSet;
    }

    /**
     * Reads the stored member JSON of each relation row, keeps the members flagged used, and
     * leaves out accumulators that have none. A later row for the same accumulator replaces an
     * earlier one.
     */
    private Map<Long, List<AccMemberInfo>> getPreCalAccMemberData(QFilter qFilter, SWCDataServiceHelper calTaskAccRelationHelper) {
        String fields = "acc.id,accmember";
        DynamicObjectCollection data = calTaskAccRelationHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        if (data.size() == 0) {
            return new HashMap<>(0);
        }
        Map<Long, List<AccMemberInfo>> accRelMap = new HashMap<>(data.size());
        List<AccMemberInfo> memberList = null;
        for (DynamicObject rel : data) {
            try {
                // A row whose JSON cannot be parsed is logged with its accumulator id and skipped;
                // the remaining rows are still read.
                memberList = (List<AccMemberInfo>) SWCJSONUtils.cast(rel.getString("accmember"), List.class, AccMemberInfo.class);
                memberList = memberList.stream().filter(AccMemberInfo::isUsed).collect(Collectors.toList());
                if (!SWCListUtils.isEmpty(memberList)) {
                    accRelMap.put(rel.getLong("acc.id"), memberList);
                }
            } catch (IOException e) {
                log.error("acc member json cast error,accid={}", rel.getLong("acc.id"));
            }
        }
        return accRelMap;
    }

    /**
     * 根据匹配到累计项成员信息，缓存相应成员
     *
     * @param accMemberMap  成员缓存
     * @param accMemberList 累计项成员信息
     */
    public static void putAccMemberToMap(Map<String, List<AccMemberInfo>> accMemberMap, List<AccMemberInfo> accMemberList) {
        // Groups used members by salary item code, or by business item code when the salary code
        // is null. Only null, not an empty string, switches to the business code. For example,
        // members m1 (S1), m2 (null, B1) and an unused m3 give {S1: [m1], B1: [m2]}; lists already
        // in the map are appended to.
        List<AccMemberInfo> tempList = null;
        String key = null;
        for (AccMemberInfo info : accMemberList) {
            if (!info.isUsed()) {
                continue;
            }
            key = null == info.getSlUniqueCode() ? info.getBsUniqueCode() : info.getSlUniqueCode();
            tempList = accMemberMap.get(key);
            if (null == tempList) {
                tempList = new ArrayList<>(10);
                accMemberMap.put(key, tempList);
            }
            tempList.add(info);
        }
    }


    /**
     * 保存计算中匹配到的累计项，先删除再保存
     *
     * @param calAccRelationList       计算任务与累计项关系数据
     * @param calTaskAccRelationHelper 计算任务累计项关系helper
     * @param qFilter                  删除旧数据的条件
     */
    private void saveCalAccRelationData(DynamicObjectCollection calAccRelationList,
                                        SWCDataServiceHelper calTaskAccRelationHelper, QFilter qFilter) {
        // TX.requiresNew runs the delete and the save in their own transaction, separate from any
        // caller transaction. Both happen in that order, so the new rows replace exactly what the
        // filter selects.
        TXHandle txHandle = TX.requiresNew();
        try {
            calTaskAccRelationHelper.deleteByFilter(new QFilter[]{qFilter});
            calTaskAccRelationHelper.save(calAccRelationList);
        } catch (Exception e) {
            // On failure the transaction is marked for rollback, so the deleted rows come back,
            // and the error is only logged; the calculation continues without the new rows.
            txHandle.markRollback();
            log.error("saveCalAccRelationData error", e);
        } finally {
            txHandle.close();
        }

    }

    /**
     * 组装计算任务与累计项关系数据
     *
     * @param calTaskId                计算任务id
     * @param calTaskAccRelationHelper 计算任务累计项关系helper
     * @param accMemberRelMap          匹配到的累计项及其成员
     * @param preCalAccRelMap          已处理的前置累计成员
     * @return 关系数据集合
     */
    private DynamicObjectCollection getCalTaskAccRelationObj(long calTaskId,
                                                             SWCDataServiceHelper calTaskAccRelationHelper, Map<Long, List<AccMemberInfo>> accMemberRelMap,
                                                             Map<Long, List<AccMemberInfo>> preCalAccRelMap) {
        // Builds one unsaved relation row per matched accumulator, stamped with the current user
        // and the current time for both creation and modification.
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject calTaskAccRelation = null;
        for (Map.Entry<Long, List<AccMemberInfo>> entry : accMemberRelMap.entrySet()) {
            calTaskAccRelation = calTaskAccRelationHelper.generateEmptyDynamicObject();
            calTaskAccRelation.set("acc", entry.getKey());
            calTaskAccRelation.set("caltask", calTaskId);
            calTaskAccRelation.set("creator", RequestContext.get().getCurrUserId());
            calTaskAccRelation.set("modifier", RequestContext.get().getCurrUserId());
            calTaskAccRelation.set("createtime", new Date());
            calTaskAccRelation.set("modifytime", new Date());
            try {
                // If the member list cannot be turned into JSON, the error is logged and the row
                // is still added without accmember.
                calTaskAccRelation.set("accmember", SWCJSONUtils.toString(
                        setMemberProp(entry.getValue(), preCalAccRelMap.get(entry.getKey()))));
            } catch (IOException e) {
                log.error("accMemberList json to string error", e);
            }
            result.add(calTaskAccRelation);
        }
        return result;
    }

    /**
     * When stored members exist, each current member whose member key matches a stored used member
     * is flagged used. The members are changed in place and the same list is returned. For
     * example, current keys K1 and K2 with stored [K2] flag K2. Duplicate member keys in the
     * current list make toMap throw IllegalStateException.
     */
    private List<AccMemberInfo> setMemberProp(List<AccMemberInfo> memberList, List<AccMemberInfo> existList) {
        if (SWCListUtils.isEmpty(existList)) {
            return memberList;
        }
        Map<String, AccMemberInfo> memberMap = memberList.stream().collect(Collectors.toMap(AccMemberInfo::getMemberKey, obj -> obj));
        AccMemberInfo accMember = null;
        for (AccMemberInfo temp : existList) {
            accMember = memberMap.get(temp.getMemberKey());
            if (accMember != null) {
                accMember.setUsed(true);
            }
        }
        return memberList;
    }

    /**
     * 获取所有累计项相关的数据
     *
     * @param countryId      国家主键id
     * @param bizItemIdList  业务项目id
     * @param salaryItemId   薪资项目id
     * @param calTaskEndDate 计算任务结束日期
     * @return 累计项基础数据
     */
    private DynamicObject[] getAccumulatorData(long countryId, List<Long> salaryItemId, List<Long> bizItemIdList, Date calTaskEndDate) {
        // Loads candidate accumulators with the full member and dimension entries that AccService
        // needs to build AccInfo and to check members.
        SWCDataServiceHelper accHelper = new SWCDataServiceHelper("hsas_accumulator");
        String fields = "id,updatestrategy,periodtype,startdatetype,startdate,uniquecode,datatype,dataprecision,dataround,startdateitem,startmonth,startday,bsedstrategy,accdimension,"
                + "accdimitementry.dimitemtype,accdimitementry.fetchitem,accmemberentry.membertype,accmemberentry.salaryitem,accmemberentry.bizitem,accmemberentry.accmemstartdate,"
                + "accmemberentry.accmemenddate,accmemberentry.operator,accmemberentry.accpercenttype,accmemberentry.percentfixval";
        // Accumulators for the task's country and those with country 0 qualify, together with
        // status "C" and the enable flag.
        QFilter qFilter = new QFilter("country", "in", new Long[]{countryId, 0L});
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // 累计成员的适用起始日期需不晚于计算任务的结束日期
        qFilter.and("accmemberentry.accmemstartdate", "<=", calTaskEndDate);
        QFilter salaryQFilter = new QFilter("accmemberentry.salaryitem", "in", salaryItemId);
        QFilter bizItemQFilter = new QFilter("accmemberentry.bizitem", "in", bizItemIdList);
        // Either a salary item member or a business item member suffices for a row to be returned;
        // AccService.checkAccMember later decides which members count.
        return accHelper.query(fields, new QFilter[]{qFilter, salaryQFilter.or(bizItemQFilter)});
    }

    /**
     * 取自定义取数配置数据
     */
    private void assembleSingleCustFetchConfig(boolean filterConfig,
                                               Map<String, String> fetchItemDataTypeMap,
                                               Set<String> fieldFetchItem,
                                               Map<Long, CalFetchConfigInfo> configInfoMap,
                                               List<String> configIdList,
                                               List<String> filterConfigIdList,
                                               Long configId,
                                               List<String> fetchItemCodeList) {
        // 存放 自定义取数为根据取数项获取到的取数配置 单个取数配置id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
        // Only an enabled custom config is read. A missing one returns without a configInfoMap
        // entry, although its id is already on the path.
        QFilter filter = new QFilter("id", "=", configId);
        filter.and(new QFilter("enable", "=", "1"));
        String queryFields = "id,number,name,enable,areatype,country,dimensionality,fetchtype,calculationfetch,description,fetchpath,fetchfieldentry.outputparam,fetchfieldentry.outputparamname,fetchfieldentry.srctype,fetchfieldentry.srcentity,fetchfieldentry.srcenum,fetchfieldentry.srcfieldnum,inputfieldentry.inputparam,inputfieldentry.inputparamname,inputfieldentry.inputparamdatatype,inputfieldentry.inputparamitemtype,inputfieldentry.inputparamfixedvalue,inputfieldentry.inputparamfetchitem,inputfieldentry.inputdescription";
        DynamicObject fetchConfig = helper.queryOne(queryFields, new QFilter[]{filter, filter});
        if (fetchConfig == null) {
            log.info("fetchConfig is null");
            return;
        }
        CalFetchConfigInfo info = new CalFetchConfigInfo(fetchConfig.getLong("id"),
                fetchConfig.getString("number"),
                "2",
                Boolean.FALSE,
                fetchConfig.getString("dimensionality"),
                fetchConfig.getString("fetchpath"));
        List<FetchFieldInfo> fieldInfoList = new ArrayList<>(10);
        FetchConfigFilterInfo filterInfo = new FetchConfigFilterInfo();
        // Output fields are built first so that their codes are known; the filter entries then
        // come from the input parameters.
        assembleCustFieldList(filterConfig, fetchItemDataTypeMap, fieldInfoList, fetchConfig, fetchItemCodeList);
        List<String> fieldItemCode = fieldInfoList.stream().map(FetchFieldInfo::getFetchItemCode).collect(Collectors.toList());
        fieldFetchItem.addAll(fieldItemCode);
        log.info("fieldFetchItem:{}", fieldFetchItem.toString());
        assembleConfigFilterInfo(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem,
                configInfoMap, configIdList, filterConfigIdList, fetchItemCodeList,
                "2", filterInfo, fetchConfig);
        info.setFieldInfoList(fieldInfoList);
        info.setProration(false);
        info.setFilterInfo(filterInfo);
        // Put last, after any recursion from input parameters; assembling the same id again
        // replaces the entry.
        configInfoMap.put(configId, info);
    }

    /**
     * 取自定义取数配置 关联取数项数据
     *
     * @param filterConfig 是否为过滤条件取数配置
     */
    private void assembleCustFieldList(boolean filterConfig,
                                       Map<String, String> fetchItemDataTypeMap,
                                       List<FetchFieldInfo> fieldInfoList,
                                       DynamicObject fetchSingle,
                                       List<String> fetchItemCodeList) {
        // Works like assembleFieldList, but entries without an enabled configuration item are
        // skipped explicitly, the field is the output parameter, and no precision or rounding is
        // set.
        DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("fetchfieldentry");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return;
        }
        List<Long> fieldEntryIdList = dynamicObjectCollection.stream().map(param -> param.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection fetchConfigItemByEntryIds = getFetchConfigItemByEntryIds(fieldEntryIdList);
        // 查询该取数项在自定义取数项中的关联数据
        Map<Long, DynamicObject> fetchfieldentryMap = fetchConfigItemByEntryIds.stream()
                .collect(Collectors.toMap(key -> key.getLong("fetchfieldentry"),
                        value -> value, (v1, v2) -> v2));
        DynamicObject custEntryInfo = null;
        String uniqueCode = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // 查询分录对应的取数项，判断是不是需要取数的取数项目
            custEntryInfo = fetchfieldentryMap.get(dynamicObject.getLong("id"));
            if (custEntryInfo == null) {
                continue;
            }
            uniqueCode = custEntryInfo.getString("fetchitem.uniquecode");
            if (!fetchItemCodeList.contains(uniqueCode)) {
                continue;
            }
            FetchFieldInfo fieldInfo = new FetchFieldInfo();
            fieldInfo.setField(dynamicObject.getString("outputparam"));
            fieldInfo.setFieldName(dynamicObject.getString("outputparamname"));
            fieldInfo.setFetchItemCode(uniqueCode);
            fieldInfo.setFilterField(filterConfig);
            fieldInfoList.add(fieldInfo);
            // Records the fetch item's data type display under its code, overwriting any value set
            // by an earlier config.
            fetchItemDataTypeMap.put(uniqueCode, custEntryInfo.getString("fetchitem.datatype.showtype"));
        }
    }

    /**
     * 取自定义取数配置的过滤条件
     *
     * @param filterInfo  前端取数配置 条件信息对象
     * @param fetchSingle 前端取数配置 单个取数配置记录信息
     */
    private void assembleCustFetchFilterEntryList(Map<String, String> fetchItemDataTypeMap, Set<String> fieldFetchItem,
                                                  Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList, List<String> filterConfigIdList, List<String> fetchItemCodeList,
                                                  FetchConfigFilterInfo filterInfo, DynamicObject fetchSingle) {
        // Every input parameter becomes a filter entry; there is no selection by condition logic
        // as for regular configs. Without input entries the filter info gets no entry list here.
        DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("inputfieldentry");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return;
        }

        List<FilterEntryInfo> filterEntryInfoList = filterInfo.getFilterEntryInfoList();

        if (SWCListUtils.isEmpty(filterEntryInfoList)) {
            filterEntryInfoList = new ArrayList<>(10);
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            FilterEntryInfo filterEntryInfo = new FilterEntryInfo();
            filterEntryInfo.setFieldId(
                    dynamicObject.getString("inputparam"));
            filterEntryInfo.setFieldName(dynamicObject.getString("inputparamname"));
            filterEntryInfo.setFieldType(dynamicObject.getString("inputparamdatatype"));
            filterEntryInfo.setValueType(
                    dynamicObject.getString("inputparamitemtype"));
            filterEntryInfo.setDescription(
                    dynamicObject.getString("inputdescription"));
            // Type "1" takes the fixed value as the entry value.
            if (SWCStringUtils.equals("1", dynamicObject.getString("inputparamitemtype"))) {
                filterEntryInfo.setValue(
                        dynamicObject.getString("inputparamfixedvalue"));
            }
            // 参数为取数项时，查询条件取数项
            if (SWCStringUtils.equals("2", dynamicObject.getString("inputparamitemtype"))) {
                // Type "2" takes the referenced fetch item's code as the value. When that item has
                // an enabled configuration item, the code is appended without a duplicate check
                // and its config is assembled as a filter config. Other types leave the value
                // unset.
                filterEntryInfo.setValue(dynamicObject.getString("inputparamfetchitem.uniquecode"));
                DynamicObject itemObj = getFetchConfigItemByItemId(dynamicObject.getLong("inputparamfetchitem.id"));
                if (itemObj != null) {
                    fetchItemCodeList.add(dynamicObject.getString("inputparamfetchitem.uniquecode"));
                    assembleFetchConfig(true, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList, configInfoMap, new DynamicObject[]{itemObj}, fetchItemCodeList);
                }
            }
            filterEntryInfoList.add(filterEntryInfo);
        }
        filterInfo.setFilterEntryInfoList(filterEntryInfoList);
    }
}
