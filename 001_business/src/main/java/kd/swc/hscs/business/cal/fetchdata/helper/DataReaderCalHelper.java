/*
 * Collects values for payroll fetch items from three kinds of source: pay results of earlier
 * calculation tasks, a configured entity queried with condition filters, and a plugin class named
 * in the configuration. selectHisResultFetchData works out a date window, finds earlier calperson
 * rows that have results through native SQL, loads their result entries per item type and reduces
 * them by strategy. selectFetchConfigData splits persons into batches; batchFetchData builds
 * filters through generateFtQueryParam, runs one query and hands the matching rows to
 * matchPersonFetchItemValue and matchItemSectionItemValue. Apart from the static operator map, no
 * state is kept between calls; results go into caller-owned maps that are filled in place.
 */
package kd.swc.hscs.business.cal.fetchdata.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hscs.service.api.ICustFetchService;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.PersonParamsEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchConfigFilterInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;
import kd.swc.hscs.common.vo.fetch.FetchSortedInfo;
import kd.swc.hscs.common.vo.fetch.FilterEntryInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据读取计算帮助类
 */
public class DataReaderCalHelper {

    private static final Log logger = LogFactory.getLog(DataReaderCalHelper.class);

    /**
     * Every result-entry query in handleBSItemData, handleSPItemData, handleFTItemData and
     * handleSLItemData filters its entry on this index. Only the entry stored under index 0 is
     * read, so the historical fetch never sees per-segment entries.
     */
    private static final int SUM_PRORATIONINDEX = 0;

    /**
     * Maps an operator code from the fetch configuration to the operator text that QFilter
     * expects. assembleSingleFilter reads it only for codes listed in its own normalOpList, so a
     * code must appear both here and there before a plain comparison filter can be built. The map
     * is filled once in the static block and only read afterwards.
     */
    private static Map<String, String> conditionMatchMap = new HashMap<>(5);

