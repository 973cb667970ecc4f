/*
 * Computes one person's salary items in a payroll batch and collects the outcome into a shared
 * BatchCalResultParamVO. A caller fills the per-person maps through the setters, then calls
 * salaryItemCal for each person. That call checks that the person has applicable items and, when a
 * proportion engine is given, derives section proportions from numerator and denominator formulas.
 * It then loads the main formula engine with the person's parameters, section data and prior
 * results, and runs it. Output becomes whole-period and per-section CalResultVO rows,
 * CalResultItem rows, messages and accumulation details, or a failure CalRecordVO. Per-person maps
 * are keyed by person id, and section keys are two yyyy-MM-dd dates joined by @.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.salaryitem.filter.GetValidSalaryItemInSalaryFileService;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalMessage;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;

import org.apache.commons.collections.MapUtils;

/**
 * Holds the per-person lookup maps for one calculation run across calls. The top-level maps are
 * read without null checks, so the setters are expected to run before salaryItemCal. Several inner
 * maps are handed to the formula engines and also changed in place by setCalItemProp and
 * setCalValueToFormulaItemParam.
 */
public class SalaryCalServiceHelper {

    private static final Log logger = LogFactory.getLog(SalaryCalServiceHelper.class);
    /**
     * 计算参数信息
     */
    private CalParamVO calParamVO;
    /**
     * 个人-参数编码-值
     */
    private Map<Long/** 人员 **/
            , Map<String/** 参数编码 **/
            , Object/** 参数值 **/
            >> itemParamMap;
    /**
     * 个人-参数编码-区间-值
     */
    private Map<Long/** 人员 **/
            , Map<String/** 参数编码 **/
            , Map<String/** 区间 **/
            , Object/** 参数值 **/
            >>> itemSectionParamMap;

    /**
     * 个人-参数编码-适用区间
     */
    private Map<Long/** 人员 **/
            , Map<String/** 参数编码 **/
            , List<String>/** 适用区间 **/
            >> itemSectionMap;

    /**
     * 个人-薪酬项目编码-区间-值
     */
    private Map<Long/** 人员 **/
            , Map<String/** 薪酬项目编码 **/
            , Map<String/** 区间 **/
            , Object/** 分段计算结果值 **/
            >>> slItemSectionResultMap;
    /**
     * 个人-薪酬项目编码-值
     */
    private Map<Long/** 人员 **/
            , Map<String/** 薪酬项目编码 **/
            , Object> /** 薪酬项目计算结果值 **/
            > slItemResultMap;
    /**
     * 个人-项目编码-值
     */
    private Map<Long/** 人员 **/
            , Map<String/** 项目编码 **/
            , Object /** 项目值 **/
            >> spItemCalResultMap;

    /**
     * 万能取数结果集
     */
    private Map<Long/**人员**/
            , Map<String, Object> > allDataReaderDataMap;

    /**
     * 公式计算项结果集
     */
    private Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap;
    /**
     * 累计结果结果集
     */
    private Map<Long/**人员**/
            , Map<String/**累计标识**/
            , AccDetailsVO/**累计明细**/> > allAccDetailsMap;

    /**
     * 计算分段占比
     */
    private Map<Long/**人员**/
            , Map<String/**参数编码**/
            , List<String>> > calConvertSectionMap;

    /**
     * 计算分段占比，分子分母规则
     */
    private Map<Long/**人员**/
            , Map<String/**薪酬项目**/
            , Map<String/**分段区间**/
            , ProrationRuleVO>> > slItemConvertRelMap;

    /**
     * 薪酬项目-区间-序号
     */
    private Map<Long/**人员**/
            , Map<String/**薪酬项目**/
            , Map<String/**计算区间**/, Integer> >> slItemProrationIndexMap;

    /**
     * Correlation id from the caller; it is only used in the error log written when the main
     * calculation fails.
     */
    private String traceId;

    /**
     * The CalParamVO supplies the shared CalParamCacheInfo, the unique-code map and the task and
     * record ids; none of the per-person maps are set here.
     */
    public SalaryCalServiceHelper(CalParamVO calParamVO, String traceId) {
        this.calParamVO = calParamVO;
        this.traceId = traceId;
    }

    /**
     * 薪酬项目计算
     *
     * @param batchResultVO 保存计算结果
     */
	public void salaryItemCal(FormulaParse formulaCalImpl, Long calPersonId, HashMap<Long, HashSet<String>> calPersonSLItemRelMap,
							  String calType, FormulaParse convertFormulaCalImpl, BatchCalResultParamVO batchResultVO) {
        // One record per person ends up in batchResultVO, added either here when no items apply or
        // by calculate; when the proportion step fails it appends its own record, and this one is
        // not used.
        CalRecordVO calRecord = new CalRecordVO();

        calRecord.setCalPersonId(String.valueOf(calPersonId));
        // The unique codes of the salary items that apply to this person. An absent or empty set
        // means nothing can be calculated, so a record with status "2", fail type "4" and a
        // message chosen by calType is added, and the method stops before any formula work.
        HashSet<String> validSLUniqueCodeSet = calPersonSLItemRelMap.get(calPersonId);
        if (validSLUniqueCodeSet == null || validSLUniqueCodeSet.isEmpty()) {
            String msg = this.getErrorMsg(calType);
            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("4");
            calRecord.setErrorElement("-");
            batchResultVO.getCalRecordList().add(calRecord);
            return;
        }
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        Map<String/**薪酬项目编码**/
                , Map<String/**计算区间**/
                , BigDecimal/**占比**/> > proportionMap = new HashMap<>(16);
        //分段占比计算
        if (!calItemProrationValue(convertFormulaCalImpl, proportionMap, calPersonId, batchResultVO)){
            // The proportion step has already appended a failure record for this person, so the
            // main calculation is skipped.
            return;
        }

        /**
         * 项目编码列表
         */
        List<String> spItemUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
        Map<String, Object> spItemMap = calParamCacheInfo.getSpMap();
        Map<String, CalResultItem> spItemResultMap = calParamCacheInfo.getSpResultMap();
        Map<String, Object> spItemTempMap = null;
        Map<String, Object> tempSpMap = null;
        // The batch-wide system item values are copied, so overlaying this person's values does
        // not change the shared cache. Person-specific entries from spItemCalResultMap replace
        // shared ones with the same code. If the cache has no map, both stay null and the engine
        // receives null.
        if(null != spItemMap){
            spItemTempMap = new HashMap<>(spItemMap);
            tempSpMap = spItemCalResultMap.get(calPersonId);
            if (tempSpMap != null){
                spItemTempMap.putAll(tempSpMap);
            }
        }

        // proportionMap is empty unless the proportion step filled it; getItemSectionResultList
        // later reads proportions back from the engine through getProportionMap.
        this.setFormulaCalImplProp(formulaCalImpl, calPersonId, spItemUniqueCodeList, spItemTempMap, validSLUniqueCodeSet,
                proportionMap);
        // calculate appends this person's success or failure record; nothing else happens after
        // it.
        this.calculate(formulaCalImpl, calPersonId, batchResultVO, calRecord, spItemResultMap);

    }

