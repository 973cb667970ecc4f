/*
 * Builds the salary-calculation parameters held in a CalParamCacheInfo from one calculation rule
 * version. dealCalRuleDataAndCacheCalParam reads the rule's item entries and sorts each salary
 * item by data source into formula, result-cover and insurance groups. It then resolves formula
 * and data-grade version ids, either from a stored calculation version or from history records
 * valid in the cache's date range. setFormulaInfo fills the formula VOs and the dependency code
 * lists. handleProrationRuleData can then add a proration bundle and merge its codes into those
 * lists, so it must run after setFormulaInfo, which replaces the lists outright.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalRuleDataSourceEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.ProrationRuleVO;

import org.apache.commons.collections.CollectionUtils;

/**
 * 管理单据中与算薪过程中参数相关的操作
 */
public class HandleCalParamsHelper {

    private static final Log logger = LogFactory.getLog(HandleCalParamsHelper.class);
    /**
     * Data type codes that calculation version rows must match in getCalVersionData; the array is
     * static and shared by every call.
     */
    private static final String[]  DATATYPEARRAY ={"1","2"};
    public HandleCalParamsHelper() {
    }

    /**
     * 缓存算薪参数
     */
    public static void dealCalRuleDataAndCacheCalParam(CalParamCacheInfo calParamCacheInfo, Long calRuleVid,
                                                       String calVersionNo, long countryId, long orgId) {
        // The cache object must already carry the calc type, the start and end dates and the
        // proration flag, because the rule filter, the history filters and the proration step read
        // them from it.
        logger.info("dealCalRuleDataAndCacheCalParam start，calVersionNo={},calType={}", calVersionNo,
                calParamCacheInfo.getCalType());
        // The rule query is already narrowed by calc block according to calType, so every list
        // built below covers only the selected block of items.
        DynamicObjectCollection calRuleData = getCalRuleHisData(calRuleVid, calParamCacheInfo.getCalType());
        List<String> needSaveSalaryItemList = new ArrayList<>(10);
        List<String> insuranaceSalaryItemList = new ArrayList<>(10);
        // A LinkedHashMap keeps the entries in the query's seq order, which later becomes the
        // order of the cached formula list; a repeated salary item id replaces the earlier VO.
        Map<Long, FormulaVO> formulaMap = new LinkedHashMap<>(16);
        //存放 规则id与薪酬项关系 key：规则id，value：薪酬项Code集合
        Map<Long, List<String>> ruleSlItemRelMap = new HashMap<>(16);
        // Holds formula business ids (boid), not version ids; the branch after the loop turns them
        // into version ids.
        Set<Long> formulaIdSet = new HashSet<>(calRuleData.size());
        //存放 薪酬项id集合
        List<String> salaryItemIdList = new ArrayList<>(16);
        //存放 计算规则的薪酬项id
        List<String> calRuleItemIdList = new ArrayList<>(calRuleData.size());
        //存放 薪酬项uniquecode和公式关系 key: 薪酬项uniquecode，value:公式id
        Map<String, Long> formulaItemRelMap = new HashMap<>(calRuleData.size());
        FormulaVO formulaInfo = null;
        Long salaryItemId = null;
        //遍历计算规则，给字段赋值
        for (DynamicObject entry : calRuleData) {
            // Every entry gets a FormulaVO keyed by salary item id, whatever its data source;
            // entries with none of the three handled sources keep only their code and calc block.
            salaryItemId = entry.getLong("calruleitementry.salaryitem.id");
            String slUniqueCode = entry.getString("calruleitementry.salaryitem.uniquecode");
            String dataSource = entry.getString("calruleitementry.datasource");
            calRuleItemIdList.add(String.valueOf(salaryItemId));
            formulaInfo = new FormulaVO();
            formulaInfo.setSalaryItemUniuqeCode(slUniqueCode);
            formulaInfo.setCalBlock(entry.getString("calruleitementry.salaryitem.calblock"));
            formulaMap.put(salaryItemId, formulaInfo);

            //公式取数，对应计算规则上的公式
            if (CalRuleDataSourceEnum.FORMULA.getCode().equals(dataSource)) {
                needSaveSalaryItemList.add(slUniqueCode);
                formulaItemRelMap.put(slUniqueCode, entry.getLong("calruleitementry.formula.id"));
                salaryItemIdList.add(String.valueOf(salaryItemId));
                formulaIdSet.add(entry.getLong("calruleitementry.formula.id"));
                addDataToRuleRelMap(entry, ruleSlItemRelMap);
            } else if (CalRuleDataSourceEnum.RESULTCOVER.getCode().equals(dataSource)) {
                //来源结果覆盖，根据定义的执行表达式规则进行处理
                needSaveSalaryItemList.add(slUniqueCode);
                // Result-cover items have no formula; their execute code, if any, comes from
                // setFormulaExcuteExp.
                setFormulaExcuteExp(formulaInfo, entry);
            } else if (CalRuleDataSourceEnum.INSURANCECLOUDSERVICE.getCode().equals(dataSource)) {
                //社保福利数据（基金大云服务），设置薪酬项编码和执行表达式关系
                needSaveSalaryItemList.add(slUniqueCode);
                insuranaceSalaryItemList.add(slUniqueCode);
                setFormulaExcuteExp(formulaInfo, entry);
            }
        }
        //设置保存的薪酬项集合
        calParamCacheInfo.setNeedSaveSalaryItemList(needSaveSalaryItemList);
        //设置薪酬项公式关系
        calParamCacheInfo.setFormulaItemRelMap(formulaItemRelMap);
        //设置 薪酬项id集合
        calParamCacheInfo.setSalaryItemIdList(salaryItemIdList);
        //设置 计算规则的薪项id集合
        calParamCacheInfo.setCalRuleItemIdList(calRuleItemIdList);
        // With an empty insurance list the scheme query still runs, but the resulting map stays
        // empty.
        handleInsuranceData(calParamCacheInfo, countryId, orgId, insuranaceSalaryItemList);
        // Stays null when no formula depends on a data grade; setFormulaInfo then leaves the
        // data-grade map null.
        List<Long> dataGradeVidList = null;
        Set<Long> formulaVidList = new HashSet<>(formulaIdSet.size());
        // With a version number, the formula and data-grade versions recorded for that calculation
        // are reused; without one, the newest history versions valid within the cache's period are
        // looked up.
        if (SWCStringUtils.isNotEmpty(calVersionNo)) {
            DynamicObjectCollection calVersionData = getCalVersionData(calVersionNo, calRuleVid, formulaIdSet);
            // Rows whose data-grade version id is 0 have no data grade and are dropped; formula
            // version ids are collected into a set because several rows can repeat the same
            // formula version.
            dataGradeVidList = calVersionData.stream().filter(obj -> obj.getLong("datagradev.id") != 0L).
                    map(obj -> obj.getLong("datagradev.id")).collect(Collectors.toList());
            formulaVidList = calVersionData.stream().map(obj -> obj.getLong("formulav.id")).collect(Collectors.toSet());
        } else {
            String field = "id,dependondatagrade,boid";
            // Returns one row per formula boid, the version with the latest start date that
            // overlaps the period.
            List<DynamicObject> formulaData = getFormulaDataForConvert(calParamCacheInfo, formulaIdSet, field);
            List<String> dmUniqueCodeSet = new ArrayList<>(10);
            for (DynamicObject obj : formulaData) {
                formulaVidList.add(obj.getLong("id"));
                // Gathers the data-grade codes each formula depends on, so their version ids can
                // be resolved in one query below.
                CalOperationHelper.addItemCodeToList(obj.getString("dependondatagrade"), dmUniqueCodeSet);
            }
            dataGradeVidList = getDataGradeVersionIdList(dmUniqueCodeSet, calParamCacheInfo);
        }
        // Fills the VOs in formulaMap in place and sets every dependency list on the cache.
        setFormulaInfo(formulaMap, calParamCacheInfo, formulaVidList, dataGradeVidList);
        // Runs last because it merges its codes into the lists setFormulaInfo has just stored.
        handleProrationRuleData(calParamCacheInfo, ruleSlItemRelMap);
        logger.info("dealCalRuleDataAndCacheCalParam end");
    }