    static {
        // The bare codes "0" to "4" go in first and the RuleOperatorEnum codes follow. Where an
        // enum code is the same string as one of these, the mapping put later is the one kept.
        conditionMatchMap.put("0", "=");
        conditionMatchMap.put("1", ">");
        conditionMatchMap.put("2", ">=");
        conditionMatchMap.put("3", "<");
        conditionMatchMap.put("4", "<=");
        conditionMatchMap.put(RuleOperatorEnum.EQUAL.getValue(), "=");
        conditionMatchMap.put(RuleOperatorEnum.NOT_EQUAL.getValue(), "!=");
        conditionMatchMap.put(RuleOperatorEnum.GREATER_THAN.getValue(), ">");
        conditionMatchMap.put(RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), ">=");
        conditionMatchMap.put(RuleOperatorEnum.LESS_THAN.getValue(), "<");
        conditionMatchMap.put(RuleOperatorEnum.LESS_OR_EQUAL.getValue(), "<=");
        // The in and not in operators expect a collection value. assembleFixedValue produces a
        // Long list or a String array for them when the value text is separated by semicolons.
        conditionMatchMap.put(RuleOperatorEnum.IN.getValue(), "in");
        conditionMatchMap.put(RuleOperatorEnum.NOT_IN.getValue(), "not in");
        // The null checks are built with a null value. assembleSingleFilter widens is null to also
        // match 0 for ID and number fields, and a single space for text and enum fields.
        conditionMatchMap.put(RuleOperatorEnum.IS_NULL.getValue(), "is null");
        conditionMatchMap.put(RuleOperatorEnum.IS_NOT_NULL.getValue(), "is not null");
    }

    /**
     * 获取计算名单数据
     *
     * @param calTaskId
     * @param calPersonIdList
     * @return
     */
    public static List<DynamicObject> getCalPersonList(Long calTaskId, List<Long> calPersonIdList) {
        // Both filters must hold, so ids that belong to a different calculation task are dropped
        // from the result. Only the calperson id, salary file id and employee id are loaded.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("id", "in", calPersonIdList));
        String selectProperties = "id,salaryfile.id,salaryfile.employee.id";
        return calPersonHelper.queryOriginalCollection(selectProperties, new QFilter[]{filter});
    }

    /**
     * 向查询字段中添加非空字段
     *
     * @param selectFieldList
     * @param fields
     */
    public static void addFilterField(List<String> selectFieldList, String... fields) {
        // Empty or null names are skipped, so callers can pass optional field names without
        // checking them first. Duplicates are not checked, unlike the contains-guarded adds
        // elsewhere in this class.
        for (String field : fields) {
            if (SWCStringUtils.isNotEmpty(field)) {
                selectFieldList.add(field);
            }
        }
    }

    /**
     * 历史发放结果取数
     *
     * @param taskFetchItemDataMap
     * @param calTaskId
     * @param fetchConfigInfo
     * @param calTaskMap
     * @param allFetchItemDataMap
     */
    public void selectHisResultFetchData(Set<String> fetchItemCodeSet, Map<String, Object> taskFetchItemDataMap, Long calTaskId,
                                         CalFetchConfigInfo fetchConfigInfo, Map<String, Object> calTaskMap,
                                         Map<String, ExchangeRateInfo> exrateCacheMap, Map<Long, Map<String, Object>> allFetchItemDataMap,
                                         List<Long> calPersonIdList, Map<Long, Map<String, Object>> periodProrationRowMap,
                                         Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap) {
        // The steps run in a fixed order because each one feeds the next. The date window is
        // resolved, the calpersons are loaded, the SQL is built and run, result ids are grouped
        // per calperson, entries are loaded per item type, and the values are reduced and written
        // into allFetchItemDataMap and periodProrationRowMap. Any early return leaves both output
        // maps untouched.
        String selectLevel = fetchConfigInfo.getFilterInfo().getSelectLevel();
        // 选中的名单匹配级别
        String selectLevelValue = assembleSelectFieldByLevel(selectLevel);
        long start = System.currentTimeMillis();
        // 查询期间的起止日期
        Map<String, Date> dateFilterMap = new HashMap<>(2);
        // assembleDateMap throws ParseException when the task start date cannot be parsed. It is
        // wrapped in a KDException with the parse error code, so the caller gets a localized
        // message instead of a checked exception.
        try {
            // 根据前几个期间的配置和计算任务的开始日期，计算出起始日期和结束日期的区间
            assembleDateMap(dateFilterMap, fetchConfigInfo.getFilterInfo().getPrePeriodCount(), calTaskMap);
        } catch (ParseException exception) {
            logger.error("assembleDateMap_error", exception);
            throw new KDException(exception, BosErrorCode.parse, ResManager.loadKDString("日期转换失败{0}",
                    "DataReaderCalHelper_1", "swc-hscs-business", exception.getMessage()));
        }
        // 按业务字段匹配时使用取数项结果作为起止日期
        Map<String, Date> dateMap = assembleDateFilterMap(dateFilterMap, fetchConfigInfo.getFilterInfo(), calTaskMap, taskFetchItemDataMap);
        // dateMap is the same object as dateFilterMap, because assembleDateFilterMap returns its
        // argument. With date match method "2" both entries are replaced by fetch-item results,
        // which are null when those items hold no value yet. Either date can therefore be null,
        // and assembleCalPersonSql and queryHisResultFetchData both handle the null case.
        Date startItemValue = dateMap.get("startDate");
        Date endItemValue = dateMap.get("endDate");
        // 日期匹配方式
        String dateMatchMethod = fetchConfigInfo.getFilterInfo().getDateMatchMethod();
        // 日期匹配方式为业务字段匹配时匹配的字段
        String calPersonDateMatchKey = assembleDateMatchKeyByType(fetchConfigInfo.getFilterInfo().getDateMatch());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // This query is not limited to the current task. It loads every match field that
        // assembleSelectFieldByLevel can name, so any match level can be read from these rows.
        DynamicObject[] calPersons = helper.queryOriginalArray("id,salaryfile.id,salaryfile.employee.id,calresultid," +
                "salaryfile.person.id,empnumber", new QFilter[]{new QFilter("id", "in", calPersonIdList)});
        // Without calpersons there is nothing to match, and no output map is touched.
        if (calPersons == null || calPersons.length == 0) {
            return;
        }
        long end = System.currentTimeMillis();
        logger.info("查询档案或人员id,calPersons.size:{},耗时:{} ms", calPersons.length, end - start);
        // getString turns each match value into text. The SQL result is read with getString too,
        // so both sides compare as strings in personIdMatchIdMap.
        List<String> matchIdList = Arrays.stream(calPersons).map(calPerson -> calPerson.getString(selectLevelValue)).collect(Collectors.toList());
        // Collectors.toMap has no merge function here, so it throws IllegalStateException if two
        // calpersons share a match value. For example, two rows of the same salary file at level 1
        // would trigger it.
        Map<String, Long> personIdMatchIdMap = Arrays.stream(calPersons).collect(Collectors.toMap(key -> key.getString(selectLevelValue), value -> value.getLong("id")));
        if (matchIdList == null || matchIdList.size() == 0) {
            return;
        }
        // 构建查询calperson数据sql
        String calPersonSqlStr = assembleCalPersonSql(calTaskId, selectLevel, matchIdList, fetchConfigInfo, calTaskMap, startItemValue, endItemValue, dateMatchMethod, calPersonDateMatchKey);
        logger.info("构建查询calperson数据sql:{}", calPersonSqlStr);

        // 匹配到的计算名单结果数据
        List<Map<String, String>> calTableDataList = new ArrayList<>(10);
        // 发放结果id和币别id的Map
        Map<Long, Long> calTableTaskCurrencyMap = new HashMap<>(16);
        // A true return means the data set was null. Processing stops without any result.
        if (queryHisResultFetchData(calPersonSqlStr, calTableDataList, calTableTaskCurrencyMap, startItemValue, endItemValue)) {
            return;
        }
        // No earlier task produced a result for these persons within the window.
        if(calTableDataList.size() == 0){
            return;
        }
        // 匹配中的计算名单id
        Map<Long, List<Long>> personResultMap = new HashMap<>(16);
        List<Long> calTableIdList = new ArrayList<>(calTableDataList.size());
        // personResultMap keeps the SQL row order for each calperson. With a date match method
        // set, that order is newest first, and assembleResultDataMap depends on it.
        assemblePersonResultIds(personIdMatchIdMap, calTableDataList, personResultMap, calTableIdList);
        logger.info(MessageFormat.format("历史薪酬结果取数配置{0}查询完成，查得核算名单数据{1}条，耗时:{2} ms", fetchConfigInfo.getFetchNumber(),
                personResultMap.size(), System.currentTimeMillis() - end));
        end = System.currentTimeMillis();
        // 薪酬项目类型与输出项目id的Map
        Map<String, List<Long>> sourceItemCodeTypeMap = new HashMap<>(16);
        // 发放结果中的薪酬项目或自定义项目与本次取数项目的Map
        Map<Long, String> fetchSourceItemMap = new HashMap<>(16);
        // 薪酬项目id与薪酬项目类型的Map
        Map<Long, String> itemTypeMap = new HashMap<>(16);
        // 数字类型的项目id集合
        Set<Long> numItemIdSet = new HashSet<>(16);
        // One pass over the result-match items groups item ids by item type for querying, and
        // records each item's fetch code and type for the lookups done later.
        assembleSourceItemCodeMap(numItemIdSet, fetchConfigInfo.getResultMatchItemInfo(), sourceItemCodeTypeMap, fetchSourceItemMap, itemTypeMap);

        Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap = new HashMap<>(16);
        // 本次取数项目与发放结果取数策略Map
        Map<String, String> handleStrategyMap = fetchConfigInfo.getResultMatchItemInfo().stream().collect(Collectors.toMap(CalResultMatchItemInfo::getMatchFetchItemCode, CalResultMatchItemInfo::getHandleStrategy));
        Map<String, CalResultMatchItemInfo> fetchItemInfoMap = fetchConfigInfo.getResultMatchItemInfo().stream().collect(Collectors.toMap(CalResultMatchItemInfo::getMatchFetchItemCode, Function.identity()));
        // One query is run per item type, and it covers the result ids of all calpersons at once
        // instead of one query per person.
        for (Map.Entry<String, List<Long>> entry : sourceItemCodeTypeMap.entrySet()) {
            executeQueryCalTableResultData(entry.getKey(), entry.getValue(), calTableIdList, resultDataMap);
        }
        logger.info("查询结果数据结束，耗时:{} ms", System.currentTimeMillis() - end);
        end = System.currentTimeMillis();
        // 封装
        packagePersonHisFetchItemData(fetchItemInfoMap, fetchItemCodeSet, calTaskMap, exrateCacheMap, allFetchItemDataMap, periodProrationRowMap, calTableTaskCurrencyMap, personResultMap, fetchSourceItemMap, itemTypeMap, resultDataMap, handleStrategyMap);
        logger.info("封装结果数据结束，耗时:{} ms", System.currentTimeMillis() - end);
    }

    /**
     * The level codes must agree with the match column chosen in assembleCalPersonSql. For
     * example, level 3 reads salaryfile.person.id here and file.fpersonid in the SQL, so the
     * matchid text from the database equals the key in personIdMatchIdMap. Any other level code
     * gives the calperson id.
     */
    private String assembleSelectFieldByLevel(String selectLevel) {
        if (SWCStringUtils.equals("1", selectLevel)) {
            return "salaryfile.id";
        } else if (SWCStringUtils.equals("2", selectLevel)) {
            return "salaryfile.employee.id";
        } else if (SWCStringUtils.equals("3", selectLevel)) {
            return "salaryfile.person.id";
        } else if (SWCStringUtils.equals("4", selectLevel)) {
            return "empnumber";
        }
        return "id";
    }


    /**
     * 组装匹配中的计算名单id
     *
     * @param personIdMatchIdMap
     * @param calTableDataList
     * @param personResultMap
     * @param calTableIdList
     */
    private static void assemblePersonResultIds(Map<String, Long> personIdMatchIdMap, List<Map<String, String>> calTableDataList, Map<Long, List<Long>> personResultMap, List<Long> calTableIdList) {
        // Maps every SQL row back to the current calperson through its match value, and collects
        // the result ids per calperson and in total. Example: rows for salary file 5 with result
        // ids 11 then 7, where calperson 90 has file 5, give personResultMap {90: [11, 7]} and add
        // 11 and 7 to calTableIdList.
        for (Map<String, String> map : calTableDataList) {
            String matchId = map.get("id");
            Long personId = personIdMatchIdMap.get(matchId);
            // A new list is created when the calperson has none yet. The put at the end of the
            // loop stores it back, so later rows for the same calperson append to that list.
            List<Long> resultIdList = personResultMap.getOrDefault(personId, new ArrayList<>(10));
            // Rows whose match value has no calperson in this call are skipped without adding
            // their result id. Matching is an exact string comparison.
            if (personId == null) {
                continue;
            }
            resultIdList.add(Long.valueOf(map.get("resultid")));
            calTableIdList.add(Long.valueOf(map.get("resultid")));
            personResultMap.put(personId, resultIdList);
        }
    }

    /**
     * 查询结果名单数据
     *
     * @param calPersonSqlStr        查询sql
     * @param calTableDataList       结果数据
     * @param calTableTaskCurrencyMap 发放结果id和币别id的Map
     * @param startItemValue          开始业务日期
     * @param endItemValue            结束业务日期
     */
    private static boolean queryHisResultFetchData(String calPersonSqlStr, List<Map<String, String>> calTableDataList, Map<Long, Long> calTableTaskCurrencyMap, Date startItemValue, Date endItemValue) {
        // Only non-null dates become parameters, in start-then-end order. This matches the "?"
        // placeholders that assembleCalPersonSql writes for non-null bounds only.
        List<Date> paramsList = new ArrayList<>(2);
        if (startItemValue != null) {
            paramsList.add(startItemValue);
        }
        if (endItemValue != null) {
            paramsList.add(endItemValue);
        }
        Object[] params = paramsList.toArray();
        // The try-with-resources block closes the DataSet even when reading a row fails. The query
        // runs on the SWC database route.
        try (DataSet calTableDataSet = DB.queryDataSet("DataReaderCalHelper.selectHisResultFetchData", SWCConstants.SWC_ROUETE, calPersonSqlStr, params)) {
            // Tells the caller to stop. The lists stay empty.
            if (calTableDataSet == null) {
                return true;
            }
            while (calTableDataSet.hasNext()) {
                Row row = calTableDataSet.next();
                Map<String, String> calTableMap = new HashMap<>(3);
                calTableMap.put("id", row.getString("matchid"));
                calTableMap.put("resultid", row.getString("resultid"));
                calTableMap.put("currencyid",row.getString("currencyid"));
                // The currency of each result comes from its task's payroll group.
                // assembleSingleItemValue later looks it up by the result id stored under "id" in
                // each entry map. A missing payroll group leaves a null currency, and the amount
                // then converts to zero.
                calTableTaskCurrencyMap.put(row.getLong("resultid"),row.getLong("currencyid"));
                calTableDataList.add(calTableMap);
            }
        }
        // A false return means the data set was read to the end, even if it held no rows.
        return false;
    }


    /**
     * 封装人员历史取数
     *
     * @param fetchItemInfoMap
     * @param calTaskMap
     * @param allFetchItemDataMap
     * @param calTableTaskCurrencyMap
     * @param personResultMap
     * @param fetchSourceItemMap
     * @param itemTypeMap
     * @param resultDataMap
     * @param handleStrategyMap
     */
    private static void packagePersonHisFetchItemData(Map<String, CalResultMatchItemInfo> fetchItemInfoMap, Set<String> fetchItemCodeSet,
                                                      Map<String, Object> calTaskMap, Map<String, ExchangeRateInfo> exrateCacheMap,
                                                      Map<Long, Map<String, Object>> allFetchItemDataMap, Map<Long, Map<String, Object>> periodProrationRowMap,
                                                      Map<Long, Long> calTableTaskCurrencyMap, Map<Long, List<Long>> personResultMap,
                                                      Map<Long, String> fetchSourceItemMap,
                                                      Map<Long, String> itemTypeMap, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap,
                                                      Map<String, String> handleStrategyMap) {
        // Calperson maps are created through computeIfAbsent even when no value results, so every
        // calperson with results ends up with an entry in both output maps.
        for (Map.Entry<Long, List<Long>> entry : personResultMap.entrySet()) {
            Long personId = entry.getKey();
            List<Long> resultIdList = entry.getValue();
            if (SWCListUtils.isEmpty(resultIdList)) {
                continue;
            }
            Map<String, Object> allFetchDataMap = allFetchItemDataMap.computeIfAbsent(personId, key -> new HashMap<>(16));
            Map<String, Object> fetchDataMap = periodProrationRowMap.computeIfAbsent(personId,key -> new HashMap<>(16));
            try {
                // The reduction runs per calperson over that calperson's own result ids. Any
                // runtime failure is logged and rethrown unchanged.
                Map<String, Object> resultFetchDataMap = assembleResultDataMap(calTableTaskCurrencyMap, calTaskMap, itemTypeMap, fetchSourceItemMap, handleStrategyMap, resultDataMap, resultIdList,exrateCacheMap);
                if (resultFetchDataMap.size() > 0) {
                    for (Map.Entry<String, Object> dataEntry : resultFetchDataMap.entrySet()) {
                        String itemCode = dataEntry.getKey();
                        // Only codes used by the calculation go into periodProrationRowMap.
                        // allFetchItemDataMap still receives every code below.
                        if(!fetchItemCodeSet.contains(itemCode)){
                            continue;
                        }
                        // fetchItemInfoMap and fetchSourceItemMap are both built from
                        // getResultMatchItemInfo, so every code produced by the reduction has an
                        // info here.
                        CalResultMatchItemInfo itemInfo = fetchItemInfoMap.get(itemCode);
                        String dataType = itemInfo.getDataType();
                        Object value = dataEntry.getValue();
                        // Numeric values are rounded to the item's precision and rounding mode.
                        // Example: 12.345 with precision 2 and HALF_UP becomes 12.35. Other
                        // values, and numeric nulls, are stored as they are.
                        if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) && value != null) {
                            int precision = itemInfo.getPrecision();
                            RoundingMode dataRound = itemInfo.getDataRound();
                            fetchDataMap.put(itemCode, new BigDecimal(value.toString()).setScale(precision, dataRound));
                        } else {
                            fetchDataMap.put(itemCode, value);
                        }
                    }
                }
                // allFetchDataMap gets the unrounded values of every reduced code, including codes
                // left out above. A value written earlier for the same code is overwritten.
                allFetchDataMap.putAll(resultFetchDataMap);
            } catch (Exception exception) {
                logger.error("封装数据失败", exception);
                throw exception;
            }
        }
    }

    /**
     * 构建查询calPerson
     *
     * @param calTaskId                                      计算任务id
     * @param selectLevel                                    匹配级别
     * @param matchIdList                                  匹配id列表
     * @param fetchConfigInfo                                取数配置
     * @param calTaskMap                                     计算任务信息map
     * @param startItemValue                                 开始业务日期
     * @param endItemValue                                   结束业务日期
     * @param dateMatchMethod                                日期匹配方式=2时基于业务日期匹配
     * @param calPersonDateMatchKey                          日期匹配方式为业务日期匹配的组装的业务字段
     * @return 构建出的sql
     */
    public static String assembleCalPersonSql(Long calTaskId, String selectLevel, List<String> matchIdList,
                                              CalFetchConfigInfo fetchConfigInfo,
                                              Map<String, Object> calTaskMap, Date startItemValue, Date endItemValue,
                                              String dateMatchMethod, String calPersonDateMatchKey) {
        // The SQL selects matchid, resultid and currencyid for earlier calpersons that match by
        // the chosen level. The column chosen for matchid must agree with
        // assembleSelectFieldByLevel so the strings compare equal.
        StringBuilder sqlSb = new StringBuilder("select ");
        String matchIdListStr;
        // Employee numbers are text, so they are quoted. Example: ["A01", "O'B"] joins to
        // A01','O''B, and the wrapping at the level-4 where clause turns it into ('A01','O''B').
        if (SWCStringUtils.equals(selectLevel, "4")) {
            // 工号为字符串，转义单引号后拼接
            matchIdListStr = StringUtils.join(matchIdList.stream().map(matchId -> StringUtils.replace(matchId, "'", "''")).toArray(), "','");
        } else {
            // The other levels carry numeric ids, which are joined bare. Example: [101, 102]
            // becomes 101,102.
            matchIdListStr = StringUtils.join(matchIdList.toArray(), ",");
        }
        if (SWCStringUtils.equals(selectLevel, "2")) {
            sqlSb.append(" person.femployeeid matchid,");
        } else if (SWCStringUtils.equals(selectLevel, "1")) {
            sqlSb.append(" person.fsalaryfileid matchid,");
        } else if (SWCStringUtils.equals(selectLevel, "3")) {
            sqlSb.append(" file.fpersonid matchid,");
        } else if (SWCStringUtils.equals(selectLevel, "4")) {
            sqlSb.append(" person.fempnumber matchid,");
        }
        // 发放结果和币别
        sqlSb.append(" person.fcalresultid resultid,grp.fcurrencyid currencyid from t_hsas_calperson person  left join t_hsas_calpayrolltask task on person.fcaltaskid = task.fid left join t_hsas_payrollgrp grp on task.fpayrollgroupvid  = grp.fid");
        // taska is joined only when the business-date column refers to it.
        // assembleDateMatchKeyByType returns taska.fpaydate for date match "2", and any other key
        // must not need this join.
        if (SWCStringUtils.equals("2", dateMatchMethod) && SWCStringUtils.equals("taska.fpaydate", calPersonDateMatchKey)) {
            sqlSb.append(" left join t_hsas_calpayrolltask_a taska on task.fid = taska.fid");
        }
        // The person is that of the calperson's salary file.
        if (SWCStringUtils.equals(selectLevel, "3")) {
            sqlSb.append(" left join t_hsas_salaryfile file on person.fsalaryfileid = file.fid");
        }
        if (SWCStringUtils.equals(selectLevel, "2")) {
            // 根据员工匹配
            sqlSb.append(" where person.femployeeid in (").append(matchIdListStr).append(')');
        } else if (SWCStringUtils.equals(selectLevel, "1")) {
            // 根据薪资档案匹配
            sqlSb.append(" where person.fsalaryfileid in (").append(matchIdListStr).append(')');
        } else if (SWCStringUtils.equals(selectLevel, "3")) {
            // 根据人员匹配
            sqlSb.append(" where file.fpersonid in (").append(matchIdListStr).append(')');
        } else if (SWCStringUtils.equals(selectLevel, "4")) {
            // 根据员工工号匹配
            sqlSb.append(" where person.fempnumber in ('").append(matchIdListStr).append("')");
        }
        // 已有发放结果的计算名单
        sqlSb.append(" and person.fcalresultid != 0");
        // The current task is excluded, so only results of other tasks are read.
        sqlSb.append(" and person.fcaltaskid != ").append(calTaskId);
        // Method "1" keeps tasks whose period overlaps the window: the task ends on or after the
        // window start and starts on or before the window end. A task that covers the window start
        // partly still counts.
        if (SWCStringUtils.equals("1", dateMatchMethod)) {
            if (startItemValue != null) {
                sqlSb.append(" and task.fenddate >= ?");
            } else {
                // A null bound adds a comparison with null and no placeholder, which keeps the
                // parameter count equal to the non-null dates. In SQL a comparison with null is
                // never true, so the query then returns no rows.
                sqlSb.append(" and task.fenddate >= null");
            }
            if (endItemValue != null) {
                sqlSb.append(" and task.fstartdate <= ?");
            } else {
                sqlSb.append(" and task.fstartdate <= null");
            }
        } else if (SWCStringUtils.equals("2", dateMatchMethod)) {
            // Method "2" compares a single business-date column of the task against both bounds,
            // inclusive at each end.
            if (startItemValue != null) {
                sqlSb.append(" and ").append(calPersonDateMatchKey).append(" >= ?");
            } else {
                sqlSb.append(" and ").append(calPersonDateMatchKey).append(" >= null");
            }
            if (endItemValue != null) {
                sqlSb.append(" and ").append(calPersonDateMatchKey).append(" <= ?");
            } else {
                sqlSb.append(" and ").append(calPersonDateMatchKey).append(" <= null");
            }
        }
        // 作用范围
        String sceneLimit = fetchConfigInfo.getFilterInfo().getSceneLimit();
        if (SWCStringUtils.equals("1", sceneLimit)) {
            // 仅本次计算场景
            Long currCalScene = (Long) calTaskMap.get("payrollsceneId");
            sqlSb.append(" and task.fpayrollsceneid = ").append(currCalScene);
        } else if (SWCStringUtils.equals("2", sceneLimit)) {
            // 指定计算场景
            List<Long> calScene = fetchConfigInfo.getFilterInfo().getCalScene();
            // An empty scene list adds no scene condition, so every scene is allowed.
            if (calScene.size() > 0) {
                String calSceneStr = StringUtils.join(calScene.toArray(), ",");
                sqlSb.append(" and task.fpayrollsceneid in (").append(calSceneStr).append(')');
            }
        }
        // Results are sorted newest first by the same date used for matching.
        // assembleResultDataMap treats index 0 as the latest result only because of this order.
        // For any other date match method there is neither a date filter nor an order.
        if (SWCStringUtils.equals("1", dateMatchMethod)) {
            sqlSb.append(" order by task.fenddate desc ");
        } else if (SWCStringUtils.equals("2", dateMatchMethod)) {
            sqlSb.append(" order by ").append(calPersonDateMatchKey).append(" desc ");
        }
        return sqlSb.toString();
    }

    /**
     * 组装匹配的发放结果
     *
     * @param calTableTaskCurrencyMap  发放结果id和币别id的Map
     * @param calTaskMap
     * @param itemTypeMap
     * @param fetchSourceItemMap
     * @param handleStrategyMap
     * @param resultDataMap
     * @param resultIdList
     * @param exrateCacheMap
     * @return
     */
    private static Map<String, Object> assembleResultDataMap(Map<Long, Long> calTableTaskCurrencyMap, Map<String, Object> calTaskMap, Map<Long, String> itemTypeMap, Map<Long, String> fetchSourceItemMap, Map<String, String> handleStrategyMap, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap, List<Long> resultIdList,Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Each configured source item is reduced over one calperson's result ids by its handle
        // strategy. resultDataMap is indexed as item type, then result id, then item id, then
        // entry fields.
        Map<String, Object> resutDataMap = new HashMap<>(16);
        for (Map.Entry<Long, String> itemEntry : fetchSourceItemMap.entrySet()) {
            Long itemId = itemEntry.getKey();
            String itemCode = itemEntry.getValue();
            // itemType selects the map filled by executeQueryCalTableResultData for that type.
            // Types it does not handle have no map here and are skipped.
            String itemType = itemTypeMap.get(itemId);
            Map<Long, Map<Long, Map<String, Object>>> resultMap = resultDataMap.get(itemType);
            if (resultMap == null || resultMap.size() == 0) {
                continue;
            }
            Map<Long, Map<String, Object>> singleDataMap;
            // resultIdList is in SQL order, newest first, so index 0 is the most recent result and
            // the last index is the oldest. The variable names follow that order.
            Long lastResultId = resultIdList.get(0);
            Long firstResultId = resultIdList.get(resultIdList.size() - 1);
            Map<Long, Map<String, Object>> lastSingleDataMap = resultMap.get(lastResultId);
            Map<Long, Map<String, Object>> firstSingleDataMap = resultMap.get(firstResultId);
            // The most recent result must hold the item: its datatype decides the branch for every
            // strategy. If it lacks the item, the code is skipped, and older results are not
            // consulted.
            if (lastSingleDataMap == null || lastSingleDataMap.size() == 0) {
                continue;
            }
            Map<String, Object> dataMap = lastSingleDataMap.get(itemId);
            if (dataMap == null) {
                continue;
            }
            Long dataTypeId = (Long) dataMap.get("datatype");
            if (dataTypeId == null) {
                continue;
            }
            // 策略 1-最近一次结果  2-首次结果  其他-累加结果
            // 最近一次结果：取最后一次的值。首次结果：取第一次的值。
            if (SWCStringUtils.equals(handleStrategyMap.get(itemCode), "1")) {
                Object itemValue = assembleSingleItemValue(calTaskMap,calTableTaskCurrencyMap, dataMap,exrateCacheMap);
                resutDataMap.put(itemCode, itemValue);
            } else if (SWCStringUtils.equals(handleStrategyMap.get(itemCode), "2")) {
                // Strategy "2" takes the value from the oldest result. The code is skipped when
                // that result lacks the item.
                Map<String, Object> firstDataMap = firstSingleDataMap == null ? null : firstSingleDataMap.get(itemId);
                if (firstDataMap == null) {
                    continue;
                }
                Object itemValue = assembleSingleItemValue(calTaskMap,calTableTaskCurrencyMap, firstDataMap,exrateCacheMap);
                resutDataMap.put(itemCode, itemValue);
            } else {
                // 累加值：对每次结果的值进行累加。
                // 仅当结果的数据类型为数字或金额时，这种策略才能生效。
                BigDecimal totalValue = BigDecimal.ZERO;
                // Only these two datatype ids are summed, and any other id stores zero. Example:
                // result ids [11, 7] holding 100 and 50 in the task currency give 150. Each value
                // is converted on its own before adding, so results in different currencies are
                // summed in the calculation currency.
                if (dataTypeId == 1010L || dataTypeId == 1020L) {
                    for (Long tempResultId : resultIdList) {
                        singleDataMap = resultMap.get(tempResultId);
                        if (singleDataMap == null) {
                            continue;
                        }
                        Map<String, Object> dataMapT = singleDataMap.get(itemId);
                        if (dataMapT == null) {
                            continue;
                        }
                        // The cast holds because both branches of assembleSingleItemValue for
                        // these datatype ids return BigDecimal.
                        totalValue = totalValue.add((BigDecimal) assembleSingleItemValue(calTaskMap,calTableTaskCurrencyMap, dataMapT,exrateCacheMap));
                    }
                }
                resutDataMap.put(itemCode, totalValue);
            }

        }
        return resutDataMap;
    }


    private static Object assembleSingleItemValue(Map<String, Object> calTaskMap,Map<Long, Long> calTableTaskCurrencyMap, Map<String, Object> singleDataMap,Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Reading through toString accepts the datatype however it was stored. The entry maps
        // store it as a Long.
        Long dataTypeId = Long.valueOf(singleDataMap.get("datatype").toString());
        //获取当前发放结果的币别
        Long currencyId=calTableTaskCurrencyMap.get(singleDataMap.get("id"));
        if (dataTypeId == 1010L) {
            // A null numvalue becomes the text "null", which BigDecimal rejects with
            // NumberFormatException.
            BigDecimal value = new BigDecimal(singleDataMap.get("numvalue") + "");
            return value;
        } else if (dataTypeId == 1020L) {
           // 币别转换
           try {
               //如果没有包含发放结果的币别，则返回0
               if(currencyId==null){
                   return BigDecimal.ZERO;
               }
               String valueStr=singleDataMap.get("amountvalue") + "" ;
               // Values starting with that prefix go through Encrypters.decode, and others are
               // parsed as they are. SP and FT entry maps carry no amountvalue, so for them this
               // reads "null", which becomes zero.
               String decodeValue=StringUtils.isNotEmpty(valueStr) && valueStr.startsWith("d@f*g:")?Encrypters.decode(valueStr):valueStr;
               BigDecimal amountDecode = decodeValue!=null && !SWCStringUtils.equals("null", decodeValue)
                       ? new BigDecimal(decodeValue) : BigDecimal.ZERO;
               // Converts from the result's currency to the calculation currency of the current
               // task.
               BigDecimal calAmountValue = getExrateData(calTaskMap,amountDecode,currencyId,exrateCacheMap);
                return calAmountValue;
           } catch (ParseException e) {
              throw new KDException(e, BosErrorCode.parse, ResManager.loadKDString("汇率转换失败{0}",
                      "DataReaderCalHelper_0", "swc-hscs-business", e.getMessage()));
           }

        } else if (dataTypeId == 1030L) {
            // A null text value becomes the string "null".
            String textValue = singleDataMap.get("textvalue") + "";
            return textValue;
        } else if (dataTypeId == 1050L) {
            // A value that cannot be parsed is logged and returned as null, so the caller never
            // sees the ParseException.
            String dateValueStr = singleDataMap.get("datevalue") + "";
            Date dateValue = null;
            try {
                dateValue = SWCDateTimeUtils.parseDate(dateValueStr, "yyyy-MM-dd");
            } catch (ParseException exception) {
                logger.error("date parse error", exception);
            }
            return dateValue;
        }
        // Any other datatype id yields zero.
        return BigDecimal.ZERO;
    }

    /**
     * 执行查询计算名单结果数据
     *
     * @param itemType     项目类型
     * @param itemIdList   输出项目id
     * @param calTableIdList 计算名单
     * @param resultDataMap 结果map
     */
    private static void executeQueryCalTableResultData(String itemType, List<Long> itemIdList,
                                                       List<Long> calTableIdList, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        // Routes each item type to its entry table. Types other than "1" to "4" are not queried,
        // so their items never receive a value.
        if (SWCListUtils.isEmpty(itemIdList)) {
            return;
        }
        switch (itemType) {
            case "1":
                handleSLItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            case "4":
                handleFTItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            case "2":
                handleSPItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            case "3":
                handleBSItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            default:
                break;
        }
    }

    private static void handleBSItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        // Fills resultDataMap[itemType][result id][item id] with one field map per entry row. A
        // second row for the same result and item replaces the first.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_calbsentry.bizitem.id", "in", itemIdList);
        filter.and("hsas_calbsentry.bsprorationindex", "=", SUM_PRORATIONINDEX);
        DynamicObjectCollection bsEntryList = helper.queryOriginalCollection("id,hsas_calbsentry.bizitem" +
                ".id,hsas_calbsentry.bstextvalue,hsas_calbsentry.bsnumvalue,hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsdatevalue,hsas_calbsentry.bizitem.datatype.id", new QFilter[]{filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, key -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : bsEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_calbsentry.bizitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_calbsentry.bstextvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_calbsentry.bsnumvalue"));
            tempMap.put("amountvalue", entry.getString("hsas_calbsentry.bscalamountvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_calbsentry.bsdatevalue"));
            tempMap.put("datatype", entry.getLong("hsas_calbsentry.bizitem.datatype.id"));
            itemData.put(entry.getLong("hsas_calbsentry.bizitem.id"), tempMap);
        }
    }

    private static void handleSPItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        // Same layout as the other handlers, read from the support-item entry. No amountvalue is
        // stored, so amount datatypes from this table read as zero in assembleSingleItemValue.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_calspentry.supportitem.id", "in", itemIdList);
        filter.and("hsas_calspentry.spprorationindex", "=", SUM_PRORATIONINDEX);
        DynamicObjectCollection spEntryList = helper.queryOriginalCollection("id,hsas_calspentry.supportitem" +
                ".id,hsas_calspentry.sptextvalue,hsas_calspentry.spnumvalue,hsas_calspentry.spdatevalue,hsas_calspentry.supportitem.datatype.id", new QFilter[]{filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, key -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : spEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_calspentry.supportitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_calspentry.sptextvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_calspentry.spnumvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_calspentry.spdatevalue"));
            tempMap.put("datatype", entry.getLong("hsas_calspentry.supportitem.datatype.id"));
            itemData.put(entry.getLong("hsas_calspentry.supportitem.id"), tempMap);
        }
    }

    private static void handleFTItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        // Same layout, read from the hsas_calbcentry entry keyed by fetch item. No amountvalue is
        // stored.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_calbcentry.fetchitem.id", "in", itemIdList);
        filter.and("hsas_calbcentry.ftprorationindex", "=", SUM_PRORATIONINDEX);
        DynamicObjectCollection ftEntryList = helper.queryOriginalCollection("id,hsas_calbcentry.fetchitem" +
                ".id,hsas_calbcentry.bctextvalue,hsas_calbcentry.bcnumvalue,hsas_calbcentry.bcdatevalue,hsas_calbcentry.fetchitem.datatype.id", new QFilter[]{filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, key -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : ftEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_calbcentry.fetchitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_calbcentry.bctextvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_calbcentry.bcnumvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_calbcentry.bcdatevalue"));
            tempMap.put("datatype", entry.getLong("hsas_calbcentry.fetchitem.datatype.id"));
            itemData.put(entry.getLong("hsas_calbcentry.fetchitem.id"), tempMap);
        }
    }

    private static void handleSLItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList, Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        // Same layout, read from hsas_caltableentry keyed by salary item. This is one of the two
        // handlers that stores amountvalue for currency conversion.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", "in", itemIdList);
        // 只取分摊索引为0的结果明细
        filter.and("hsas_caltableentry.slprorationindex", "=", SUM_PRORATIONINDEX);
        DynamicObjectCollection slEntryList = helper.queryOriginalCollection("id,hsas_caltableentry.salaryitem" +
                ".id,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.datevalue,hsas_caltableentry.salaryitem.datatype.id", new QFilter[]{filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, key -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : slEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_caltableentry.salaryitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_caltableentry.textvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_caltableentry.numvalue"));
            tempMap.put("amountvalue", entry.getString("hsas_caltableentry.calamountvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_caltableentry.datevalue"));
            tempMap.put("datatype", entry.getLong("hsas_caltableentry.salaryitem.datatype.id"));
            itemData.put(entry.getLong("hsas_caltableentry.salaryitem.id"), tempMap);
        }
    }

    /**
     * 组装匹配的字段类型与输出项目id
     *
     * @param resultMatchItemInfo
     * @param sourceItemCodeMap
     * @param fetchSourceItemMap
     * @param itemTypeMap
     */
    private static void assembleSourceItemCodeMap(Set<Long> numItemIdSet, List<CalResultMatchItemInfo> resultMatchItemInfo, Map<String, List<Long>> sourceItemCodeMap, Map<Long, String> fetchSourceItemMap, Map<Long, String> itemTypeMap) {
        // Long.valueOf throws NumberFormatException for an item id that is not numeric. When two
        // match items share an item id, both go into that type's list, but fetchSourceItemMap
        // keeps only the later fetch code.
        for (CalResultMatchItemInfo info : resultMatchItemInfo) {
            Long itemId = Long.valueOf(info.getItemId());
            String itemType = info.getItemType();
            List<Long> itemIdList = sourceItemCodeMap.getOrDefault(itemType, new ArrayList<>(10));
            itemIdList.add(itemId);
            sourceItemCodeMap.put(itemType, itemIdList);
            fetchSourceItemMap.put(itemId, info.getMatchFetchItemCode());
            itemTypeMap.put(itemId, itemType);
            // 记录数字类型的项目id
            String dataType = info.getDataType();
            // numItemIdSet is the caller's set. It receives the ids of items whose configured data
            // type is numeric.
            if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType)) {
                numItemIdSet.add(itemId);
            }
        }
    }

    /**
     * 组装日期取数filter
     *
     * @param dateFilterMap  startDate、endDate
     * @param filterInfo
     * @param calTaskMap
     * @param fetchedItemDataMap 任务维度的取数结果 itemCode->itemValue
     * @return
     */
    private static Map<String, Date> assembleDateFilterMap(Map<String, Date> dateFilterMap, FetchConfigFilterInfo filterInfo, Map<String, Object> calTaskMap, Map<String, Object> fetchedItemDataMap) {
        // 日期匹配方式
        String dateMatchMethod = filterInfo.getDateMatchMethod();
        // 按业务字段匹配
        if (SWCStringUtils.equals("2", dateMatchMethod)) {
            // 开始日期取数项编码
            String startItemUniqueCode = filterInfo.getStartFetchItemCode();
            // 结束日期取数项编码
            String endItemUniqueCode = filterInfo.getEndFetchItemCode();
            // 取数配置中的项目取数结果
            Date startDate = (Date) fetchedItemDataMap.get(startItemUniqueCode);
            // Only date match method "2" replaces the window, and then both bounds come from the
            // task-level fetch results. A code with no value gives null, and a value that is not a
            // Date throws ClassCastException.
            Date endDate = (Date) fetchedItemDataMap.get(endItemUniqueCode);
            dateFilterMap.put("startDate", startDate);
            dateFilterMap.put("endDate", endDate);
        }
        return dateFilterMap;
    }


    private static void assembleDateMap(Map<String, Date> dateFilterMap, int prePeriodCount, Map<String, Object> calTaskMap) throws ParseException {
        // The window is built from the task's period type: its entry ids give the periods, and the
        // task start date locates the current period among them.
        Long periodtype = (Long) calTaskMap.get("periodtype");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter filter = new QFilter("id", "=", periodtype);
        DynamicObject object = helper.queryOne("id,entryentity,entrytity.startdate,entrytity.enddate", new QFilter[]{filter});
        // The task start date must equal the start date of one period. If none matches,
        // dateFilterMap stays empty.
        Date tmpStartDate = SWCDateTimeUtils.parseDate(calTaskMap.get("startdate").toString(), "yyyy-MM-dd");
        if (object == null) {
            return;
        }
        DynamicObjectCollection collection = object.getDynamicObjectCollection("entryentity");
        if (collection == null || collection.size() == 0) {
            return;
        }
        // Both maps use indexes starting at 1 in newest-first order, as assembleDateCollectionMap
        // builds them.
        Map<Integer, Map<String, Date>> periodDatesByIndex = new HashMap<>(16);
        Map<Date, Integer> periodIndexByStartDate = new HashMap<>(16);
        assembleDateCollectionMap(collection, periodDatesByIndex, periodIndexByStartDate);
        // The lookup is by exact Date. assembleDateCollectionMap stores start dates at day
        // precision, so the task start must fall on a period start day. Otherwise the map stays
        // empty.
        Integer index = periodIndexByStartDate.get(tmpStartDate);
        if (index == null) {
            return;
        }
        // A higher index is an older period. Example: the task starts in period 3 and
        // prePeriodCount is 2, so the window starts at period 5 and ends with period 4, covering
        // the two periods before the current one. If index + prePeriodCount passes the oldest
        // period, the oldest one is used.
        Map<String, Date> startMap = periodDatesByIndex.get(index + prePeriodCount);
        if (startMap == null || startMap.size() == 0) {
            startMap = periodDatesByIndex.get(periodDatesByIndex.size());
        }
        // The end is the period just before the task's period. When the task's period is the
        // oldest, the oldest period itself is used.
        Map<String, Date> endMap = periodDatesByIndex.get(index + 1);
        if (endMap == null || endMap.size() == 0) {
            endMap = periodDatesByIndex.get(periodDatesByIndex.size());
        }
        dateFilterMap.put("startDate", startMap.get("startdate"));
        dateFilterMap.put("endDate", endMap.get("enddate"));
    }

    private static void assembleDateCollectionMap(DynamicObjectCollection collection, Map<Integer, Map<String, Date>> periodDatesByIndex, Map<Date, Integer> periodIndexByStartDate) throws ParseException {
        // The ids of the period type's entry rows are used to query hsbs_calperiod.
        List<Long> ids = collection.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter filter = new QFilter("id", "in", ids);
        // Periods are sorted by start date descending, so index 1 is the newest period.
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,startdate,enddate", new QFilter[]{filter}, "startdate desc");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Date startDate = dynamicObjects.get(i).getDate("startdate");
            Date endDate = dynamicObjects.get(i).getDate("enddate");
            // The start date is cut to day precision for the lookup key, while periodDatesByIndex
            // keeps the dates as loaded.
            periodIndexByStartDate.put(SWCDateTimeUtils.formatDateToDate(startDate, "yyyy-MM-dd"), i + 1);
            Map<String, Date> singleMap = new HashMap<>(2);
            singleMap.put("startdate", startDate);
            singleMap.put("enddate", endDate);
            periodDatesByIndex.put(i + 1, singleMap);
        }
    }

    /**
     * 获取日期匹配字段
     *
     * @param dateMatch
     * @return
     */
    private static String assembleDateMatchKeyByType(String dateMatch) {
        // Returns an SQL column of the task or taska alias for the business-date match. An unknown
        // code returns an empty string, and a null code makes the string switch throw
        // NullPointerException.
        String field = "";
        switch (dateMatch) {
            case "0":
                // 本次薪酬计算开始日期
                field = "task.fstartdate";
                break;
            case "1":
                //本次薪酬计算结束日期
                field = "task.fenddate";
                break;
            case "2":
                // 本次薪酬计算的发薪日期
                field = "taska.fpaydate";
                break;
            case "3":
                // 本次薪酬计算的汇率获取日期
                field = "task.fexratedate";
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * 币别数据的转换
     *
     * @param calTaskMap     计算任务信息
     * @param orgCurrencyId  币别id(原始数据对应的币别)
     * @return
     * @throws ParseException
     */
    private static BigDecimal getExrateData(Map<String, Object> calTaskMap, BigDecimal value, Long orgCurrencyId,Map<String, ExchangeRateInfo> exrateCacheMap) throws ParseException{
        // The task's exchange-rate date is parsed on every call, even when no conversion is
        // needed, so a bad date fails for every amount.
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
        Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
        // The cache key puts the target currency first and the source currency second, for example
        // "7@3".
        String key = calCurrencyId+"@"+orgCurrencyId;
        // With the same currency, or with no calculation currency, the value is returned
        // unchanged.
        if (calCurrencyId != null && !calCurrencyId.equals(orgCurrencyId)) {
            ExchangeRateInfo info = exrateCacheMap.get(key);
            // Only rates that were found are cached. A missing rate is looked up again on each
            // call, and the value is then returned unconverted.
            if(null == info){
                info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
                if(null != info){
                    exrateCacheMap.put(key,info);
                }
            }
            if (null != info) {
                // getQuoteType true divides and false multiplies. Example: 100 at rate 7 gives
                // 14.29 at scale 2 with HALF_UP, or 700 when multiplied; the actual scale comes
                // from CalUtils.getSystemDefaultScal.
                if (info.getQuoteType()) {
                    value = value.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
                } else {
                    value = value.multiply(info.getExchangeRate());
                }
            }
            return value;
        }
        return value;
    }

    /**
     * 单个计算名单取数（薪酬算法引用取数）
     *
     * @param fetchedDataMap  本计算名单已有的取数项结果
     * @param fetchItemCodeSet 取数结果的unioncode list
     * @param uniqueCode      取数项的uniquecode
     * @param fetchConfig      取数配置
     * @param params          取数结果写入的参数map
     * @param spItemMap       开关项目结果
     * @param calPersonId     取数结果对应的calperson
     * @param calTaskId
     * @param dataReaderDataMap 任务维度的取数结果
     * @param dateRange
     * @param sectionParamMap
     * @param isSection
     * @param periodDateRange
     * @throws ParseException
     */
    public static void invokeDataFetch(Map<String, Object> fetchedDataMap, Set<String> fetchItemCodeSet, String uniqueCode,
                                       CalFetchConfigInfo fetchConfig, Map<String, Object> params,
                                       Map<String, Object> spItemMap, Long calPersonId, Long calTaskId,
                                       Map<String, Object> dataReaderDataMap, String dateRange,
                                       Map<String, Map<String, Object>> sectionParamMap, boolean isSection, String periodDateRange) throws ParseException {
        // Only configurations with calculationfetch on and select type "0" are fetched. Every
        // other call returns without writing.
        if (fetchConfig == null || !fetchConfig.getCalculationfetch()) {
            logger.info("fetchConfig is null or is not calculationFetch");
            return;
        }
        if (SWCStringUtils.equals(fetchConfig.getSelectType(), "0")) {
            // Fresh one-person maps are used, but fetchedDataMap is placed in allFetchItemDataMap
            // as this calperson's map. batchFetchData gets that same map back and writes into it,
            // so the caller's map receives all values this configuration produces.
            Map<Long, Map<String, Object>> periodProrationRowMap = new HashMap<>(1);
            Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap = new HashMap<>(1);
            Map<Long, Map<String, Object>> allFetchItemDataMap = new HashMap<>(1);
            List<Long> calPersonIdList = new ArrayList<>(1);
            calPersonIdList.add(calPersonId);
            allFetchItemDataMap.put(calPersonId, fetchedDataMap);
            Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap = new HashMap<>(1);
            String currentDateRange = dateRange;
            // In section mode, the range is registered under uniqueCode only, so
            // matchItemSectionItemValue computes just this range. A configuration without
            // proration queries with periodDateRange instead.
            if (isSection) {
                Map<String, List<String>> ftProrateMap = new HashMap<>(1);
                ftProrateMap.put(uniqueCode, Collections.singletonList(dateRange));
                ftItemProrateRangeQueryMap.put(calPersonId, ftProrateMap);
                if (!fetchConfig.isProration()) {
                    currentDateRange = periodDateRange;
                }
            }
            logger.info("invokeDataFetch_fetchedDataMap:{}", fetchedDataMap.toString());
            DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
            // isCaling is passed as true, so in the person dimension the rows are not narrowed by
            // match key. The batch here holds only this calperson.
            dataReaderCalHelper.selectFetchConfigData(fetchItemCodeSet, fetchConfig, calPersonIdList, calTaskId,
                    allFetchItemDataMap, spItemMap, dataReaderDataMap, periodProrationRowMap, itemProrationRowMap, true, currentDateRange, ftItemProrateRangeQueryMap);
            if (isSection) {
                // 分段取数，返回对应区间的结果
                Map<String, Object> dateRangeMap = null;
                // With proration, the value comes from itemProrationRowMap, keyed by calperson and
                // then by the range string.
                if (fetchConfig.isProration()) {
                    Map<String, Map<String, Object>> itemProrationMap = itemProrationRowMap.get(calPersonId);
                    if (itemProrationMap == null) {
                        return;
                    }
                    dateRangeMap = itemProrationMap.get(dateRange);
                } else {
                    // Without proration, a section takes the whole-period value from the
                    // calperson's full result map.
                    dateRangeMap = allFetchItemDataMap.get(calPersonId);
                }
                if (dateRangeMap == null || dateRangeMap.get(uniqueCode) == null) {
                    return;
                }
                // sectionParamMap gathers values per range string. Values already stored for that
                // range are kept and this code is added or replaced.
                Map<String, Object> tempMap = sectionParamMap.getOrDefault(dateRange, new HashMap<>(16));
                tempMap.put(uniqueCode, dateRangeMap.get(uniqueCode));
                sectionParamMap.put(dateRange, tempMap);
            } else {
                // 不分段取数，返回整个计算名单的取数结果
                Map<String, Object> readerDataMap = allFetchItemDataMap.get(calPersonId);
                if (readerDataMap == null || readerDataMap.size() == 0) {
                    return;
                }
                // A missing value puts null under uniqueCode.
                params.put(uniqueCode, readerDataMap.get(uniqueCode));
            }
        }
    }

    /**
     * 档案取数，构建取数数据
     *
     * @param fetchItemCodeSet 所有使用到的取数项unioncode
     * @param fetchConfigInfo
     * @param calPersonIdList
     * @param calTaskId
     * @param allFetchItemDataMap key->calperson value->该计算名单的全部取数结果
     * @param spItemMap         开关项目信息
     * @param taskFetchItemDataMap  任务维度结果
     * @param itemResultParamMap    人员和项目的取数结果
     * @param itemSectionResultParamMap key->calperson value->{取数时间区间字符串->这段时间内的取数结果}
     * @param isCaling 是否为计算中调用
     * @param dateRange 参与计算的期间段
     * @param ftItemProrateRangeQueryMap 取数项的分摊模式下的分摊区间构造map，key：calperson，value：map key:取数项uniquecode，value：prorate区间字符串
     * @throws ParseException
     */
    public void selectFetchConfigData(Set<String> fetchItemCodeSet,
                                      CalFetchConfigInfo fetchConfigInfo, List<Long> calPersonIdList,
                                      Long calTaskId, Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> spItemMap,
                                      Map<String, Object> taskFetchItemDataMap, Map<Long, Map<String, Object>> itemResultParamMap,
                                      Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap, boolean isCaling,
                                      String dateRange, Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap) throws ParseException{
        String entity = fetchConfigInfo.getFetchSourceId();
        // A query entity is replaced by the entity it reads from, so filters and field names apply
        // to that entity.
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entity);
        if (mainEntity instanceof QueryEntityType) {
            entity = ((QueryEntityType) mainEntity).getEntityName();
        }
        String dimensionality = fetchConfigInfo.getDimensionality();
        //获取筛选条件
        List<FilterEntryInfo> filterEntryInfoList = fetchConfigInfo.getFilterInfo().getFilterEntryInfoList();
        // 按名单数与条件数分批查询
        int batchCount = calPersonIdList.size() * filterEntryInfoList.size() / 200 + 1;
        List<List<Long>> batchPersonIdList = SWCListUtils.split(calPersonIdList, batchCount);
        for (List<Long> personIdList : batchPersonIdList) {
            batchFetchData(fetchItemCodeSet, fetchConfigInfo, personIdList, calTaskId, allFetchItemDataMap, spItemMap,
                    taskFetchItemDataMap, itemResultParamMap, itemSectionResultParamMap, isCaling, dateRange, ftItemProrateRangeQueryMap, entity, dimensionality);
        }
    }

    private void batchFetchData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo,
                                List<Long> calPersonIdList, Long calTaskId,
                                Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> spItemMap,
                                Map<String, Object> taskFetchItemDataMap, Map<Long, Map<String, Object>> itemResultParamMap,
                                Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap, boolean isCaling,
                                String dateRange, Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap,
                                String entity, String dimensionality) throws ParseException{
        QFilter[] qFilters;
        List<String> selectFieldList = new ArrayList<>(10);
        StringBuilder sortType = new StringBuilder();
        List<QFilter> filterList = new ArrayList<>(10);
        Map<Long, Map<String, Object>> personParamValueMap = new HashMap<>(16);
        Map<String, String> filterFieldTypeMap = new HashMap<>(16);
        // 根据取数配置构造查询取数主实体的筛选条件及排序、选择字段
        generateFtQueryParam(filterFieldTypeMap, personParamValueMap, fetchConfigInfo, selectFieldList, sortType, filterList, spItemMap, taskFetchItemDataMap, calTaskId, allFetchItemDataMap, calPersonIdList);
        // 存在分摊配置时对查询筛选条件和选择字段进行处理
        if (fetchConfigInfo.isProration()) {
            // dateRange must be "start@end" with yyyy-MM-dd on each side. Rows are kept when their
            // proration period overlaps it: the row starts on or before the range end and ends on
            // or after the range start.
            String[] dateRangeArray = dateRange.split("@");
            Date startDate = SWCDateTimeUtils.parseDate(dateRangeArray[0], "yyyy-MM-dd");
            Date endDate = SWCDateTimeUtils.parseDate(dateRangeArray[1], "yyyy-MM-dd");
            QFilter filter = new QFilter(fetchConfigInfo.getProrationStartField(), "<=", endDate);
            filter.and(fetchConfigInfo.getProrationEndField(), ">=", startDate);
            filterList.add(filter);
            if (!selectFieldList.contains(fetchConfigInfo.getProrationStartField())) {
                selectFieldList.add(fetchConfigInfo.getProrationStartField());
            }
            if (!selectFieldList.contains(fetchConfigInfo.getProrationEndField())) {
                selectFieldList.add(fetchConfigInfo.getProrationEndField());
            }
            if (sortType.length() > 0) {
                sortType.append(',');
            }
            // Sorting by proration start descending is appended after the configured sorts, so
            // configured sorts still decide first.
            sortType.append(fetchConfigInfo.getProrationStartField()).append(" desc");
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        qFilters = new QFilter[filterList.size()];
        filterList.toArray(qFilters);
        logger.info("开始查询:取数配置:{},实体:{}", fetchConfigInfo.getFetchNumber(), entity);
        // 选择字段
        StringBuilder filterStr = getFilterBuilder(qFilters);
        StringBuilder selectFieldsBuilder = getSelectFieldBuilder(selectFieldList);
        // 执行查询返回对应的结果数据
        logger.info(MessageFormat.format("查询字段：{0}，过滤条件：{1}，排序方式：{2}", selectFieldsBuilder.toString(), filterStr, sortType.toString()));
        // A single query serves every calperson of the batch, and rows are shared out below.
        DynamicObjectCollection rows = helper.queryOriginalCollection(selectFieldsBuilder.toString(), qFilters, sortType.toString());
        if (CollectionUtils.isEmpty(rows)) {
            logger.info("查询结果为空");
            return;
        }
        // Rows are grouped by their main-field values joined with '#', in the same field order as
        // the key assembleMainPersonParamField builds, so a calperson's stored value string finds
        // its rows.
        Map<String, List<DynamicObject>> rowsMap = new HashMap<>(16);
        List<String> mainFilterFieldList = assembleMainPersonParamField(fetchConfigInfo, personParamValueMap);
        String mainFilterFields = StringUtils.join(mainFilterFieldList.toArray(), '#');
        for (DynamicObject row : rows) {
            StringBuilder valueSb = new StringBuilder();
            for (String field : mainFilterFieldList) {
                if (valueSb.length() > 0) {
                    valueSb.append('#');
                }
                String singleFieldType = filterFieldTypeMap.get(field);
                // Date fields are formatted the same way assembleFilterByEntryData stores
                // fetch-item dates, so the strings compare equal.
                if (SWCStringUtils.isNotEmpty(singleFieldType) && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), singleFieldType)) {
                    valueSb.append(SWCDateTimeUtils.format(row.getDate(field)));
                } else {
                    valueSb.append(row.getString(field));
                }
            }
            List<DynamicObject> dataList = rowsMap.computeIfAbsent(valueSb.toString(), tempList -> new ArrayList<>(10));
            dataList.add(row);
        }
        for (Long calPersonId : calPersonIdList) {
            List<DynamicObject> matchRowList = new ArrayList<>(rows.size());
            String mainFilterFieldValueStr;
            List<DynamicObject> rowList;
            // The composite key name, such as "a#b", is the key under which
            // assembleMainPersonParamField stored each calperson's joined values.
            Object mainField = personParamValueMap.get(calPersonId).get(mainFilterFields);
            mainFilterFieldValueStr = mainField == null ? "" : mainField + "";
            // In the task dimension, when "id" is a main field, rows are looked up by the task id,
            // which assembleFilterByEntryData stores under "id" for task-valued conditions.
            if (SWCStringUtils.equals("1", dimensionality)) {
                if(mainFilterFieldList.contains("id")){
                    rowList = rowsMap.get(calTaskId+"");
                }else{
                    rowList = rowsMap.get(mainFilterFieldValueStr);
                }
            } else {
                // With no key value, or during calculation, the calperson takes every row of the
                // batch. Otherwise only rows whose key string equals the calperson's are used.
                if (StringUtils.isEmpty(mainFilterFieldValueStr) || isCaling) {
                    // 使用全部查询结果
                    rowList = rows;
                } else {
                    // 只取匹配字段取值相同的行数据
                    rowList = rowsMap.get(mainFilterFieldValueStr);
                }
            }
            if (CollectionUtils.isEmpty(rowList)) {
                continue;
            }
            matchRowList.addAll(rowList);
            // getOrDefault plus the later put creates the calperson's maps on demand and writes
            // into existing ones.
            Map<String, Object> result = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            Map<String, Object> calingResult = allFetchItemDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            // 对人员结果数据赋值
            matchPersonFetchItemValue(fetchConfigInfo,taskFetchItemDataMap,fetchItemCodeSet, matchRowList, result,calingResult);
            allFetchItemDataMap.put(calPersonId,calingResult);
            itemResultParamMap.put(calPersonId,result);
            // Section values are computed only for proration configurations.
            if (!fetchConfigInfo.isProration()) {
                continue;
            }
            // A calperson with no range entry gets no section values. matchItemSectionItemValue
            // returns at once on null.
            Map<String, List<String>> ftItemProrationMap = ftItemProrateRangeQueryMap.get(calPersonId);
            Map<String, Map<String, Object>> itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            matchItemSectionItemValue(fetchConfigInfo,fetchItemCodeSet,matchRowList, ftItemProrationMap, itemSectionResultMap);
            itemSectionResultParamMap.put(calPersonId,itemSectionResultMap);
        }
    }

    private void matchItemSectionItemValue(CalFetchConfigInfo fetchConfigInfo,Set<String> fetchItemCodeSet,List<DynamicObject> matchRowList, Map<String, List<String>> ftItemProrationMap, Map<String, Map<String, Object>> itemSectionResultMap) throws ParseException {
        // For every used output field and every requested range, only rows whose proration period
        // overlaps the range count. Bounds are inclusive, so a row ending on the range start day
        // still counts.
        if(ftItemProrationMap == null || ftItemProrationMap.size() == 0){
            return;
        }
        List<String> dateRangeList = null;
        boolean sumFetch = fetchConfigInfo.isSumFetch();
        //获取输出项配置
        for (FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()) {
            // 取数字段
            String fieldId = field.getField();
            String fetchItemCode = field.getFetchItemCode();
            String dataType = field.getDataType();
            //标识求和、计数取数方式:1-求和 其他-计数
            String sumType = field.getSumType();
            // 仅处理使用到的取数项
            if(!fetchItemCodeSet.contains(fetchItemCode)){
                continue;
            }
            // Ranges are listed per fetch-item code, so each item can have its own sections.
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if(SWCListUtils.isEmpty(dateRangeList)){
                continue;
            }
            String[] dateRangeArr = null;
            Date startDate = null;
            Date endDate = null;
            Map<String, Object> tempItemMap = null;
            for (String dateRange : dateRangeList) {
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange,new HashMap<>(16));
                dateRangeArr = dateRange.split("@");
                startDate = SWCDateTimeUtils.parseDate(dateRangeArr[0], "yyyy-MM-dd");
                endDate = SWCDateTimeUtils.parseDate(dateRangeArr[1], "yyyy-MM-dd");
                Object value = null;
                int count = 0;
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject matchRow : matchRowList) {
                    Date startField = matchRow.getDate(fetchConfigInfo.getProrationStartField());
                    Date endField = matchRow.getDate(fetchConfigInfo.getProrationEndField());
                    // 时间相交时获取值进行处理
                    if(startField.after(endDate) || endField.before(startDate)){
                        continue;
                    }
                    value = matchRow.get(fieldId);
                    if (value == null) {
                        continue;
                    }
                    // Summing applies only to numeric fields with sumType "1". Every other field
                    // counts its non-null values.
                    if (sumFetch) {
                        if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) && SWCStringUtils.equals("1", sumType)) {
                            // 求和
                            sum = sum.add(new BigDecimal(String.valueOf(value)));
                        } else {
                            // 计数
                            count++;
                        }
                    } else {
                        // Without summing, the first overlapping non-null value in query order is
                        // taken. Long and Integer become BigDecimal here without rescaling, unlike
                        // matchPersonFetchItemValue.
                        if (value instanceof Long || value instanceof Integer) {
                            value = new BigDecimal(String.valueOf(value));
                        }
                        break;
                    }
                }
                if (sumFetch) {
                    if (SWCStringUtils.equals("1", sumType)) {
                        // 求和
                        value = sum;
                    } else {
                        // 计数
                        value = count;
                    }
                }
                // With summing, a value is always written, even 0. Without summing, the range
                // stays unset when no overlapping row has a value.
                if (value != null) {
                    tempItemMap.put(fetchItemCode, value);
                    itemSectionResultMap.put(dateRange,tempItemMap);
                }
            }
        }
    }

    private List<String> assembleMainPersonParamField(CalFetchConfigInfo fetchConfigInfo, Map<Long, Map<String, Object>> personParamValueMap) {
        // Decides which fields rows are grouped by. The first ID condition taking a person or task
        // value wins on its own. Otherwise the keys of the calpersons' recorded values are used,
        // and if none were recorded, the switch-item conditions' fields.
        List<String> mainFilterFieldList = new ArrayList<>(10);
        // 构建一条人员参数值Map
        List<FilterEntryInfo> filterEntryInfoList = fetchConfigInfo.getFilterInfo().getFilterEntryInfoList();
        if (SWCListUtils.isEmpty(filterEntryInfoList)) {
            return mainFilterFieldList;
        }
        for (FilterEntryInfo entryInfo : filterEntryInfoList) {
            String valueType = entryInfo.getValueType();
            String fieldType = entryInfo.getFieldType();
            String fieldId = entryInfo.getFieldId();
            // 存在按人员或任务取值的ID类型条件时，以该字段作为匹配字段
            boolean isPersonTaskParam = SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) && (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType) || SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType));
            if (isPersonTaskParam) {
                mainFilterFieldList.add(fieldId);
                // Returns early, so no composite key is added to the calpersons' value maps.
                return mainFilterFieldList;
            }
        }
        if (!personParamValueMap.isEmpty()) {
            // 拼接各计算名单的匹配字段及取值
            for (Map.Entry<Long, Map<String, Object>> personEntry : personParamValueMap.entrySet()) {
                Map<String, Object> personValueMap = personEntry.getValue();
                if (personValueMap.isEmpty()) {
                    continue;
                }
                // The list is replaced for each calperson, so the last non-empty map decides it.
                // It is taken before the composite entry is added below.
                mainFilterFieldList = personValueMap.keySet().stream().collect(Collectors.toList());
                StringBuilder keySb = new StringBuilder();
                StringBuilder valueSb = new StringBuilder();
                // Keys and values come from one iteration of the same map, so their order matches.
                // Example: {dept=5, level=3} gives "dept#level" with "5#3", or both reversed.
                for (Map.Entry<String, Object> singleValue : personValueMap.entrySet()) {
                    if (keySb.length() > 0) {
                        keySb.append('#');
                        valueSb.append('#');
                    }
                    keySb.append(singleValue.getKey());
                    valueSb.append(singleValue.getValue());
                }
                // With a single key the composite key equals that key, so its value is replaced by
                // its text form. Example: {dept=5L} becomes {dept="5"}, which matches the
                // row.getString result in batchFetchData.
                personValueMap.put(keySb.toString(), valueSb.toString());
            }
        } else {
            // 使用开关项目取值的条件字段
            for (FilterEntryInfo entryInfo : filterEntryInfoList) {
                String valueType = entryInfo.getValueType();
                String fieldId = entryInfo.getFieldId();
                boolean isSPParam = SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType);
                if (isSPParam) {
                    mainFilterFieldList.add(fieldId);
                }
            }
        }
        return mainFilterFieldList;
    }

    private void matchPersonFetchItemValue(CalFetchConfigInfo fetchConfigInfo, Map<String, Object> taskFetchItemDataMap,
                                           Set<String> fetchItemCodeSet, List<DynamicObject> matchRowList,
                                           Map<String, Object> result, Map<String, Object> calingResult) {
        String dimensionality = fetchConfigInfo.getDimensionality();
        // 是否汇总取数
        boolean sumFetch = fetchConfigInfo.isSumFetch();
        //获取输出项配置
        for (FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()) {
            // 取数字段
            String fieldId = field.getField();
            String fetchItemCode = field.getFetchItemCode();
            String dataType = field.getDataType();
            //标识求和、计数取数方式:1-求和 其他-计数
            String sumType = field.getSumType();
            int precision = field.getPrecision();
            RoundingMode dataRound = field.getDataRound();
            Object value = null;
            int count = 0;
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject matchRow : matchRowList) {
                value = matchRow.get(fieldId);
                if (value == null) {
                    continue;
                }
                if (sumFetch) {
                    if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) && SWCStringUtils.equals("1", sumType)) {
                        // 求和
                        sum = sum.add(new BigDecimal(String.valueOf(value)));
                    } else {
                        // 计数
                        count++;
                    }
                } else {
                    // Numbers are rescaled to the field's precision and rounding mode. Text, dates
                    // and other objects are stored as read.
                    if (value instanceof Long || value instanceof Integer || value instanceof BigDecimal) {
                        value = new BigDecimal(String.valueOf(value)).setScale(precision, dataRound);
                    }
                    break;
                }
            }
            if (sumFetch) {
                if (SWCStringUtils.equals("1", sumType)) {
                    // 求和
                    value = sum.setScale(precision, dataRound);
                } else {
                    // 计数
                    value = count;
                }
            }
            // calingResult gets every produced value, and result only the codes in use. In the
            // task dimension, taskFetchItemDataMap keeps the first value written for a code, so
            // later calpersons and batches do not change it.
            if (value != null) {
                calingResult.put(fetchItemCode,value);
                if (fetchItemCodeSet.contains(fetchItemCode)) {
                    result.put(fetchItemCode, value);
                }
                // 任务维度的值需要加到总的取数结果中
                if (SWCStringUtils.equals("1", dimensionality) && !taskFetchItemDataMap.containsKey(fetchItemCode)) {
                    taskFetchItemDataMap.put(fetchItemCode, value);
                }
            }
        }
    }

    /**
     * Joins the filters' text forms with commas. The result is used only for logging.
     */
    @NotNull
    private StringBuilder getFilterBuilder(QFilter[] qFilters) {
        StringBuilder filterStr = new StringBuilder();
        for (QFilter filter : qFilters) {
            if (filterStr.length() > 0) {
                filterStr.append(',');
            }
            filterStr.append(filter);
        }
        return filterStr;
    }

    /**
     * Joins the selected fields with commas. The query uses this string as its select list.
     */
    @NotNull
    private StringBuilder getSelectFieldBuilder(List<String> selectFieldList) {
        StringBuilder selectFieldsBuilder = new StringBuilder();
        for (String selectField : selectFieldList) {
            if (selectFieldsBuilder.length() > 0) {
                selectFieldsBuilder.append(',');
            }
            selectFieldsBuilder.append(selectField);
        }
        return selectFieldsBuilder;
    }

    /**
     * Builds the whole query for one batch. Field, sort and filter lists are filled in place, and
     * the calpersons' match values are recorded for grouping rows later.
     */
    private void generateFtQueryParam(Map<String, String> filterFieldTypeMap, Map<Long, Map<String, Object>> personParamValueMap,
                                      CalFetchConfigInfo fetchConfigInfo, List<String> selectFieldList, StringBuilder sortBuilder,
                                      List<QFilter> filterList, Map<String, Object> spItemMap, Map<String, Object> taskFetchItemDataMap,
                                      Long calTaskId, Map<Long, Map<String, Object>> allFetchItemDataMap, List<Long> calPersonIdList) {
        // 计算维度：0-人员 1-任务
        String dimensionality = fetchConfigInfo.getDimensionality();
        List<FetchFieldInfo> fieldInfo = fetchConfigInfo.getFieldInfoList();
        List<FetchSortedInfo> sortInfo = fetchConfigInfo.getSortedInfoList();
        FetchConfigFilterInfo filterInfo = fetchConfigInfo.getFilterInfo();
        String fetchSourceId = fetchConfigInfo.getFetchSourceId();
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(fetchSourceId);
        if (mainEntity instanceof QueryEntityType) {
            fetchSourceId = ((QueryEntityType) mainEntity).getEntityName();
        }
        // 获取所有取数条件
        List<FilterEntryInfo> filterEntryInfoList = filterInfo.getFilterEntryInfoList();
        // 条件组合逻辑类型
        String conditionLogicType = filterInfo.getConditionLogicType();
        // 条件逻辑
        String conditionLogic = filterInfo.getConditionLogic();
        Map<Long, Map<String, Long>> personParamMap = assemblePersonParamMap(calPersonIdList);
        QFilter filter = null;
        // 构建多个计算名单的查询字段及筛选条件，构建在同一个sql中一起出
        if (filterEntryInfoList.size() == 1 && SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(),
                filterEntryInfoList.get(0).getValueType())) {
            FilterEntryInfo entryInfo = filterEntryInfoList.get(0);
            String fieldId = entryInfo.getFieldId();
            String value = entryInfo.getValue();
            List<Long> mainFilterValueList = new ArrayList<>(calPersonIdList.size());
            for (Long personId : calPersonIdList) {
                Map<String, Object> personValueMap = personParamValueMap.computeIfAbsent(personId, valueMap -> new HashMap<>(16));
                mainFilterValueList.add(getPersonParamData(fieldId, fetchSourceId, personValueMap, value, personParamMap.get(personId)));
            }
            filter = new QFilter(fieldId, "in", mainFilterValueList);
            if (!selectFieldList.contains(fieldId)) {
                selectFieldList.add(fieldId);
            }
        } else {
            // Builds one filter per condition number per calperson, then combines them per
            // dimension.
            Map<String, Map<Long, QFilter>> personKeyFilterMap = assembleConditionEntryFilterMap(filterFieldTypeMap,
                    fetchSourceId, personParamValueMap, selectFieldList, calTaskId, calPersonIdList, filterEntryInfoList,
                    conditionLogic, allFetchItemDataMap, spItemMap);
            if (SWCStringUtils.equals("0", dimensionality)) {
                // 按人员取数
                Map<Long, QFilter> filterMap = initPersonFilterMap(conditionLogicType, personKeyFilterMap, filterEntryInfoList, calPersonIdList, conditionLogic);
                List<QFilter> personFilterList = filterMap.values().stream().collect(Collectors.toList());
                filter = getPersonFinalQFilter(filter, personFilterList);
            } else if (SWCStringUtils.equals("1", dimensionality)) {
                // 按任务取数
                Map<String, QFilter> taskKeyFilterMap = assembleTaskKeyFilterMap(selectFieldList, calTaskId, filterEntryInfoList, conditionLogic, taskFetchItemDataMap);
                // In the task dimension, one filter per condition is built, with no per-person
                // values.
                filter = initTaskFilterMap(conditionLogicType, taskKeyFilterMap, conditionLogic);
            }
        }
        filterList.add(filter);
        // 组装字段
        for (FetchFieldInfo field : fieldInfo) {
            if (selectFieldList.contains(field.getField())) {
                continue;
            }
            selectFieldList.add(field.getField());
        }
        assembleFetchSortInfo(selectFieldList, sortBuilder, sortInfo);
    }

    private Map<String, QFilter> assembleTaskKeyFilterMap(List<String> selectFieldList, Long calTaskId, List<FilterEntryInfo> filterEntryInfoList, String conditionLogic, Map<String, Object> taskFetchItemDataMap) {
        // The condition-logic text is split into tokens, and only tokens that equal a condition
        // number get a filter. Example: "1 and (2 or 3)" gives filters for 1, 2 and 3. Duplicate
        // condition numbers in the list make Collectors.toMap throw.
        Map<String, QFilter> filterMap = new HashMap<>(16);
        Map<String, FilterEntryInfo> entryInfoMap = filterEntryInfoList.stream().collect(Collectors.toMap(FilterEntryInfo::getConditionNumber, Function.identity()));
        // The split strings become a regex alternation. The brackets are escaped because they are
        // regex metacharacters.
        List<String> splitStrList = Arrays.asList(ConditionLogicTypeEnum.AND.getWord(), ConditionLogicTypeEnum.OR.getWord(), "\\(", "\\)", " ");
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogic);
        if (SWCListUtils.isEmpty(keyWordList)) {
            return filterMap;
        }
        for (String word : keyWordList) {
            FilterEntryInfo entryInfo = entryInfoMap.get(word);
            if (entryInfo != null) {
                filterMap.put(word, assembleTaskFilterByEntryData(selectFieldList, calTaskId, taskFetchItemDataMap, entryInfo));
            }
        }
        return filterMap;
    }

    private QFilter assembleTaskFilterByEntryData(List<String> selectFieldList, Long calTaskId, Map<String, Object> taskFetchItemDataMap, FilterEntryInfo entryInfo) {
        QFilter filter = null;
        String condition = entryInfo.getCondition();
        String valueType = entryInfo.getValueType();
        String fieldId = entryInfo.getFieldId();
        String value = entryInfo.getValue();
        String fieldType = entryInfo.getFieldType();
        // 条件为为空或不为空时直接构造查询条件
        boolean isFilterEmpty = SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getValue(), condition) || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getValue(), condition);
        if (isFilterEmpty) {
            filter = assembleSingleFilter(condition, fieldId, null, fieldType);
        }
        // A task value compares the field with the current task id. A fetch-item value is read
        // from the task-level results, and a fixed value is converted from text by field type.
        if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType)) {
            filter = assembleSingleFilter(condition, fieldId, calTaskId, fieldType);
        } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
            // A missing code becomes the text "null", which assembleFixedValue turns into a null
            // value.
            Object taskFtItemValue = assembleFixedValue(condition, taskFetchItemDataMap.get(value) + "", fieldType);
            filter = assembleSingleFilter(condition, fieldId, taskFtItemValue, fieldType);
        } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), valueType)) {
            Object fixedValue = assembleFixedValue(condition, value, fieldType);
            filter = assembleSingleFilter(condition, fieldId, fixedValue, fieldType);
        }
        if (!selectFieldList.contains(fieldId)) {
            selectFieldList.add(fieldId);
        }
        return filter;
    }

    private void assembleFetchSortInfo(List<String> selectFieldList, StringBuilder sortBuilder, List<FetchSortedInfo> sortInfo) {
        // A sort field ending in ".id" is cut to its base field, for example "dept.id" to "dept",
        // before being selected and sorted. Sort type "0" is ascending and anything else
        // descending.
        for (FetchSortedInfo sort : sortInfo) {
            String sortField = sort.getFieldId();
            if (sortField.endsWith(".id")) {
                sortField = sortField.substring(0, sortField.length() - 3);
            }
            if (!selectFieldList.contains(sortField)) {
                selectFieldList.add(sortField);
            }
            if (sortBuilder.length() > 0) {
                sortBuilder.append(',');
            }
            sortBuilder.append(sortField);
            sortBuilder.append(' ');
            String sortType = sort.getSortType();
            if (SWCStringUtils.equals(sortType, "0")) {
                sortBuilder.append("asc");
            } else {
                sortBuilder.append("desc");
            }
        }
    }

    /**
     * A single filter is used as it is. Otherwise the filters are joined with OR from left to
     * right. An empty list returns the filter passed in, which the caller passes as null.
     */
    private QFilter getPersonFinalQFilter(QFilter filter, List<QFilter> personFilterList) {
        if (personFilterList.size() == 1) {
            filter = personFilterList.get(0);
        } else {
            for (int i = 0; i < personFilterList.size(); i++) {
                if (filter == null) {
                    filter = personFilterList.get(i);
                } else {
                    filter = filter.or(personFilterList.get(i));
                }
            }
        }
        return filter;
    }

    private QFilter initTaskFilterMap(String conditionLogicType, Map<String, QFilter> keyFilterMap, String conditionLogic) {
        QFilter filter = null;
        // Tokens are split on spaces only, so a custom expression needs spaces around every
        // bracket and operator, for example "1 and ( 2 or 3 )". A token such as "(2" matches no
        // condition.
        List<String> conditionWordList = splitKeyWordList(Collections.singletonList(" "), conditionLogic);
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)) {
            // A custom logic type evaluates the expression. AND or OR folds every condition with
            // that one operator, where map order does not matter. Any other type keeps only the
            // first filter found.
            filter = executeExpression(conditionWordList, keyFilterMap, null, "1", 0L);
        } else {
            for (Map.Entry<String, QFilter> entry : keyFilterMap.entrySet()) {
                if (filter == null) {
                    filter = entry.getValue();
                    continue;
                }
                if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getCode(), conditionLogicType)) {
                    filter = filter.and(entry.getValue());
                } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getCode(), conditionLogicType)) {
                    filter = filter.or(entry.getValue());
                }
            }
        }
        return filter;
    }

    /**
     * Evaluates the tokens with an operator stack and a filter stack. Tokens with a filter are
     * operands, "(" and ")" group, and every other token is treated as an operator. Example: "1 or
     * 2 and 3" gives f1 or (f2 and f3), because and binds tighter. "1 and 2 or 3" gives (f1 and
     * f2) or f3.
     */
    private QFilter executeExpression(List<String> conditionWordList, Map<String, QFilter> taskFilterMap,
                                      Map<String, Map<Long, QFilter>> personFilterMap, String dimensionality, Long personId) {
        Stack<String> optStack = new Stack<>();
        Stack<QFilter> filterStack = new Stack<>();
        for (String key : conditionWordList) {
            QFilter filter = null;
            if (SWCStringUtils.equals("1", dimensionality)) {
                filter = taskFilterMap.get(key);
            } else {
                Map<Long, QFilter> filterMap = personFilterMap.get(key);
                if (filterMap != null) {
                    filter = filterMap.get(personId);
                }
            }
            if (SWCStringUtils.equals("(", key)) {
                optStack.push(key);
            } else if (SWCStringUtils.equals(")", key)) {
                mergeFilter(optStack, filterStack, true);
            } else if (filter != null) {
                filterStack.push(filter);
            } else {
                if (optStack.empty()) {
                    optStack.push(key);
                } else {
                    compareAndMergeFilter(optStack, filterStack, key);
                }
            }
        }
        // Operators still on the stack are reduced from the top, so the last operators pushed
        // combine first.
        if (!optStack.isEmpty()) {
            mergeFilter(optStack, filterStack, false);
        }
        // If no token resolved to a filter the stack is empty, and pop throws EmptyStackException.
        return filterStack.pop();
    }

    /**
     * While the top operator binds at least as tightly as the new one, the top is reduced, then
     * the new operator is pushed. "(" on top always returns 1 from getPriority, so reduction stops
     * at an open bracket.
     */
    private void compareAndMergeFilter(Stack<String> optStack, Stack<QFilter> filterStack, String key) {
        String peekOpt = optStack.peek();
        int priority = getPriority(peekOpt, key);
        // 小于或等于0时说明当前逻辑与栈顶一致或为同级逻辑或位于栈顶逻辑后，直接计算栈顶逻辑
        if (priority == -1 || priority == 0) {
            // 合并filter
            String opt = optStack.pop();
            QFilter filter2 = filterStack.pop();
            QFilter filter1 = filterStack.pop();
            QFilter filter = combileFilter(filter1, filter2, opt);
            if (filter != null) {
                filterStack.push(filter);
            }
            // 比较过后如果栈为空，直接将key入栈
            if (optStack.empty()) {
                optStack.push(key);
            } else {
                // 再次比较，直到栈顶元素优先级小于当前元素
                compareAndMergeFilter(optStack, filterStack, key);
            }
        } else {
            optStack.push(key);
        }
    }

    /**
     * Returns 0 for the same operator, 1 when and meets or on the stack, -1 when or meets and on
     * the stack, and 1 in every other case, including a bracket on top. Only 0 and -1 cause a
     * reduction.
     */
    private int getPriority(String peekOpt, String key) {
        // 与栈顶运算符相同
        if (SWCStringUtils.equals(peekOpt, key)) {
            return 0;
        }
        // 当前为and，栈顶为or，and优先
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getWord(), key)
                && SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getWord(), peekOpt)) {
            return 1;
        }
        // 当前为or，栈顶为and，先计算栈顶
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getWord(), key)
                && SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getWord(), peekOpt)) {
            return -1;
        }
        return 1;
    }

    /**
     * Reduces one operator with the top two filters. On a closing bracket it repeats until it
     * reaches "(" and removes it; otherwise it repeats until the operator stack is empty. Example:
     * "( 1 or 2 ) and 3" reduces f1 or f2 at ")", then combines it with f3 at the end.
     */
    private void mergeFilter(Stack<String> optStack, Stack<QFilter> filterStack, boolean isBracket) {
        // 运算符或filter不足时不合并
        if (optStack.isEmpty() || filterStack.size() < 2) {
            return;
        }
        // 取运算子
        String key = optStack.pop();
        // 取filter
        QFilter filter2 = filterStack.pop();
        QFilter filter1 = filterStack.pop();
        // 删除当前括号
        if (SWCStringUtils.equals("(", key) || SWCStringUtils.equals(")", key)) {
            key = optStack.pop();
        }
        QFilter filter = combileFilter(filter1, filter2, key);
        if (filter != null) {
            filterStack.push(filter);
        }
        // 遇到左括号时出栈，否则继续合并
        if (isBracket) {
            if (optStack.isEmpty()) {
                return;
            }
            if ("(".equals(optStack.peek())) {
                optStack.pop();
            } else {
                mergeFilter(optStack, filterStack, isBracket);
            }
        } else if (!optStack.empty()) {
            mergeFilter(optStack, filterStack, isBracket);
        }
    }

    /**
     * and and or are applied to filter1.copy(), not to filter1 itself. An unknown operator returns
     * null, and callers then push nothing.
     */
    private QFilter combileFilter(QFilter filter1, QFilter filter2, String key) {
        QFilter filter = filter1.copy();
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getWord(), key)) {
            return filter.and(filter2);
        } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getWord(), key)) {
            return filter.or(filter2);
        }
        return null;
    }

    private Map<Long, QFilter> initPersonFilterMap(String conditionLogicType, Map<String, Map<Long, QFilter>> keyFilterMap,
                                                   List<FilterEntryInfo> filterEntryInfoList, List<Long> calPersonIdList,
                                                   String conditionLogic) {
        // A custom logic type evaluates the expression once per calperson with that calperson's
        // filters, and calpersons with a null result are left out. Other types fold each
        // calperson's filters with the single AND or OR operator.
        List<String> conditionWordList = splitKeyWordList(Collections.singletonList(" "), conditionLogic);
        Map<Long, QFilter> filterMap = new HashMap<>(calPersonIdList.size());
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)) {
            for (Long personId : calPersonIdList) {
                QFilter filter = executeExpression(conditionWordList, null, keyFilterMap, "0", personId);
                if (filter != null) {
                    filterMap.put(personId, filter);
                }
            }
        } else {
            for (Long personId : calPersonIdList) {
                QFilter filter = null;
                for (Map.Entry<String, Map<Long, QFilter>> entry : keyFilterMap.entrySet()) {
                    Map<Long, QFilter> personFilterMap = entry.getValue();
                    if (filter == null) {
                        filter = personFilterMap.get(personId);
                        continue;
                    }
                    if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getCode(), conditionLogicType)) {
                        filter = filter.and(personFilterMap.get(personId));
                    } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getCode(), conditionLogicType)) {
                        filter = filter.or(personFilterMap.get(personId));
                    }
                }
                filterMap.put(personId, filter);
            }
        }
        return filterMap;
    }

    private Map<Long, Map<String, Long>> assemblePersonParamMap(List<Long> calPersonIdList) {
        // Loads, per calperson, the ids that getPersonParamData chooses from: the calperson, its
        // salary file, employee, person and the person's position assignment. Calpersons not found
        // have no entry.
        Map<Long, Map<String, Long>> personParamMap = new HashMap<>(calPersonIdList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        String fields = "id,salaryfile.id,employee.id,salaryfile.person.id,empposorgrelhrv.depemp.id";
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return personParamMap;
        }
        for (DynamicObject dyObj : dynamicObjects) {
            Map<String, Long> paramMap = new HashMap<>(4);
            paramMap.put("id", dyObj.getLong("id"));
            paramMap.put("salaryfile", dyObj.getLong("salaryfile.id"));
            paramMap.put("employee", dyObj.getLong("employee.id"));
            paramMap.put("person", dyObj.getLong("salaryfile.person.id"));
            paramMap.put("orgperson", dyObj.getLong("empposorgrelhrv.depemp.id"));
            personParamMap.put(dyObj.getLong("id"), paramMap);
        }
        return personParamMap;
    }

    private Map<String, Map<Long, QFilter>> assembleConditionEntryFilterMap(Map<String, String> filterFieldTypeMap,
                                                                            String fetchSourceId, Map<Long, Map<String, Object>> personParamValueMap,
                                                                            List<String> selectFieldList, Long calTaskId, List<Long> calPersonIdList,
                                                                            List<FilterEntryInfo> filterEntryInfoList, String conditionLogic,
                                                                            Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> spItemMap) {
        // The same token splitting as the task version is used, but each condition gets a filter
        // per calperson. A condition number repeated in the logic, such as "1 or 1", is built
        // once.
        Map<String, Map<Long, QFilter>> filterMap = new HashMap<>(16);
        Map<String, FilterEntryInfo> entryInfoMap = filterEntryInfoList.stream().collect(Collectors.toMap(FilterEntryInfo::getConditionNumber, Function.identity()));
        List<String> splitStrList = Arrays.asList(ConditionLogicTypeEnum.AND.getWord(), ConditionLogicTypeEnum.OR.getWord(), "\\(", "\\)", " ");
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogic);
        if (SWCListUtils.isEmpty(keyWordList)) {
            return filterMap;
        }
        Map<Long, Map<String, Long>> personParamMap = assemblePersonParamMap(calPersonIdList);
        for (String word : keyWordList) {
            FilterEntryInfo entryInfo = entryInfoMap.get(word);
            if (filterMap.containsKey(word) || entryInfo == null) {
                continue;
            }
            filterMap.put(word, assembleFilterByEntryData(filterFieldTypeMap, calPersonIdList, fetchSourceId,
                    personParamValueMap, selectFieldList, calTaskId, spItemMap, allFetchItemDataMap,
                    personParamMap, entryInfo));
        }
        return filterMap;
    }

    private Map<Long, QFilter> assembleFilterByEntryData(Map<String, String> filterFieldTypeMap, List<Long> calPersonIdList, String fetchSourceId, Map<Long, Map<String, Object>> personParamValueMap, List<String> selectFieldList, Long calTaskId, Map<String, Object> spItemMap, Map<Long, Map<String, Object>> allFetchItemDataMap, Map<Long, Map<String, Long>> personParamMap, FilterEntryInfo entryInfo) {
        // Builds one filter per calperson for one condition, choosing the value by value type. A
        // value type not listed gives no filter for that calperson, though its field is still
        // selected.
        Map<Long, QFilter> personFilterMap = new HashMap<>(personParamMap.size());
        String condition = entryInfo.getCondition();
        String valueType = entryInfo.getValueType();
        String fieldId = entryInfo.getFieldId();
        String value = entryInfo.getValue();
        String fieldType = entryInfo.getFieldType();
        String spItemDefaultValue = entryInfo.getSpItemDefaultValue();
        List<String> mainFilterConditionList = Arrays.asList(RuleOperatorEnum.IS_NULL.getValue(), RuleOperatorEnum.EQUAL.getValue(), RuleOperatorEnum.IN.getValue());
        // 区分不同的计算名单
        for (Long personId : calPersonIdList) {
            Map<String, Object> personValueMap = personParamValueMap.computeIfAbsent(personId, valueMap -> new HashMap<>(16));
            boolean isFilterEmpty = SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getValue(), condition) || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getValue(), condition);
            if (isFilterEmpty) {
                // 为空或不为空时valueType、value不生效
                personFilterMap.put(personId, assembleSingleFilter(condition, fieldId, null, fieldType));
                continue;
            }
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)) {
                personFilterMap.put(personId, assembleSingleFilter(condition, fieldId, getPersonParamData(fieldId,
                        fetchSourceId, personValueMap, value, personParamMap.get(personId)), fieldType));
            } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
                // 构建查询条件
                Object fetchItemValue = getFetchSpItemData(null, condition, value, allFetchItemDataMap.get(personId), fieldType);
                // For is null, equal and in, the fetch-item value is also recorded as a match
                // value so rows can be grouped by it. Dates are stored formatted, matching the
                // formatting in batchFetchData.
                if (mainFilterConditionList.contains(condition)) {
                    if (fetchItemValue != null && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), fieldType)) {
                        personValueMap.put(fieldId, SWCDateTimeUtils.format((Date) fetchItemValue));
                    } else {
                        personValueMap.put(fieldId, fetchItemValue);
                    }
                    filterFieldTypeMap.put(fieldId, fieldType);
                }
                personFilterMap.put(personId, assembleSingleFilter(condition, fieldId, fetchItemValue, fieldType));
            } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType)) {
                // A switch-item value is read from spItemMap, with the condition's default value
                // used when the item has none.
                personFilterMap.put(personId, assembleSingleFilter(condition, fieldId, getFetchSpItemData(spItemDefaultValue, condition, value, spItemMap, fieldType), fieldType));
            } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType)) {
                // The task id is stored under "id", the key that batchFetchData uses in the task
                // dimension.
                personValueMap.put("id", calTaskId);
                personFilterMap.put(personId, assembleSingleFilter(condition, fieldId, calTaskId, fieldType));
            } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), valueType)) {
                Object fixedValue = assembleFixedValue(condition, value, fieldType);
                personFilterMap.put(personId, assembleSingleFilter(condition, fieldId, fixedValue, fieldType));
            }
            if (!selectFieldList.contains(fieldId)) {
                selectFieldList.add(fieldId);
            }
        }
        return personFilterMap;
    }

    private Object assembleFixedValue(String condition, String value, String fieldType) {
        // 获取条件取值方式对应的值
        Object fixedValue = null;
        // Empty text and the text "null" both yield no value, so no conversion is tried.
        if (SWCStringUtils.isEmpty(value) || SWCStringUtils.equals("null", value)) {
            return fixedValue;
        }
        // 按字段类型转换取值
        if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), fieldType)) {
            try {
                // A ten-character value is read as a date only, and any other length as date plus
                // time. A failed parse is logged and gives null.
                if (value.length() == 10) {
                    fixedValue = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
                } else {
                    fixedValue = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                }
            } catch (ParseException exception) {
                logger.error(exception);
            }
        } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), fieldType)) {
            // Text that is not a number throws NumberFormatException.
            fixedValue = new BigDecimal(value);
        } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
            if (SWCStringUtils.equals(RuleOperatorEnum.IN.getValue(), condition)
                    || SWCStringUtils.equals(RuleOperatorEnum.NOT_IN.getValue(), condition)) {
                // List operators take semicolon-separated ids. Example: "3;5" becomes [3, 5].
                // Other operators take a single Long.
                String[] tempValues = value.split(";");
                fixedValue = new ArrayList<>(tempValues.length);
                for (int i = 0; i < tempValues.length; i++) {
                    ((ArrayList<Long>) fixedValue).add(Long.parseLong(tempValues[i]));
                }
            } else {
                fixedValue = Long.parseLong(value);
            }
        } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), fieldType)
                || SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), fieldType)) {
            if (SWCStringUtils.equals(RuleOperatorEnum.IN.getValue(), condition)
                    || SWCStringUtils.equals(RuleOperatorEnum.NOT_IN.getValue(), condition)) {
                // Text and enum lists split on semicolons into a String array. Other operators
                // keep the raw text.
                fixedValue = value.split(";");
            } else {
                fixedValue = value;
            }
        } else {
            fixedValue = value;
        }
        return fixedValue;
    }

    private Object getFetchSpItemData(String spItemDefaultValue, String condition, String value, Map<String, Object> fetchItemDataMap, String fieldType) {
        // Looks up the item by code in the given map and converts its text form by field type.
        // With no value it falls back to the default, and otherwise returns null. Fetch-item
        // callers pass no default.
        if (fetchItemDataMap == null) {
            return null;
        }
        Object itemValue = fetchItemDataMap.get(value);
        if (itemValue != null) {
            return assembleFixedValue(condition, itemValue + "", fieldType);
        } else if (SWCStringUtils.isNotEmpty(spItemDefaultValue)) {
            return assembleFixedValue(condition, spItemDefaultValue, fieldType);
        }
        return null;
    }

    private Long getPersonParamData(String fieldId, String fetchSourceId, Map<String, Object> personValueMap,
                                    String value, Map<String, Long> paramMap) {
        // The result starts at 0, so an unknown parameter code returns 0. A code whose id is
        // missing returns null.
        Long data = 0L;
        if (SWCStringUtils.equals(PersonParamsEnum.PARAM_CALPERSON.getCode(), value)) {
            // 计算名单
            data = paramMap.get("id");
            // The calperson id is always recorded under "id", whatever the field.
            personValueMap.put("id", data);
        } else {
            if (SWCStringUtils.equals(PersonParamsEnum.PARAM_SALARYFILE.getCode(), value)) {
                // 薪资档案
                data = paramMap.get("salaryfile");
            } else if (SWCStringUtils.equals(PersonParamsEnum.PARAM_ERPPEROSN.getCode(), value)) {
                // 员工信息
                data = paramMap.get("employee");
            } else if (SWCStringUtils.equals(PersonParamsEnum.PARAM_PERSON.getCode(), value)) {
                // 人员信息
                data = paramMap.get("person");
            } else if (SWCStringUtils.equals(PersonParamsEnum.PARAM_ORGPERSON.getCode(), value)) {
                // 人员任职信息
                data = paramMap.get("orgperson");
            }
            // 字段属于取数主实体时以id记录
            setSinglePersonValue(fetchSourceId, personValueMap, data, fieldId);
        }

        return data;
    }

    private void setSinglePersonValue(String fetchSourceId, Map<String, Object> personValueMap, Long data, String field) {
        // The test is a substring check after dropping ".id". Example: field "salaryfile.id" with
        // source "hsas_salaryfile" contains "salaryfile", so the value goes under "id"; otherwise
        // it goes under the field name.
        String str = field;
        if (field.endsWith(".id")) {
            str = field.substring(0, field.length() - 3);
        }
        if (fetchSourceId.contains(str)) {
            personValueMap.put("id", data);
        } else {
            personValueMap.put(field, data);
        }
    }

    private QFilter assembleSingleFilter(String condition, String fieldId, Object value, String fieldType) {
        List<String> normalOpList = Arrays.asList(RuleOperatorEnum.EQUAL.getValue(),
                RuleOperatorEnum.NOT_EQUAL.getValue(), RuleOperatorEnum.GREATER_THAN.getValue(),
                RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), RuleOperatorEnum.LESS_THAN.getValue(),
                RuleOperatorEnum.LESS_OR_EQUAL.getValue(), RuleOperatorEnum.IN.getValue(), RuleOperatorEnum.NOT_IN.getValue(),
                RuleOperatorEnum.IS_NULL.getValue(), RuleOperatorEnum.IS_NOT_NULL.getValue());

        QFilter filter = null;
        // Comparison operators map through conditionMatchMap. is null also matches 0 for ID and
        // number fields, and a single space for text and enum fields.
        if (normalOpList.contains(condition)) {
            filter = new QFilter(fieldId, conditionMatchMap.get(condition), value);
            if (SWCStringUtils.equals(condition, RuleOperatorEnum.IS_NULL.getValue())) {
                if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) || SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), fieldType)) {
                    filter.or(fieldId, "=", 0);
                } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), fieldType)
                        || SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), fieldType)) {
                    filter.or(fieldId, "=", " ");
                }
            }
        } else if (SWCStringUtils.equals(RuleOperatorEnum.CONTAINS.getValue(), condition)) {
            // The like operators wrap the value text with %. Example: contains "ab" becomes like
            // "%ab%" and starts with "ab" becomes like "ab%". Any other condition returns null.
            filter = new QFilter(fieldId, "like", "%" + value + "%");
        } else if (SWCStringUtils.equals(RuleOperatorEnum.NOT_CONTAINS.getValue(), condition)) {
            filter = new QFilter(fieldId, "not like", "%" + value + "%");
        } else if (SWCStringUtils.equals(RuleOperatorEnum.STARTS_WITH.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", value + "%");
        } else if (SWCStringUtils.equals(RuleOperatorEnum.ENDS_WITH.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", "%" + value);
        }
        return filter;
    }

    private List<String> splitKeyWordList(List<String> splitStrList, String conditionLogic) {
        // The split strings are joined into one regex alternation, and empty tokens are removed.
        // Example: splitting "1 and ( 2 or 3 )" on " " gives [1, and, (, 2, or, 3, )].
        String splitStr = splitStrList.stream().map(String::valueOf).collect(Collectors.joining("|"));
        List<String> keyWordList = Stream.of(conditionLogic.split(splitStr)).collect(Collectors.toList());
        keyWordList.removeIf(SWCStringUtils::isEmpty);
        return keyWordList;
    }

    /**
     * 自定义插件取数，构建取数数据
     *
     * @param fetchItemCodeSet 唯一编码组
     * @param fetchConfigInfo 取数配置信息
     * @param calPersonIdList 计算名单id集合
     * @param calTaskId       计算任务id
     * @param allFetchItemDataMap 所有取数项的数据Map
     * @param taskFetchItemDataMap 任务维度的取数结果
     * @param periodProrationRowMap 分组取数结果
     */
    public void selectCustFetchConfigData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo, List<Long> calPersonIdList,
                                          Long calTaskId, Map<Long, Map<String, Object>> allFetchItemDataMap,
                                          Map<String, Object> taskFetchItemDataMap, Map<Long, Map<String, Object>> periodProrationRowMap) {
        // 人员的自定义取数-----插件实现
        String fetchPath = fetchConfigInfo.getFetchPath();
        // The filter entries act as the plugin's input parameters here, not as query conditions.
        List<FilterEntryInfo> custFetchFilterEntryInfo = fetchConfigInfo.getFilterInfo().getFilterEntryInfoList();
        // 计算维度:0-人员 1-任务
        String dimensionality = fetchConfigInfo.getDimensionality();
        Class<?> clazz;
        ICustFetchService service = null;
        try {
            // The plugin class is loaded by name and must implement ICustFetchService. A class
            // that does not implement it leaves service null, and the method then returns without
            // fetching.
            clazz = Class.forName(fetchPath);
            // 取数插件
            if (ICustFetchService.class.isAssignableFrom(clazz)) {
                // newInstance needs an accessible no-argument constructor. Loading and
                // instantiation failures are logged and rethrown as KDBizException carrying the
                // exception message.
                service = (ICustFetchService) clazz.newInstance();
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.error("instance cust fetch class error.", e);
            ResManager.loadKDString("插件取数配置【{0}】的插件无效，请对插件进行检查调试后重新计算。",
                    "DataReaderCalHelper_2", "swc-hscs-business", fetchConfigInfo.getFetchNumber());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        if (null == service) {
            return;
        }
        List<FetchFieldInfo> fieldInfoList = fetchConfigInfo.getFieldInfoList();
        // Plugin results are keyed by entity field. This map turns each field into its fetch-item
        // code, and a field not in the configuration maps to a null code.
        Map<String, String> fetchItemMap = Maps.newHashMapWithExpectedSize(fieldInfoList.size());
        for (FetchFieldInfo fetchFieldInfo : fieldInfoList) {
            fetchItemMap.put(fetchFieldInfo.getField(), fetchFieldInfo.getFetchItemCode());
        }
        Map<Long, Map<String, Object>> calPersonMap = new HashMap<>(calPersonIdList.size());
        // In the person dimension the plugin is called once for all calpersons. Per-person inputs
        // are built only when there are filter entries; otherwise an empty map is passed.
        if (SWCStringUtils.equals("0", dimensionality)) {
            // 插件fetchDataCalPerson方法参数
            // 自定义参数
            if (!SWCListUtils.isEmpty(custFetchFilterEntryInfo)) {
                for (Long calPersonId : calPersonIdList) {
                    Map<String, Object> personMap = new HashMap<>(16);
                    dealCustFetchInParamData(custFetchFilterEntryInfo, personMap, allFetchItemDataMap, taskFetchItemDataMap, calPersonId, dimensionality);
                    calPersonMap.put(calPersonId, personMap);
                }
            }
            //执行插件获取取数结果，key为计算名单id，value的key为实体字段
            Map<Long, Map<String, Object>> allCustFetchMap = service.fetchDataCalPerson(calPersonIdList, calPersonMap);
            if (allCustFetchMap == null) {
                return;
            }
            for (Map.Entry<Long, Map<String, Object>> entry : allCustFetchMap.entrySet()) {
                long param = entry.getKey();
                Map<String, Object> tmpCustFetchMap = entry.getValue();
                // 转换成输出项的取数结果结构
                Map<String, Object> custFetchMap = Maps.newHashMapWithExpectedSize(tmpCustFetchMap.size());
                Map<String, Object> custSaveFetchMap = Maps.newHashMapWithExpectedSize(tmpCustFetchMap.size());
                for (Map.Entry<String, Object> tempEntry : tmpCustFetchMap.entrySet()) {
                    String field = tempEntry.getKey();
                    String fetchItemCode = fetchItemMap.get(field);
                    // 只有算法中使用了的分组取数项，需要保持取数结果
                    if (fetchItemCodeSet.contains(fetchItemCode)) {
                        custSaveFetchMap.put(fetchItemCode, tempEntry.getValue());
                    }
                    custFetchMap.put(fetchItemCode, tempEntry.getValue());
                }
                margeFetchItemDataMap(allFetchItemDataMap, periodProrationRowMap, custFetchMap, param, custSaveFetchMap);
            }
        }
        if (SWCStringUtils.equals("1", dimensionality)) {
            // In the task dimension the plugin is called once for the task. calPersonId 0 is
            // passed because no per-person map is read in this dimension.
            Map<String, Object> personMap = new HashMap<>(16);
            if (!SWCListUtils.isEmpty(custFetchFilterEntryInfo)) {
                dealCustFetchInParamData(custFetchFilterEntryInfo, personMap, allFetchItemDataMap, taskFetchItemDataMap, 0L, dimensionality);
            }
            // 按任务取数，执行插件fetchDataCalTask
            Map<String, Object> tmpTaskMap = service.fetchDataCalTask(calTaskId, personMap);
            if(tmpTaskMap == null){
                return;
            }
            Map<String, Object> taskMap = Maps.newHashMapWithExpectedSize(tmpTaskMap.size());
            // 需要保存结果的任务级别分组取数
            Map<String, Object> taskSaveMap = Maps.newHashMapWithExpectedSize(tmpTaskMap.size());
            tmpTaskMap.keySet().forEach(key -> {
                String fetchItemCode = fetchItemMap.get(key);
                // 只有算法中使用了的分组取数项，需要保持取数结果
                if (fetchItemCodeSet.contains(fetchItemCode)) {
                    taskSaveMap.put(fetchItemCode, tmpTaskMap.get(key));
                }
                taskMap.put(fetchItemCode, tmpTaskMap.get(key));
            });
            // The task-level map is overwritten with the plugin's values, unlike
            // matchPersonFetchItemValue, which keeps the first value. Every calperson then
            // receives the same values.
            taskFetchItemDataMap.putAll(taskMap);
            for (Long calPersonId : calPersonIdList) {
                margeFetchItemDataMap(allFetchItemDataMap, periodProrationRowMap, taskMap, calPersonId,taskSaveMap);
            }
        }
    }

    /**
     * Merges into existing per-person maps. When a person has none, a copy of the given maps is
     * stored, so persons never share one map.
     */
    private static void margeFetchItemDataMap(Map<Long, Map<String, Object>> allFetchItemDataMap, Map<Long, Map<String, Object>> periodProrationRowMap, Map<String, Object> dataMap, Long calPersonId, Map<String, Object> custSaveFetchMap) {
        // 封装自定义取数的结果数据
        Map<String, Object> fetchItemDataMap = allFetchItemDataMap.get(calPersonId);
        // putAll overwrites values already stored under the same codes.
        if (fetchItemDataMap != null) {
            fetchItemDataMap.putAll(dataMap);
        } else {
            allFetchItemDataMap.put(calPersonId, new HashMap<>(dataMap));
        }
        // 封装分组取数结果
        Map<String, Object> saveItemDataMap = periodProrationRowMap.get(calPersonId);
        if (saveItemDataMap != null) {
            saveItemDataMap.putAll(custSaveFetchMap);
        } else {
            periodProrationRowMap.put(calPersonId, new HashMap<>(custSaveFetchMap));
        }
    }

    private static void dealCustFetchInParamData(List<FilterEntryInfo> custFetchFilterEntryInfo, Map<String, Object> personMap,
                                                 Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> taskFetchItemDataMap, Long calPersonId, String dimensionality) {
        // Value type "1" passes the configured value, converted by field type. Value type "2"
        // passes another fetch item's result, taken from the calperson's map in the person
        // dimension or from the task map in the task dimension. Other value types are not passed.
        for (FilterEntryInfo filterEntryInfo : custFetchFilterEntryInfo) {
            String fieldType = filterEntryInfo.getValueType();
            if(SWCStringUtils.equals(fieldType,"1")){
                personMap.put(filterEntryInfo.getFieldId(), translateDataType(filterEntryInfo));
            }
            if(SWCStringUtils.equals(fieldType,"2")){
                if (SWCStringUtils.equals("0", dimensionality)) {
                    // 按人员迭代
                    Map<String, Object> calPersonMap = allFetchItemDataMap.get(calPersonId);
                    if (null != calPersonMap) {
                        personMap.put(filterEntryInfo.getFieldId(), calPersonMap.get(filterEntryInfo.getValue()));
                    }
                }
                if (SWCStringUtils.equals("1", dimensionality)) {
                    // 按任务迭代
                    personMap.put(filterEntryInfo.getFieldId(), taskFetchItemDataMap.get(filterEntryInfo.getValue()));
                }
            }
        }
    }

    private static Object translateDataType(FilterEntryInfo filterEntryInfo) {
        // Dates must be yyyy-MM-dd, and a failed parse is logged and passed as null. Numeric types
        // become BigDecimal, where bad text throws NumberFormatException. Everything else is
        // passed as text.
        if (DataTypeEnum.getDataType(filterEntryInfo.getFieldType()) == DataTypeEnum.DATE) {
            try {
                return SWCDateTimeUtils.parseDate(filterEntryInfo.getValue(), "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("translateDataType", e);
                return null;
            }
        }
        // 数值类型
        if (DataTypeEnum.getDataType(filterEntryInfo.getFieldType()) == DataTypeEnum.NUMBERIC) {
            return new BigDecimal(filterEntryInfo.getValue());
        }
        return filterEntryInfo.getValue();
    }


}