    /**
     * 获取计算分段占比
     * @param convertFormulaCalImpl 公式处理类
     * @param proportionMap 结果集返回
     * @param calPersonId 人员
     * @param batchResultVO 返回结果
     * @return true 成功，false 失败
     */
    private boolean calItemProrationValue(FormulaParse convertFormulaCalImpl, Map<String, Map<String, BigDecimal>>
            proportionMap, Long calPersonId, BatchCalResultParamVO batchResultVO){
        // With no proportion engine, or no proportion sections for this person, there is nothing
        // to derive. Returning true lets the main calculation run with an empty proportionMap.
        if (convertFormulaCalImpl == null) {
            return true;
        }
        if (calConvertSectionMap.get(calPersonId) == null) {
            return true;
        }
        try {
            //设置参数
            this.setConvertFormulaCalImplProp(convertFormulaCalImpl, calPersonId);
            convertFormulaCalImpl.calculate();

            /**
             * 薪酬项目-区间-结果
             */
            Map<String, Map<String, Object>> itemSectionResultMap = convertFormulaCalImpl.getItemSectionResultMap();

            // Rules are keyed by salary item code, then by section key. Each rule names a
            // numerator item and a denominator item, whose per-section values are looked up in the
            // engine's section results by those ids as strings.
            Map<String, Map<String, ProrationRuleVO>> itemConvertRuleMap = slItemConvertRelMap.get(calPersonId);
            if (itemConvertRuleMap == null || itemConvertRuleMap.size() == 0) {
                return true;
            }
            //薪酬项目ID与薪酬项目的关系
            Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();

            ProrationRuleVO prorationRule = null;
            Map<String, Object> itemResultMap = null;
            Map<String, BigDecimal> dateRangeMap = null;
            BigDecimal numerator = null;
            BigDecimal denominator = null;
            BigDecimal value = null;
            // For each item and section, proportion = numerator / denominator for that same
            // section key. Example: a numerator of 15 and a denominator of 30 at a rule scale of 4
            // give 0.5000. A denominator of 0, or a missing numerator or denominator result,
            // throws, and the catch below turns that into a failure record.
            for (Map.Entry<String, Map<String, ProrationRuleVO>> entry : itemConvertRuleMap.entrySet()) {
                for (Map.Entry<String, ProrationRuleVO> temp : entry.getValue().entrySet()) {
                    prorationRule = temp.getValue();
                    //分子计算值
                    itemResultMap = itemSectionResultMap.get(prorationRule.getNumeratorId().toString());
                    if (null == itemResultMap) {
                        String noNumeratorMsg = ResManager.loadKDString("计算薪酬项目【{0}】的占比时，分子公式未算出值。","SalaryCalServiceHelper_3", "swc-hscs-business",
                        		new Object[]{uniqueCodeMap.get(entry.getKey()).getName()});
                        throw new KDBizException(noNumeratorMsg);
                    }
                    numerator = (BigDecimal) itemResultMap.get(temp.getKey());
                    //分母计算值
                    itemResultMap = itemSectionResultMap.get(prorationRule.getDenominatorId().toString());
                    if (null == itemResultMap) {
                        String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目【{0}】的占比时，分母公式未计算出值。","SalaryCalServiceHelper_4", "swc-hscs-business",
                        		new Object[]{uniqueCodeMap.get(entry.getKey()).getName()});
                        throw new KDBizException(noDenominatorMsg);
                    }
                    denominator = (BigDecimal) itemResultMap.get(temp.getKey());
                    if (BigDecimal.ZERO.compareTo(denominator) == 0) {
                        String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目【{0}】的占比时，分母公式计算值为0。","SalaryCalServiceHelper_5", "swc-hscs-business",
                        		new Object[]{uniqueCodeMap.get(entry.getKey()).getName()});
                        throw new KDBizException(noDenominatorMsg);
                    }
                    // The scale and rounding mode come from ItemDataUtils, using the rule's
                    // precision id and rounding id.
                    value = numerator.divide(denominator,
                            ItemDataUtils.getScal(prorationRule.getDataPrecisionId()),
                            ItemDataUtils.getRoundingMode(prorationRule.getDataRoundId()));
                    // getOrDefault returns a new inner map for an item's first section, so the put
                    // two lines down is needed to keep it; later sections of the same item reuse
                    // that stored map.
                    dateRangeMap = proportionMap.getOrDefault(entry.getKey(), new HashMap<>(16));
                    dateRangeMap.put(temp.getKey(), value);
                    proportionMap.put(entry.getKey(), dateRangeMap);
                }
            }
            return true;
        } catch (Exception ex) {
            // Any exception, including the localized KDBizException messages above, is logged with
            // the section key and item code the engine was on. The person's section parameters are
            // printed to help diagnosis.
            logger.error("cal convert value error,calPersonId = {},calBatchId={},dateRange = {},uniqueCode={},errorMsg = {}",
            		calPersonId, calParamVO.getCalBatchId(), convertFormulaCalImpl.getCurrentSectionKey(),
                    convertFormulaCalImpl.getSalaryItemUniqueCode(),ex.getMessage());
            CalUtils.printLog("itemSectionParamMap =>", itemSectionParamMap.get(calPersonId));
            logger.error(ex);
            // A null exception message is replaced by a generic localized text, so the record
            // written below always carries a message.
            String msg = ex.getMessage();
            if(msg == null){
                msg = ResManager.loadKDString("计算薪酬项目分段占比失败，未知异常。","SalaryCalServiceHelper_0", "swc-hscs-business",
                		new Object[0]);
            }
            CalRecordVO calRecord = new CalRecordVO();
            calRecord.setCalPersonId(String.valueOf(calPersonId));
            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("3");
            calRecord.setErrorElement("-");
            batchResultVO.getCalRecordList().add(calRecord);
            // false tells salaryItemCal to stop; the failure record with status "2" and fail type
            // "3" has already been appended.
            return false;
        }
    }

    /**
     * 设置参数
     * 
     * @param convertFormulaCalImpl
     * @param calPersonId
     */
    private void setConvertFormulaCalImplProp(FormulaParse convertFormulaCalImpl, Long calPersonId) {
        //个人的参数项目
        convertFormulaCalImpl.setParams(itemParamMap.get(calPersonId));
        // Parameters come from the same per-person maps as the main run, but section membership
        // comes from calConvertSectionMap, not itemSectionMap.
        convertFormulaCalImpl.setSectionParamMap(itemSectionParamMap.get(calPersonId));
        //个人的薪酬项目结果集
        convertFormulaCalImpl.setResultMap(new HashMap<>(16));
        // The result, section result and proportion maps are new and empty. The proportion run
        // therefore starts from nothing, and its output is read only through
        // getItemSectionResultMap in calItemProrationValue.
        convertFormulaCalImpl.setItemSectionResultMap(new HashMap<>(16));
        convertFormulaCalImpl.setProportionMap(new HashMap<>(16));
        //个人的薪酬项目分段项目
        convertFormulaCalImpl.setItemSectionMap(calConvertSectionMap.get(calPersonId));
        //万能取数
        convertFormulaCalImpl.setDataReaderDataMap(allDataReaderDataMap.get(calPersonId));
        convertFormulaCalImpl.setCalPersonId(calPersonId);
        convertFormulaCalImpl.setCalTaskId(Long.valueOf(calParamVO.getCalTaskId()));
        convertFormulaCalImpl.setCalRecordId(Long.valueOf(calParamVO.getRecordId()));
        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        Map<String, Object> dmCacheMap = calParamInfo.getDmMap();
        // The data map is set only when it is non-empty; otherwise the engine keeps whatever it
        // already holds.
        if (dmCacheMap != null && dmCacheMap.size() > 0) {
            convertFormulaCalImpl.setDmMap(dmCacheMap);
        }
        //计算任务
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // Task currency and exchange-rate settings are copied into a fresh map together with the
        // period dates. An exratedate that fails yyyy-MM-dd parsing is logged and passed on as
        // null instead of stopping the run.
        if (calTaskMap != null && calTaskMap.size() > 0) {
            Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            Date exratedate = null;
            try {
                exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("exratedate formate error!");
            }
            Map<String, Object> calTaskDataMap = new HashMap<>(16);
            calTaskDataMap.put("calCurrencyId", calCurrencyId);
            calTaskDataMap.put("exratetableId", exratetableId);
            calTaskDataMap.put("exratedate", exratedate);
            calTaskDataMap.put("startDate", calParamInfo.getStartDate());
            calTaskDataMap.put("endDate", calParamInfo.getEndDate());
            convertFormulaCalImpl.setCalTaskDataMap(calTaskDataMap);
        }

		convertFormulaCalImpl.setFetchItemConfigMap(calParamInfo.getFetchItemConfigMap());
		convertFormulaCalImpl.setFtItemCodeList(calParamInfo.getFetchItemCodeList());

        // Section mode is forced on and the proration flag is set to true, which sets this run
        // apart from the main run configured in setFormulaCalImplProp.
        convertFormulaCalImpl.setSection(true);

        //是否只计算积分比例标识
        convertFormulaCalImpl.setCalProration(true);
        convertFormulaCalImpl.setMessageMap(new LinkedHashMap<>(16));
        // The default section list holds one entry: the whole task period as a range key built by
        // CalUtils.getDataRange.
        convertFormulaCalImpl.setDefaultSectionList(Collections.singletonList(CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate())));
    }

    /**
     * 获取错误信息
     * 
     * @param calType
     * @return
     */
    private String getErrorMsg(String calType) {
        String msg;
        // Only the exact calType "preTaxCal" selects the pre-/post-tax wording; any other value,
        // including null, gets the general message.
        if ("preTaxCal".equals(calType)){
            msg = ResManager.loadKDString("适用资格组与计算规则中税前/税后的薪酬项目交集为空。", "SalaryCalServiceHelper_2", "swc-hscs-business",
                    new Object[0]);
        } else {
            msg = ResManager.loadKDString("适用资格组与计算规则中的薪酬项目交集为空。", "SalaryCalServiceHelper_1", "swc-hscs-business",
                    new Object[0]);
        }
        return msg;
    }

    /**
     * 初始化公式计算
     * 
     * @param formulaCalImpl
     * @param calPersonId
     * @param spItemUniqueCodeList
     * @param spItemMap
     * @param uniqueCodeSet
     */
    private void setFormulaCalImplProp(FormulaParse formulaCalImpl, Long calPersonId, List<String> spItemUniqueCodeList,
                                       Map<String, Object> spItemMap, HashSet<String> uniqueCodeSet,
                                       Map<String, Map<String, BigDecimal>> proportionMap) {
        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        // 人员参数信息
        formulaCalImpl.setParams(itemParamMap.get(calPersonId));
        formulaCalImpl.setSectionParamMap(itemSectionParamMap.get(calPersonId));
        // Unlike the proportion run, the engine receives the person's stored result and section
        // result maps themselves, not new ones. Anything written into them is therefore visible
        // later through slItemResultMap and slItemSectionResultMap.
        formulaCalImpl.setResultMap(slItemResultMap.get(calPersonId));
        // 动态区间结果集
        formulaCalImpl.setItemSectionResultMap(slItemSectionResultMap.get(calPersonId));
        // This is the map calItemProrationValue filled for this person, or an empty one.
        formulaCalImpl.setProportionMap(proportionMap);
        // 动态区间
        formulaCalImpl.setItemSectionMap(itemSectionMap.get(calPersonId));
        formulaCalImpl.setUniqueCodeMap(calParamVO.getUniqueCodeMap());
        formulaCalImpl.setSpItemList(spItemUniqueCodeList);
        formulaCalImpl.setSpItemMap(spItemMap);
        formulaCalImpl.setSpItemInfoMap(calParamInfo.getSpItemInfoMap());
        // These are the person's applicable item codes, already checked for emptiness in
        // salaryItemCal.
        formulaCalImpl.setValidUniqueCodeSet(uniqueCodeSet);
        //万能取数
        formulaCalImpl.setDataReaderDataMap(allDataReaderDataMap.get(calPersonId));
        formulaCalImpl.setCalPersonId(calPersonId);
        formulaCalImpl.setCalTaskId(Long.valueOf(calParamVO.getCalTaskId()));
        formulaCalImpl.setCalRecordId(Long.valueOf(calParamVO.getRecordId()));
        //累计结果的值
        formulaCalImpl.setAccDetailsMap(allAccDetailsMap.get(calPersonId));
        //累计的成员
        formulaCalImpl.setAccMemberMap(calParamVO.getAccMemberMap());
        //已用累计生成参数
        formulaCalImpl.setUsedBsItemMap(null);
        //薪酬项目引用的累计关系
        formulaCalImpl.setSlItemRelMap(calParamInfo.getSlItemRelMap());
        //数据中心
        Map<String, Object> dmCacheMap = calParamInfo.getDmMap();
        if (dmCacheMap != null && dmCacheMap.size() > 0) {
            formulaCalImpl.setDmMap(dmCacheMap);
        }
        //计算任务
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // Builds the same task map as setConvertFormulaCalImplProp. A new map is made on each
        // call, so two engines never share it.
        if (calTaskMap != null && calTaskMap.size() > 0) {
            Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            Date exratedate = null;
            try {
                exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("setFormulaCalImplProp exratedate formate error!");
            }
            Map<String, Object> calTaskDataMap = new HashMap<>(16);
            calTaskDataMap.put("calCurrencyId", calCurrencyId);
            calTaskDataMap.put("exratetableId", exratetableId);
            calTaskDataMap.put("exratedate", exratedate);
            calTaskDataMap.put("startDate", calParamInfo.getStartDate());
            calTaskDataMap.put("endDate", calParamInfo.getEndDate());
            formulaCalImpl.setCalTaskDataMap(calTaskDataMap);
        }

		formulaCalImpl.setFetchItemConfigMap(calParamInfo.getFetchItemConfigMap());
		formulaCalImpl.setFtItemCodeList(calParamInfo.getFetchItemCodeList());

        // containsKey is used, so a person mapped to an empty map here still turns section mode
        // on.
        if (itemSectionMap.containsKey(calPersonId)) {
            formulaCalImpl.setSection(true);
        } else {
            formulaCalImpl.setSection(false);
        }
        //是否只计算积分比例标识
        formulaCalImpl.setCalProration(false);
        // A fresh insertion-ordered message map for each person; its entries become CalMessage
        // rows in calculate.
        formulaCalImpl.setMessageMap(new LinkedHashMap<>(16));
        formulaCalImpl.setDefaultSectionList(Collections.singletonList(CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate())));
    }

    /**
     * Makes a two-level copy of an item → section → value map: the outer and inner maps are new,
     * and the values are shared. calculate takes this copy before the engine runs, so the keys
     * present beforehand survive whatever the engine adds to the original map. An empty input
     * gives an empty map.
     */
    private Map<String, Map<String, Object>> copyItemSectionResultMap(Map<String, Map<String, Object>> itemSectionResultMap){
        Map<String, Map<String, Object>> resultCoverMap = new HashMap<>(itemSectionResultMap.size());
        if (itemSectionResultMap.size() == 0){
            return resultCoverMap;
        }
        Map<String, Object> tempMap = null;
        for (Map.Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()){
            tempMap = resultCoverMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
            for (Map.Entry<String, Object> entry : itemEntry.getValue().entrySet()){
                tempMap.put(entry.getKey(),entry.getValue());
            }
            resultCoverMap.put(itemEntry.getKey(), tempMap);
        }
        return resultCoverMap;
    }

    /**
     * 调用计算方法
     * @param formulaCalImpl
     * @param calPersonId
     * @param batchResultVO
     * @param calRecord
     * @param spItemResultMap
     */
    private void calculate(FormulaParse formulaCalImpl, Long calPersonId, BatchCalResultParamVO batchResultVO,
                             CalRecordVO calRecord, Map<String, CalResultItem> spItemResultMap){
        // Only items whose unique code is in this list become CalResultVO rows, for both
        // whole-period and section results.
        List<String> needSaveSalaryItemList = calParamVO.getCalParamMap().getNeedSaveSalaryItemList();
        try {
            //复制一个map，防止被覆盖
            Map<String, Map<String, Object>> resultCoverMap = copyItemSectionResultMap(formulaCalImpl.getItemSectionResultMap());
            // Everything after this reads the engine's output. The batch lists are written only at
            // the end, so an exception while building rows leaves just this person's failure
            // record in the batch.
            formulaCalImpl.calculate();

            CalResultVO calResult = null;
            SalaryItemVO tempSalaryItem = null;
            List<CalResultVO> calResultList = new ArrayList<>(10);
            Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();

            /**
             * 计算结果
             */
            Map<String/** 薪酬项目编码 **/
                    , Object /** 结果 **/
                    > calResultMap = formulaCalImpl.getResultMap();
            // Whole-period results whose code is missing from uniqueCodeMap or from the save list
            // are dropped. Example: with a result map {A: 100, B: 5} and only A in the save list,
            // one row for A is built, carrying the task's start and end dates.
            for (Map.Entry<String, Object> entry : calResultMap.entrySet()) {
                tempSalaryItem = uniqueCodeMap.get(entry.getKey());
                if (null != tempSalaryItem && needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())) {
                    calResult = new CalResultVO();
                    calResult.setCalPersonId(calPersonId);
                    calResult.setSalaryItemId(tempSalaryItem.getId());
                    calResult.setDataShowType(tempSalaryItem.getShowType());
                    calResult.setStartDate(this.calParamVO.getCalParamMap().getStartDate());
                    calResult.setEndDate(this.calParamVO.getCalParamMap().getEndDate());
                    //薪酬项目的全期间值，分段从1开始
                    calResult.setProrationIndex(0);
                    // dealDataScal converts the value according to the item's show type and can
                    // throw for over-long text, which fails the whole person.
                    dealDataScal(tempSalaryItem, entry.getValue(), calResult);
                    calResultList.add(calResult);
                }
            }
            // Section rows come after the whole-period rows in the list.
            calResultList.addAll(this.getItemSectionResultList(formulaCalImpl, calPersonId, resultCoverMap));

            // These are the engine's live parameter maps. setCalValueToFormulaItemParam removes
            // entries from them while it builds result items.
            Map<String, Object> params = formulaCalImpl.getParams();
            Map<String, Object> spItemMap = formulaCalImpl.getSpItemMap();
            Map<String, Map<String, Object>> sectionParamMap = formulaCalImpl.getSectionParamMap();
            List<CalResultItem> calResultItemList = this.setCalValueToFormulaItemParam(calPersonId, params, spItemMap,
                    spItemResultMap, sectionParamMap);
            // Status "1" is set before messages and accumulation details are collected; if a later
            // step throws, the catch overwrites it with "2".
            calRecord.setCalStatus("1");

            List<CalMessage> calMessageList = this.getCalMessageList(formulaCalImpl.getMessageMap(), calPersonId);
            //回写计算结果
            batchResultVO.getCalRecordList().add(calRecord);
            batchResultVO.getCalResultItemList().addAll(calResultItemList);
            batchResultVO.getCalResultList().addAll(calResultList);
            batchResultVO.getCalMessageList().addAll(calMessageList);
            // Accumulation details are taken from the engine and filtered by
            // cleanDataForAccDetails before they are added.
            batchResultVO.getAccDetailsList().addAll(this.cleanDataForAccDetails(formulaCalImpl.getAccDetailsMap()));

        } catch (Exception ex) {
            // The failure record gets the exception message, or a localized fallback when that
            // message is null. It also gets an error element that CalReportUtils derives from the
            // engine for fail type "3".
            logger.error(ex);
            logger.error("cal error,traceId = {},calPersonId = {},errorMsg = {}",traceId, calPersonId,ex.getMessage());

            String msg = ex.getMessage();
            if(msg == null){
                msg = ResManager.loadKDString("计算失败，未知异常","CalculateThreadTask_4", "swc-hscs-business",
                		new Object[0]);
            }
            String errorElement = CalReportUtils.getErrorElement("3", formulaCalImpl);
            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("3");
            calRecord.setErrorElement(errorElement);
            batchResultVO.getCalRecordList().add(calRecord);
        }
    }

    /**
     * 获取消息对象
     * @param messageMap
     * @param calPersonId
     * @return
     */
    private List<CalMessage> getCalMessageList(Map<String, List<String>> messageMap, Long calPersonId) {
        // Flattens a key → message-list map into one CalMessage per message, in the map's
        // iteration order. Each key is looked up in formulaItemRelMap for its formula id, which is
        // null when the key is absent. Example: {X: [m1, m2]} yields two rows that share X's
        // formula id.
        List<CalMessage> calMessageList = new ArrayList<>(10);
        if (messageMap == null || messageMap.size() == 0){
            return calMessageList;
        }
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        Map<String, Long> formulaItemRelMap = calParamCacheInfo.getFormulaItemRelMap();
        CalMessage messageObj = null;
        Long formulaId = null;
        for (Map.Entry<String, List<String>> entry : messageMap.entrySet()){
            formulaId = formulaItemRelMap.get(entry.getKey());
            for (String msg : entry.getValue()){
                messageObj = new CalMessage();
                messageObj.setCalPersonId(calPersonId);
                messageObj.setFormulaId(formulaId);
                messageObj.setMessage(msg);
                calMessageList.add(messageObj);
            }
        }
        return calMessageList;
    }

    /**
     * 累计项清除累计数据
     * @param accDetailsMap
     * @return
     */
    private List<AccDetailsVO> cleanDataForAccDetails(Map<String, AccDetailsVO> accDetailsMap) {
        if (accDetailsMap == null || accDetailsMap.size() == 0) {
            return new ArrayList<>(0);
        }
        // Entries flagged onlyFormulaUse are skipped. Each kept entry has its accInfo cleared on
        // the object itself, not on a copy, and is then returned for saving.
        List<AccDetailsVO> accDetailsList = new ArrayList<>(accDetailsMap.size());
        AccDetailsVO temp = null;
        for (Map.Entry<String, AccDetailsVO> entry : accDetailsMap.entrySet()) {
            temp = entry.getValue();
            //累计项只新增了公式引用累计时，不进行结果保存
            if (temp.isOnlyFormulaUse()) {
                continue;
            }
            temp.setAccInfo(null);
            accDetailsList.add(temp);
        }
        return accDetailsList;
    }

    /**
     * 获取分段计算结果
     * @param formulaCalImpl
     * @param calPersonId
     * @param resultCoverMap
     * @return
     * @throws Exception
     */
    private List<CalResultVO> getItemSectionResultList(FormulaParse formulaCalImpl, Long calPersonId, Map<String, Map<String, Object>> resultCoverMap) throws Exception {
        // An engine with no section results adds no rows.
        Map<String, Map<String, Object>> itemSectionResultMap = formulaCalImpl.getItemSectionResultMap();
        if (itemSectionResultMap == null || itemSectionResultMap.size() == 0){
            return new ArrayList<>(0);
        }
        Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();
        List<String> needSaveSalaryItemList = calParamVO.getCalParamMap().getNeedSaveSalaryItemList();
        Map<String, Map<String, BigDecimal>> proportionMap = formulaCalImpl.getProportionMap();
        // Section indexes for this person, keyed by item and then section. A section without an
        // index is logged and keeps whatever CalResultVO holds by default.
        Map<String, Map<String, Integer>> prorationIndexMap = slItemProrationIndexMap.get(calPersonId);
        List<CalResultVO> calResultList = new ArrayList<>(10);
        Map<String, Integer> tempDateRangeIndexMap = null;
        CalResultVO calResult = null;
        SalaryItemVO tempSalaryItem = null;
        Map<String, BigDecimal> itemRangeProrationMap = null;
        String[] dateRange = null;
        for (Map.Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()){
            // 处理薪酬项目
            tempSalaryItem = uniqueCodeMap.get(itemEntry.getKey());
            if (null != tempSalaryItem && needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())){
                itemRangeProrationMap = proportionMap.get(itemEntry.getKey());
                tempDateRangeIndexMap = prorationIndexMap.get(itemEntry.getKey());
                // Sections that were present in the pre-calculation snapshot for this item are
                // marked as covers. An item absent from the snapshot gets an empty map, so all its
                // sections are marked false.
                Map<String, Object> tempMap = resultCoverMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
                // 计算结果
                for (Map.Entry<String, Object> dateRangeEntry : itemEntry.getValue().entrySet()){
                    // The section key is split at @ into a start date and an end date, each parsed
                    // as yyyy-MM-dd. A ParseException propagates to calculate and fails the
                    // person.
                    dateRange  = dateRangeEntry.getKey().split("@");
                    calResult = new CalResultVO();
                    calResult.setCalPersonId(calPersonId);
                    calResult.setSalaryItemId(tempSalaryItem.getId());
                    calResult.setDataShowType(tempSalaryItem.getShowType());
                    calResult.setStartDate(SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd"));
                    calResult.setEndDate(SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd"));
                    if (tempDateRangeIndexMap != null && tempDateRangeIndexMap.get(dateRangeEntry.getKey()) != null){
                        calResult.setProrationIndex(tempDateRangeIndexMap.get(dateRangeEntry.getKey()));
                    } else {
                        logger.info("calpersonid={},sluniquecode = {},dateRange = {}, no index",calPersonId, itemEntry.getKey(), dateRangeEntry.getKey());
                    }
                    if (tempMap.containsKey(dateRangeEntry.getKey())){
                        calResult.setResultCover(true);
                    } else {
                        calResult.setResultCover(false);
                    }
                    dealDataScal(tempSalaryItem, dateRangeEntry.getValue(), calResult);
                    // 处理分段占比，列表没有占比的，默认为0
					setProrationValue(dateRangeEntry.getKey(), calResult, itemRangeProrationMap);
                    calResultList.add(calResult);
                }
            }
        }
        return calResultList;
    }

    /**
     * Fills calResult from a raw value according to the item's show type. amount sets both the
     * amount and the result value to a BigDecimal parsed from the value's string form; num sets
     * only the result value. text checks the length against the item's data length, date stores
     * epoch milliseconds, and any other type stores the value unchanged. A null value leaves
     * calResult untouched.
     */
    private void dealDataScal(SalaryItemVO item, Object value, CalResultVO calResult) throws KDBizException{
        if(value == null) {
			return;
		}
        if(SWCStringUtils.equals("amount", item.getShowType())){
            BigDecimal calAmountValue = new BigDecimal(String.valueOf(value));
            calResult.setCalAmountValue(calAmountValue);
            calResult.setCalResultValue(calAmountValue);
        }else if(SWCStringUtils.equals("num", item.getShowType())){
            BigDecimal oriAmountValue = new BigDecimal(String.valueOf(value));
            calResult.setCalResultValue(oriAmountValue);
        }else if(SWCStringUtils.equals("text", item.getShowType())){
            // Example: a 25-character text result for an item with data length 20 throws and fails
            // this person's calculation; exactly 20 characters is accepted.
            if(String.valueOf(value).length() > item.getDataLength()){
                // The localized pattern is loaded without arguments and filled afterwards by
                // MessageFormat with the item name and data length.
                String msg = ResManager.loadKDString("薪酬项目[{0}]的计算结果数据长度过长，超出了此薪酬项目设置的数据长度[{1}]","CalculateThreadTask_2", "swc-hscs-business",
                		new Object[0]);
                throw new KDBizException(MessageFormat.format(msg,item.getName(),item.getDataLength()));
            }
            calResult.setCalResultValue(value);
        }else if(SWCStringUtils.equals("date", item.getShowType())){
            // 添加日期类型
            long itemValue = ((Date)value).getTime();
            calResult.setCalResultValue(itemValue);
        } else {
            calResult.setCalResultValue(value);
        }
    }

	/**
	 * 处理分段占比，列表没有占比的，默认为0
	 */
	private void setProrationValue(String dateRange, CalResultVO calResult, Map<String, BigDecimal> itemProrationMap) {
		// Looks up the section key in the item's proportions. Example: {k1: 0.5000} gives 0.5000
		// for k1 and zero for any other key or for a missing map.
		if (null == itemProrationMap || itemProrationMap.size() == 0) {
			calResult.setProration(BigDecimal.ZERO);
			return;
		}
		BigDecimal tempProrationValue = itemProrationMap.get(dateRange);
		if (null == tempProrationValue) {
			calResult.setProration(BigDecimal.ZERO);
		} else {
			calResult.setProration(tempProrationValue);
		}
	}

    /**
     * 设置计算项参数（薪酬项目，系统项目）
     * @param calPersonId
     * @param paramMap
     * @param spItemMap
     * @param spItemResultMap
     * @return
     * @throws ParseException
     */
    private List<CalResultItem> setCalValueToFormulaItemParam(Long calPersonId, Map<String, Object> paramMap, Map<String, Object> spItemMap
            , Map<String, CalResultItem> spItemResultMap, Map<String, Map<String, Object>> sectionParamMap) throws ParseException {

        //万能取数的计算项目类型信息 itemCode -> fieldInfo
		Map<String, String> fetchItemDataTypeMap = this.calParamVO.getCalParamMap().getFetchItemDataTypeMap();
        //万能取数id
		Map<String, Long> fetchItemCodeIdMap = this.calParamVO.getCalParamMap().getFetchItemCodeIdMap();

        // calResultDataMap holds, per person, section key → item code → result item templates. A
        // person with none yields an empty map and no rows from the loop below.
        Map<String/**日期**/, Map<String/**项目**/, CalResultItem>> dateFormulaItemParamMap
                = calResultDataMap.getOrDefault(calPersonId, new HashMap<>(16));
        CalParamCacheInfo calParamMap = calParamVO.getCalParamMap();
        // The whole task period as a range key. The template group with exactly this key is filled
        // from the whole-period params with prorate type "0"; every other group is filled from the
        // matching section params with type "1".
        String calTaskDateRange = CalUtils.getDataRange(calParamMap.getStartDate(), calParamMap.getEndDate());
        List<CalResultItem> calTableCalItemList = new ArrayList<>(10);
        //设置区间项目
        for (Map.Entry<String, Map<String, CalResultItem>> dateEntry : dateFormulaItemParamMap.entrySet()){
            if (calTaskDateRange.equals(dateEntry.getKey())){
                // setCalItemProp removes each matched value from paramMap, so the leftovers
                // handled further down are only values that have no template.
                this.setCalItemProp(calPersonId, paramMap, calTableCalItemList, dateEntry, "0");
            } else {
                Map<String, Object> tempMap = sectionParamMap.getOrDefault(dateEntry.getKey(), new HashMap<>(16));
                this.setCalItemProp(calPersonId, tempMap, calTableCalItemList, dateEntry, "1");
                // A section whose params were all consumed is removed, so the fetched-item pass
                // below skips it. A section that had no params gets a new empty map from
                // getOrDefault, and removing it changes nothing.
                if (tempMap.size() == 0){
                    //移除区间
                    sectionParamMap.remove(dateEntry.getKey());
                }
            }
        }
        //设置万能取数数据
        if (paramMap.size() > 0){
            this.buildFtCalItemResult(calPersonId, paramMap, fetchItemDataTypeMap, fetchItemCodeIdMap,
					calParamMap.getStartDate(), calParamMap.getEndDate(), "0", calTableCalItemList);
        }
        // Section params that remain become rows dated by their own section key, split at @ and
        // parsed as yyyy-MM-dd.
        if (sectionParamMap.size() > 0) {
            String[] dateArr = null;
            Date prorationStart = null;
            Date prorationEnd = null;
            for (Map.Entry<String, Map<String, Object>> entry : sectionParamMap.entrySet()) {
                dateArr = entry.getKey().split("@");
                prorationStart = SWCDateTimeUtils.parseDate(dateArr[0], "yyyy-MM-dd");
                prorationEnd = SWCDateTimeUtils.parseDate(dateArr[1], "yyyy-MM-dd");
                this.buildFtCalItemResult(calPersonId, entry.getValue(), fetchItemDataTypeMap, fetchItemCodeIdMap,
						prorationStart, prorationEnd, "1", calTableCalItemList);
            }
        }
        //设置项目参数（全期间）
        if (spItemMap != null){
            // Each system item value that has a cached template becomes a row built from that
            // template's clone(), with whole-period index 0. Codes without a template are skipped.
            for (Map.Entry<String, Object> entry : spItemMap.entrySet()){
                String itemKey = entry.getKey();
                Object value = entry.getValue();
                CalResultItem itemParam = spItemResultMap.get(itemKey);
                if (itemParam == null) {
					continue;
				}
                CalResultItem itemParamClone = (CalResultItem) itemParam.clone();
                itemParamClone.setCalPersonId(calPersonId);
                itemParamClone.setItemResult(value);
                //薪酬项目的全期间值，分段从1开始
                itemParamClone.setProrationIndex(0);
                calTableCalItemList.add(itemParamClone);
            }
        }
        return calTableCalItemList;
    }

    /**
     * 构造万能取数计算项数据对象
     * @param calPersonId 人员id
     * @param paramMap    单个区间计算项结果
     * @param fetchItemDataTypeMap 取数项目类型
     * @param fetchItemCodeIdMap 取数项目id
     * @param startDate   区间开始日期
     * @param endDate 区间结束日期
     * @param prorateType 是否计算分段（0不计算，1计算）
     * @param calTableCalItemList 计算项结果列表
     */
    private void buildFtCalItemResult(Long calPersonId, Map<String, Object> paramMap,
                                      Map<String, String> fetchItemDataTypeMap,
                                      Map<String, Long> fetchItemCodeIdMap,
                                      Date startDate, Date endDate, String prorateType,
                                      List<CalResultItem> calTableCalItemList){
        if (paramMap == null || paramMap.size() == 0){
            return;
        }
        // Keys starting with "BS_" are skipped; every other entry becomes one row with the given
        // dates and prorate type.
        for (Map.Entry<String, Object> entry : paramMap.entrySet()){
            if (entry.getKey().startsWith("BS_")) {
				continue;
			}
            calTableCalItemList.add(this.assembleFtCalResultItem(calPersonId, entry, fetchItemDataTypeMap,
					fetchItemCodeIdMap, startDate, endDate, prorateType));
        }
    }

    /**
     *
     * @param calPersonId 人员id
     * @param paramMap 区间函数数据集
     * @param calTableCalItemList 结果集
     * @param dateEntry 区间计算项结果
     * @param prorateType 是否计算分段（0不计算，1计算）
     */
    private void setCalItemProp(Long calPersonId, Map<String, Object> paramMap, List<CalResultItem> calTableCalItemList,
                                Map.Entry<String, Map<String, CalResultItem>> dateEntry, String prorateType){
        // Values are set on the template objects themselves. Removing each key from paramMap is
        // what keeps those values out of the later fetched-item pass. A template whose code has no
        // value gets null as its result.
        for (Map.Entry<String, CalResultItem> entry : dateEntry.getValue().entrySet()){
            String itemKey = entry.getKey();
            CalResultItem itemParam = entry.getValue();
            //这里直接删除掉值
            itemParam.setItemResult(paramMap.remove(itemKey));
            itemParam.setCalPersonId(calPersonId);
            itemParam.setProrateType(prorateType);
            calTableCalItemList.add(itemParam);
        }
    }

    /**
     * 设置万能取数记录
     * @param calPersonId
     * @param entry
     * @param fetchFieldInfoMap
     * @param fetchItemCodeIdMap
     * @param startDate
     * @param endDate
     * @return
     */
    private CalResultItem assembleFtCalResultItem(Long calPersonId, Map.Entry<String, Object> entry
			, Map<String, String> fetchFieldInfoMap, Map<String, Long> fetchItemCodeIdMap, Date startDate, Date endDate, String prorateType) {
        // Rows are created as SYSITEM results. The item id and show type are looked up by code and
        // are null for codes missing from those maps.
        CalResultItem calResultItem = new CalResultItem(CalResultItemEnum.SYSITEM);
        calResultItem.setCalPersonId(calPersonId);
        calResultItem.setItemId(fetchItemCodeIdMap.get(entry.getKey()));
        calResultItem.setDataShowType(fetchFieldInfoMap.get(entry.getKey()));
        calResultItem.setItemResult(entry.getValue());
        calResultItem.setProrateType(prorateType);
        calResultItem.setStartDate(startDate);
        calResultItem.setEndDate(endDate);
        return calResultItem;
    }



    /// set和get
    public void setSlItemSectionResultMap(Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap) {
        // A null argument is replaced by a new empty map, so lookups by person id return null
        // instead of throwing.
        if (slItemSectionResultMap == null){
            slItemSectionResultMap = new HashMap<>(16);
        }
        this.slItemSectionResultMap = slItemSectionResultMap;
    }

    public void setSlItemResultMap(Map<Long, Map<String, Object>> slItemResultMap) {
        if (slItemResultMap == null){
            slItemResultMap = new HashMap<>(16);
        }
        this.slItemResultMap = slItemResultMap;
    }

    /**
     * As with the other setters, null becomes an empty map, so a person without accumulation
     * details gives the engine a null map.
     */
    public void setAllAccDetailsMap(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap) {
        if (null == allAccDetailsMap){
            this.allAccDetailsMap = new HashMap<>(16);
        } else {
            this.allAccDetailsMap = allAccDetailsMap;
        }
    }

    /**
     * The person's inner map is read by both engines and drained by setCalItemProp during result
     * building.
     */
    public void setItemParamMap(Map<Long, Map<String, Object>> itemParamMap) {
        if (itemParamMap == null){
            itemParamMap = new HashMap<>(16);
        }
        this.itemParamMap = itemParamMap;
    }

    /**
     * 获取档案关联的有效薪酬项目 <档案ID, 薪酬项目ID集合>
     * 
     * @param calParamInfo
     * @param salaryFileIdList
     * @return
     * @throws ParseException 
     */
    public static Map<Long, HashSet<Long>> getFileSalaryItemMap(CalParamCacheInfo calParamInfo,
														 List<Long> salaryFileIdList) throws ParseException {
        // Normalises the task period dates to yyyy-MM-dd and turns the calculation rule's item id
        // strings into Long ids. It then asks GetValidSalaryItemInSalaryFileService which of those
        // items are valid for each salary file in that period.
        Date startDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getStartDate(), "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getEndDate(), "yyyy-MM-dd");
        List<String> calRuleItemIdList = calParamInfo.getCalRuleItemIdList();
		GetValidSalaryItemInSalaryFileService validSalaryItemInSalaryFileService = GetValidSalaryItemInSalaryFileService.createInstance();
        return validSalaryItemInSalaryFileService.getValidSalaryItemMap(salaryFileIdList, startDate, endDate
                , (HashSet<Long>) CalUtils.listStringToSetLong(calRuleItemIdList));
    }

    public void setItemSectionParamMap(Map<Long, Map<String, Map<String, Object>>> itemSectionParamMap) {
        if (itemSectionParamMap == null){
            itemSectionParamMap = new HashMap<>(16);
        }
        this.itemSectionParamMap = itemSectionParamMap;
    }

    /**
     * Stored as given; whether a person has a key here decides section mode in
     * setFormulaCalImplProp.
     */
    public void setItemSectionMap(Map<Long, Map<String, List<String>>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap;
    }

    /**
     * Per-person fetched data, handed to both the proportion engine and the main engine.
     */
    public void setAllDataReaderDataMap(Map<Long, Map<String, Object>> allDataReaderDataMap) {
        this.allDataReaderDataMap = allDataReaderDataMap;
    }

    /**
     * Read in setCalValueToFormulaItemParam, where the CalResultItem objects inside are filled in
     * place.
     */
    public void setCalResultDataMap(Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap) {
        this.calResultDataMap = calResultDataMap;
    }


    /**
     * A person with an entry here gets a proportion run, but only when a proportion engine is
     * passed to salaryItemCal.
     */
    public void setCalConvertSectionMap(Map<Long, Map<String, List<String>>> calConvertSectionMap) {
        this.calConvertSectionMap = calConvertSectionMap;
    }

    /**
     * Numerator and denominator rules per item and per section, used by calItemProrationValue.
     */
    public void setSlItemConvertRelMap(Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap) {
        this.slItemConvertRelMap = slItemConvertRelMap;
    }

    /**
     * Section index per item and per section, written into the section CalResultVO rows.
     */
    public void setSlItemProrationIndexMap(Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap) {
        this.slItemProrationIndexMap = slItemProrationIndexMap;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<Long, Map<String, Object>> getSpItemCalResultMap() {
        return spItemCalResultMap;
    }

    public void setSpItemCalResultMap(Map<Long, Map<String, Object>> spItemCalResultMap) {
        // Null becomes an empty map, so salaryItemCal then uses only the shared system item values
        // for every person.
        if (spItemCalResultMap == null){
            spItemCalResultMap = new HashMap<>(16);
        }
        this.spItemCalResultMap = spItemCalResultMap;
    }

}