    /**
     * Groups the unique codes of items whose convert flag is "2" by their custom proration rule
     * id; for example items A and B that both use rule 7 give {7: [A, B]}.
     */
    private static void addDataToRuleRelMap(DynamicObject entry, Map<Long, List<String>> ruleSlItemRelMap) {
        if (!"2".equals(entry.getString("calruleitementry.isconvert"))) {
            return;
        }
        List<String> tempItemIdList = ruleSlItemRelMap.get(entry.getLong("calruleitementry.customprorationrule.id"));
        if (tempItemIdList == null) {
            tempItemIdList = new ArrayList<>(10);
            ruleSlItemRelMap.put(entry.getLong("calruleitementry.customprorationrule.id"), tempItemIdList);
        }
        tempItemIdList.add(entry.getString("calruleitementry.salaryitem.uniquecode"));
    }

    /**
     * 获取折算规则，规则使用的薪酬项和公式等相关信息
     */
    private static void handleProrationRuleData(CalParamCacheInfo calParamCacheInfo, Map<Long, List<String>> ruleSlItemRelMap) {
        logger.info("handleProrationRuleData begin");
        // Returns without setting a calConvert when the proration flag is not "1" or when no item
        // is tied to a custom rule.
        if (!"1".equals(calParamCacheInfo.getProrationCal()) || ruleSlItemRelMap.size() == 0) {
            return;
        }
        CalConvertVO calConvert = new CalConvertVO();
        // Rows come sorted by boid and then newest start date first; getRuleList relies on this to
        // keep only the first row per rule.
        DynamicObjectCollection ruleResult = getProrationRuleData(calParamCacheInfo, ruleSlItemRelMap);
        Set<Long> formulaIdSet = new HashSet<>(16);
        // Besides building the VOs, getRuleList adds each rule's numerator and denominator formula
        // ids to formulaIdSet, which the formula query below needs.
        List<ProrationRuleVO> ruleList = getRuleList(ruleSlItemRelMap, ruleResult, formulaIdSet);
        calConvert.setProrationRuleList(ruleList);
        String field = "id,boid,executeexp,dependonfunc,dependonbsitem,dependonftitem,name,number,dependondatagrade,bsitemprop";
        //查询考虑折算时的公式数据
        List<DynamicObject> formulaData = getFormulaDataForConvert(calParamCacheInfo, formulaIdSet, field);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> bsUniqueCodeList = new ArrayList<>(10);
        List<String> bsPropUniqueCodeList = new ArrayList<>(10);
        List<String> fetchItemCodeList = new ArrayList<>(10);
        List<String> dmUniqueCodeSet = new ArrayList<>(10);
        //存放基础数据字段和薪酬项，继承等之间的关系
        Map<String, Map<String, String>> itemRelationMap = new HashMap<>(formulaData.size());
        //遍历公式信息
        List<FormulaVO> convertFormulaList = new ArrayList<>(formulaData.size());
        FormulaVO formulaObj = null;
        for (DynamicObject formulaTemp : formulaData) {
            formulaObj = new FormulaVO();
            formulaObj.setName(formulaTemp.getString("name"));
            formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
            convertFormulaList.add(formulaObj);
            String formulaIdStr = String.valueOf(formulaTemp.getLong("boid"));
            //更新基础数据信息，keyValue:公式id，value:数据源字段标识
            handleItemData(bsUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonbsitem"), formulaIdStr,
                    "BS");
            handleItemData(fetchItemCodeList, itemRelationMap, formulaTemp.getString("dependonftitem"),
                    formulaIdStr, "FT");
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependondatagrade"), dmUniqueCodeSet);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("bsitemprop"), bsPropUniqueCodeList);
        }
        Map<String, String> fcMap = CalOperationHelper.getFuncMap(fcUniqueCodeList);
        // The data-grade map is set only when some proration formula depends on a data grade;
        // otherwise calConvert's dmMap is left untouched.
        List<Long> dataGradeVidList = getDataGradeVersionIdList(dmUniqueCodeSet, calParamCacheInfo);
        if (CollectionUtils.isNotEmpty(dataGradeVidList)) {
            Map<String, Object> dmMap = CalOperationHelper.getDataGradeMap(dataGradeVidList);
            calConvert.setDmMap(dmMap);
        }

        calConvert.setFormulaList(convertFormulaList);
        calConvert.setFcMap(fcMap);
        calConvert.setItemRelationMap(itemRelationMap);
        calConvert.setBsUniqueCodeList(bsUniqueCodeList);
        calConvert.setFetchItemCodeList(fetchItemCodeList);
        calParamCacheInfo.setCalConvert(calConvert);
        // Merges the proration codes into the cache lists; when a cache list is empty the method
        // returns the very list object also stored in calConvert, so both then share it.
        calParamCacheInfo.setBsUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getBsUniqueCodeList(), bsUniqueCodeList));
        calParamCacheInfo.setFetchItemCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getFetchItemCodeList(), fetchItemCodeList));
        calParamCacheInfo.setBsPropUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getBsPropUniqueCodeList(),
                bsPropUniqueCodeList));
        logger.info("handleProrationRuleData end");
    }

    /**
     * 将第二个集合中的数据添加到第一个集合中，并过滤重复数据
     */
    private static List<String> filterRepeatDataAndAdd(List<String> uniqueCodeList, List<String> codeList) {
        // Appends the codes of the second list not already present to the first list, in place and
        // in order; for example [a, b] plus [b, c] gives [a, b, c].
        if (SWCListUtils.isEmpty(codeList)) {
            return uniqueCodeList;
        }
        // An empty target is replaced by the second list itself rather than a copy.
        if (SWCListUtils.isEmpty(uniqueCodeList)) {
            return codeList;
        }
        codeList.forEach(obj -> {
            if (!uniqueCodeList.contains(obj)) {
                uniqueCodeList.add(obj);
            }
        });
        return uniqueCodeList;
    }

    /**
     * 获取薪资口径id集合
     */
    private static List<Long> getDataGradeVersionIdList(List<String> dmUniqueCodeSet, CalParamCacheInfo calParamCacheInfo) {
        // Returns null rather than an empty list when there are no codes; callers check the result
        // with CollectionUtils.isNotEmpty.
        if (SWCListUtils.isEmpty(dmUniqueCodeSet)) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter qFilter = new QFilter("uniquecode", "in", dmUniqueCodeSet);
        addHisVerFilter(calParamCacheInfo, qFilter);
        // Sorting by boid and then start date descending puts each data grade's newest valid
        // version first, so the loop keeps only that one; for example versions 11 and 12 of boid
        // 5, where 12 starts later, yield 12.
        DynamicObjectCollection result = helper.queryOriginalCollection("id,boid", new QFilter[]{qFilter}, "boid asc,bsed desc");
        Map<Long, Long> dataGradeMap = new HashMap<>(result.size());
        for (DynamicObject grade : result) {
            if (dataGradeMap.containsKey(grade.getLong("boid"))) {
                continue;
            }
            dataGradeMap.put(grade.getLong("boid"), grade.getLong("id"));
        }
        // Values come from a HashMap, so the order of the returned ids is not defined.
        return dataGradeMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Narrows the given filter in place to valid history versions whose span overlaps the cache
     * period: each must start on or before the end date and end on or after the start date.
     */
    private static void addHisVerFilter(CalParamCacheInfo calParamCacheInfo, QFilter qFilter) {
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and("bsed", "<=", calParamCacheInfo.getEndDate());
        qFilter.and("bsled", ">=", calParamCacheInfo.getStartDate());
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
    }

    /**
     * 组装折算规则vo
     */
    private static List<ProrationRuleVO> getRuleList(Map<Long, List<String>> ruleSlItemRelMap,
                                                     DynamicObjectCollection ruleResult, Set<Long> formulaIdSet) {
        // Tracks rule boids already handled, so only the first, newest version row of each rule is
        // used.
        Set<Long> ruleIdSet = new HashSet<>(ruleResult.size());
        ProrationRuleVO ruleVO = null;
        List<ProrationRuleVO> ruleList = new ArrayList<>(10);
        for (DynamicObject rule : ruleResult) {
            if (ruleIdSet.contains(rule.getLong("boid"))) {
                continue;
            }
            ruleIdSet.add(rule.getLong("boid"));
            formulaIdSet.add(rule.getLong("numerator.id"));
            formulaIdSet.add(rule.getLong("denominator.id"));
            // Each item code tied to the rule gets its own VO, so a rule used by three items
            // yields three VOs sharing the same numerator and denominator ids; the query only
            // returns boids from the map's keys.
            for (String slUniqueCode : ruleSlItemRelMap.get(rule.getLong("boid"))) {
                ruleVO = new ProrationRuleVO();
                ruleVO.setSlUniqueCode(slUniqueCode);
                ruleVO.setRuleId(rule.getLong("boid"));
                ruleVO.setDenominatorId(rule.getLong("denominator.id"));
                ruleVO.setNumeratorId(rule.getLong("numerator.id"));
                ruleVO.setDataPrecisionId(rule.getLong("dataprecision.id"));
                ruleVO.setDataRoundId(rule.getLong("dataround.id"));
                ruleList.add(ruleVO);
            }
        }
        return ruleList;
    }

    /**
     * 获取公式信息
     */
    private static List<DynamicObject> getFormulaDataForConvert(CalParamCacheInfo calParamCacheInfo,
                                                                Set<Long> formulaIdSet, String field) {
        // Same newest-version-per-boid selection as for data grades; the returned list's order is
        // not defined.
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter qFilter = new QFilter("boid", "in", formulaIdSet);
        addHisVerFilter(calParamCacheInfo, qFilter);
        DynamicObjectCollection resultData = formulaHelper.queryOriginalCollection(field,
                new QFilter[]{qFilter}, "boid asc,bsed desc");
        Map<Long, DynamicObject> formulaMap = new HashMap<>(resultData.size());
        for (DynamicObject formula : resultData) {
            if (formulaMap.containsKey(formula.getLong("boid"))) {
                continue;
            }
            formulaMap.put(formula.getLong("boid"), formula);
        }
        return formulaMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 获取折算规则相关信息
     */
    private static DynamicObjectCollection getProrationRuleData(CalParamCacheInfo calParamCacheInfo,
                                                                Map<Long, List<String>> ruleSlItemRelMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationrule");
        // Only rules referenced by converting items are fetched, restricted to versions valid in
        // the period.
        QFilter filter = new QFilter("boid", "in", ruleSlItemRelMap.keySet());
        addHisVerFilter(calParamCacheInfo, filter);
        String fields = "id,boid,numerator.id,denominator.id,dataprecision.id,dataround.id";
        DynamicObjectCollection ruleResult = helper.queryOriginalCollection(fields, new QFilter[]{filter}, "boid asc,bsed desc");
        return ruleResult;
    }

    /**
     * 处理社保福利薪酬
     */
    private static void handleInsuranceData(CalParamCacheInfo calParamCacheInfo, long countryId, long orgId,
                                            List<String> insuranaceSalaryItemList) {
        // The map is always set on the cache, even when it ends up empty.
        Map<String, InsuranceItemMapping> insuranceItemMap = new HashMap<>(insuranaceSalaryItemList.size());
        queryInsuranceRelation(countryId, orgId, insuranaceSalaryItemList, insuranceItemMap);
        calParamCacheInfo.setInsuranceItemMap(insuranceItemMap);
    }

    /**
     * 根据国家，核算组织，状态等信息，获取对应的社保福利mapping关系
     */
    private static void queryInsuranceRelation(long countryId, long orgId, List<String> insuranaceSalaryItemList,
                                               Map<String, InsuranceItemMapping> insuranceItemMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_insurproscheme");
        // Looks for a single scheme matching the country and org, with status "C", enable "1" and
        // the current history version.
        QFilter qFilter = new QFilter("country.id", "=", countryId).and("org.id", "=", Long.valueOf(orgId))
                .and("status", "=", "C").and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject scheme = helper.queryOne("entityentity.withholdtype,entityentity.insuranceitem," +
                "entityentity.salaryitem,entityentity.salaryitem.id,entityentity.salaryitem.uniquecode,entityentity.dealmethod", qFilter.toArray());
        // Without a scheme no item gets a mapping and the empty map is stored by the caller.
        if (scheme == null) {
            return;
        }
        DynamicObjectCollection entitys = scheme.getDynamicObjectCollection("entityentity");
        // The merge function keeps the first entry when two scheme entries share a salary item
        // code, so toMap does not throw on duplicates.
        Map<String, DynamicObject> insuranceitemMap = entitys.stream().collect(
                Collectors.toMap((obj -> obj.getString("salaryitem.uniquecode")), (obj -> obj), (key1, key2) -> key1));
        // Only insurance items from the rule that also appear in the scheme get a mapping; others
        // are absent from the map.
        for (String unicode : insuranaceSalaryItemList) {
            DynamicObject entry = insuranceitemMap.get(unicode);
            if (entry != null) {
                long insuranceitemId = entry.getLong("insuranceitem");
                String dealmethod = entry.getString("dealmethod");
                String withholdtype = entry.getString("withholdtype");
                InsuranceItemMapping map = new InsuranceItemMapping();
                map.setUnicode(unicode);
                map.setInsuranceItemId(insuranceitemId);
                map.setMethod(dealmethod);
                map.setWithholdtype(withholdtype);
                map.setSalaryItemId(entry.getLong("salaryitem.id"));
                insuranceItemMap.put(unicode, map);
            }
        }
    }

    /**
     * 设置 公式信息
     */
    private static void setFormulaExcuteExp(FormulaVO formulaInfo, DynamicObject entry) {
        long dataTypeId = entry.getLong("calruleitementry.salaryitem.datatype.id");
        String uniqueCode = entry.getString("calruleitementry.salaryitem.uniquecode");
        //如果是数值型或金额型，执行表达式放累计值
        if (dataTypeId == DataTypeEnum.AMOUNT.getDbId() || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            formulaInfo.setExecuteCode(String.format(Locale.ROOT, " updateAccValueForResultCover(\"%s\");", uniqueCode));
        }
    }

    /**
     * 获取计算规则信息
     *
     * @param calRuleVid 计算规则版本id
     * @param calType    计算类型
     */
    private static DynamicObjectCollection getCalRuleHisData(long calRuleVid, String calType) {
        // Filtering by id selects the single rule version; each returned row carries one item
        // entry's fields, which is why the caller treats rows as entries.
        QFilter qFilter = new QFilter("id", "=", calRuleVid);
        //算税后薪酬时，只获取“计算块”为算税后的薪资项目
        if (SWCStringUtils.equals(calType, "afterTaxCal")) {
            // Other calc types add no calc block condition, so all entries of the rule are
            // returned.
            qFilter.and("calruleitementry.salaryitem.calblock", "=", "1");
        } else if (SWCStringUtils.equals(calType, "preTaxCal") ||
                SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
            //算税前或只算税前时，只获取“计算块”为算税前的薪资项目
            qFilter.and("calruleitementry.salaryitem.calblock", "=", "0");
        }
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String fields = "name," + "calruleitementry.formula.id," + "calruleitementry.datasource," +
                "calruleitementry.isconvert," + "calruleitementry.customprorationrule.id," +
                "calruleitementry.salaryitem.id,calruleitementry.seq," +
                "calruleitementry.salaryitem.uniquecode,calruleitementry.salaryitem.name," +
                "calruleitementry.salaryitem.calblock,calruleitementry.salaryitem.datatype.id";
        // Sorting by entry seq fixes the order later kept by the LinkedHashMap of formula VOs.
        DynamicObjectCollection calRuleHisData = calRuleHisHelper.queryOriginalCollection(fields, new QFilter[]{qFilter},
                "calruleitementry.seq asc");
        return calRuleHisData;
    }

    /**
     * 根据薪酬项id数组，获取公式相关信息
     *
     * @param formulaMap        薪酬项与公式信息Map (key:薪酬项id)
     * @param calParamCacheInfo 算薪参数对象
     * @param formulaVidSet     公式版本id集合
     * @param dataGradeVidList  数据口径版本id
     */
    private static void setFormulaInfo(Map<Long, FormulaVO> formulaMap, CalParamCacheInfo calParamCacheInfo,
                                       Set<Long> formulaVidSet, List<Long> dataGradeVidList) {
        List<String> spUniqueCodeList = new ArrayList<>(10);
        List<String> slUniqueCodeList = new ArrayList<>(10);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> bsUniqueCodeList = new ArrayList<>(10);
        List<String> bsPropUniqueCodeList = new ArrayList<>(10);
        List<String> fetchItemCodeList = new ArrayList<>(10);
        List<String> accUniqueCodeList = new ArrayList<>(10);
        //存放基础数据字段和薪酬项，继承等之间的关系
        Map<String, Map<String, String>> itemRelationMap = new HashMap<>(formulaVidSet.size());
        //用来存放薪酬项和依赖薪酬项的关系
        Map<String, List<String>> slItemRelMap = new HashMap<>(formulaVidSet.size());
        FormulaVO formulaObj = null;
        //遍历公式信息
        DynamicObject[] formulaArray = getFormulaData(formulaVidSet);
        for (DynamicObject formulaTemp : formulaArray) {
            // Finds the rule entry's VO through the formula's salary item id and writes the name
            // and execute code into it, so the formula list stored below carries them.
            formulaObj = formulaMap.get(formulaTemp.getLong("salaryitem.id"));
            formulaObj.setName(formulaTemp.getString("name"));
            formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonsitem"), slUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonspitem"), spUniqueCodeList);
            //更新基础数据信息，keyValue:薪酬项唯一编码，value:数据源字段标识
            handleItemData(bsUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonbsitem"),
                    formulaObj.getSalaryItemUniuqeCode(), "BS");
            handleItemData(fetchItemCodeList, itemRelationMap, formulaTemp.getString("dependonftitem"),
                    formulaObj.getSalaryItemUniuqeCode(), "FT");
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonacc"), accUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("bsitemprop"), bsPropUniqueCodeList);
            // Records the direct dependencies of each item by splitting the comma list; for
            // example "A,B" for item S1 gives S1 -> [A, B].
            if (SWCStringUtils.isNotEmpty(formulaTemp.getString("dependonsitem"))) {
                //设置薪酬项与其依赖的薪酬项
                slItemRelMap.put(formulaTemp.getString("salaryitem.uniquecode"),
                        Arrays.asList(formulaTemp.getString("dependonsitem").split(",")));
            }
        }
        Map<String, String> fcMap = CalOperationHelper.getFuncMap(fcUniqueCodeList);
        Map<String, Object> dmMap = null;
        if (CollectionUtils.isNotEmpty(dataGradeVidList)) {
            dmMap = CalOperationHelper.getDataGradeMap(dataGradeVidList);
        }
        // The formula list holds every rule entry's VO, including result-cover and insurance items
        // that have no formula version.
        calParamCacheInfo.setFormulaList(formulaMap.values().stream().collect(Collectors.toList()));
        calParamCacheInfo.setFcMap(fcMap);
        // dmMap is null when no data-grade versions were found.
        calParamCacheInfo.setDmMap(dmMap);
        calParamCacheInfo.setSlUniqueCodeList(slUniqueCodeList);
        calParamCacheInfo.setBsUniqueCodeList(bsUniqueCodeList);
        calParamCacheInfo.setSpUniqueCodeList(spUniqueCodeList);
        calParamCacheInfo.setFetchItemCodeList(fetchItemCodeList);
        calParamCacheInfo.setAccUniqueCodeList(accUniqueCodeList);
        calParamCacheInfo.setBsPropUniqueCodeList(bsPropUniqueCodeList);
        calParamCacheInfo.setItemRelationMap(itemRelationMap);
        calParamCacheInfo.setSlItemRelMap(slItemRelMap);
    }

    /**
     * 处理公式中的数据源
     *
     * @param uniqueCodeList  数据源唯一编号
     * @param itemRelationMap key:数据源类型 ,value:薪资项目唯一编码与数据源唯一编号串的关系
     * @param itemStr         数据源唯一编号串
     * @param slUniqueCode    薪资项目唯一编码
     * @param itemType        数据源类型 数据类型,FT:取数,BS:数据源
     */
    private static void handleItemData(List<String> uniqueCodeList, Map<String, Map<String, String>> itemRelationMap,
                                       String itemStr, String slUniqueCode, String itemType) {
        // An empty code string records nothing and creates no map for its type.
        if (SWCStringUtils.isEmpty(itemStr)) {
            return;
        }
        CalOperationHelper.addItemCodeToList(itemStr, uniqueCodeList);
        // 构造薪酬和基础数据横纵关系 求解公式需要的参数
        Map<String, String> itemMap = itemRelationMap.get(itemType);
        if (null == itemMap) {
            itemMap = new HashMap<>(3);
            itemRelationMap.put(itemType, itemMap);
        }
        itemMap.put(slUniqueCode, itemStr);
    }

    /**
     * 根据公式版本id集合获取公式相关信息
     */
    private static DynamicObject[] getFormulaData(Set<Long> formulaVidSet) {
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        String fields = "id,executeexp,dependonfunc,dependonsitem,dependonacc,dependonbsitem,dependonspitem," +
                "dependonftitem,name,number,salaryitem.id,salaryitem.uniquecode,dependondatagrade,bsitemprop";
        DynamicObject[] formulaArray = formulaHelper.queryOriginalArray(fields,
                new QFilter[]{new QFilter("id", "in", formulaVidSet)});
        return formulaArray;
    }


    /**
     * 获取 计算版本的公式版本信息和数据口径版本信息
     *
     * @param calVersionNo 算薪版本编号
     * @param calRuleVid   计算规则版本id
     * @param formulaIdSet 公式id集合
     */
    private static DynamicObjectCollection getCalVersionData(String calVersionNo, Long calRuleVid, Set<Long> formulaIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        // Matches rows of this calculation version and rule version, limited to the allowed data
        // types and to the rule's formula boids; no sort order is requested.
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev.id", "=", calRuleVid);
        filter.and("datatype", "in", DATATYPEARRAY);
        filter.and("formulav.boid", "in", formulaIdSet);
        String selectFields = "calversionno,formulav.id,datagradev.id";
        return helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
    }


}
