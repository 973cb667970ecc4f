/*
 * Builds, for one payroll calculation task, a map from each calculation-person id to the unique
 * codes of the salary items that person will calculate. The constructor stores the person ids,
 * task id and calculation type. getCalPersonAndRelationSIUniqueCodeMap loads the task period and
 * the items bound to its rule, maps each person to a salary file, and asks
 * GetValidSalaryItemInSalaryFileService which items are valid per file in that period. It then
 * turns item ids into normalized codes. If any lookup stage finds nothing, an empty map is
 * returned. Under "preTaxCal", a person whose items do not cover both block "0" and block "1" gets
 * an empty set.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.salaryitem.filter.GetValidSalaryItemInSalaryFileService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * HSCS_核算人生效薪资项目HELPER
 */
public class CalValidSalaryItemHelper {

    private static final Log logger = LogFactory.getLog(CalValidSalaryItemHelper.class);

    /**
     * 链路id
     */
    private String traceId;

    /**
     * 计算人ID列表
     */
    private List<Long> calPersonIdList;

    /**
     * 计算任务ID
     */
    private Long calTaskId;

    /**
     * 计算类型
     */
    private String calType;

    /**
     * A non-empty task id string goes through Long.parseLong, so a non-numeric value throws
     * NumberFormatException. An empty one leaves calTaskId null, which later makes the whole
     * result empty. An empty type leaves calType null, so the pre-tax handling is skipped.
     */
    public CalValidSalaryItemHelper(List<Long> calPersonIdList,String calTaskIdStr, String calTypeEnum, String traceId) {
        this.calPersonIdList = calPersonIdList;
        this.traceId = traceId;
        if(SWCStringUtils.isNotEmpty(calTaskIdStr)){
            this.calTaskId = Long.parseLong(calTaskIdStr);
        }
        if(SWCStringUtils.isNotEmpty(calTypeEnum))
        {
            this.calType = calTypeEnum;
        }
    }

    /**
     * 获取核算人数据id和核算人生效薪资项目集合的map
     * @return HashMap<Long,HashSet<String>> 核算人数据id-核算人生效薪资项目uniqueCode集合
     */
    public HashMap<Long,HashSet<String>> getCalPersonAndRelationSIUniqueCodeMap() {
        logger.info("getValidSalaryItemMap before CalculateThreadTask,traceId={}", traceId);

        // 1.获取开始日期/结束日期/算薪规则绑定的薪资项目
        HashMap<String,Object> calTaskInfoMap = getCalTaskInfoMap();
        // With no task, period or rule items there is nothing to check against, so no person or
        // item queries run.
        if (calTaskInfoMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // 2.获取核算人数据id-核算人薪资档案的map
        HashMap<Long,Long> calPersonAndFileMap = getCalPersonAndFileMap(calPersonIdList);
        if (calPersonAndFileMap.isEmpty()) {
            return new HashMap<>(0);
        }
        //2.1 核算人薪资档案
        Collection<Long> validSalaryFileIdList = calPersonAndFileMap.values();

        //3 获取生效时间
        Date calStartDate = (Date) calTaskInfoMap.get("calStartDate");
        Date calEndDate = (Date) calTaskInfoMap.get("calEndDate");
        //3.1获取算薪规则绑定的薪资项目id集合
        HashSet<Long> salaryItemIDInCalRuleSet = (HashSet<Long>) calTaskInfoMap.get("salaryItemIDInCalRule");


        //4 获取薪资档案-生效薪资项目集合的map
        Map<Long,HashSet<Long>> validSalaryItemMap = GetValidSalaryItemInSalaryFileService.createInstance()
                .getValidSalaryItemMap(validSalaryFileIdList,calStartDate,calEndDate,salaryItemIDInCalRuleSet);

        //5 汇总核算人生效薪资项目的id
        HashSet<Long> sumSalaryItemIdSet = new HashSet<>(validSalaryItemMap.size());
        // The ids of all files are merged so that item codes are fetched in a single query rather
        // than once per person.
        validSalaryItemMap.values().forEach(sumSalaryItemIdSet::addAll);

        //6 预扣计算：获取计算块为0-预扣的薪资项目id集合，1-税后的薪资项目id集合
        HashSet<Long> preTaxSalaryItemIdSet = new HashSet<>(16);
        HashSet<Long> afterTaxSalaryItemIdSet = new HashSet<>(16);

        //7.获取薪资项目的id-uniquecode的map，预扣计算时同时填充6中的两个集合
        Map<Long,String> salaryItemUniqueCodeMap = getSumSalaryItemUniqueCodeMap(sumSalaryItemIdSet,preTaxSalaryItemIdSet,afterTaxSalaryItemIdSet);

        //8.对核算人数据进行生效薪资项目的校验，将需要进行计算的生效薪资项目的uniquecode添加至set
        HashMap<Long,HashSet<String>> calPersonAndRelationSIUniqueCodeMap = new HashMap<>(validSalaryItemMap.size());
        for (Map.Entry<Long,Long> entry : calPersonAndFileMap.entrySet()) {
            // 根据薪资档案取生效薪资项目，没有则为空集合
            HashSet<Long> salaryItemIdSet;
            // A file with no valid items gets an empty set, which is also stored into
            // validSalaryItemMap.
            salaryItemIdSet = validSalaryItemMap.computeIfAbsent(entry.getValue(),key -> new HashSet<>());

            //预扣计算时，若生效薪资项目为空，或不含计算块为0的项目，或不含计算块为1的项目，放入空集合
            if ("preTaxCal".equals(calType)
                    && (salaryItemIdSet.isEmpty()||salaryItemIdSet.stream().noneMatch(preTaxSalaryItemIdSet::contains)
                    ||salaryItemIdSet.stream().noneMatch(afterTaxSalaryItemIdSet::contains))) {
                calPersonAndRelationSIUniqueCodeMap.put(entry.getKey(), new HashSet<>(0));
            } else {
                // 将uniquecode装入set
                HashSet<String> uniqueCodeSet = salaryItemIdSet.stream().map(salaryItemUniqueCodeMap::get).collect(Collectors.toCollection(HashSet::new));
                calPersonAndRelationSIUniqueCodeMap.put(entry.getKey(), uniqueCodeSet);
            }
        }
        return calPersonAndRelationSIUniqueCodeMap;
    }

    private HashMap<String,Object> getCalTaskInfoMap() {
        if (calTaskId == null) {
            return new HashMap<>(0);
        }
        //1.查核算任务，拿周期的开始结束时间
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter calTaskFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskData = helper.queryOriginalOne("id,period.id,period.startdate,period.enddate,calrulev.id",
                new QFilter[] {calTaskFilter}, "");
        // A missing task, or a period or rule-version id of 0, leaves no dates or rule to use, so
        // an empty map is returned.
        if (SWCObjectUtils.isEmpty(calTaskData) || calTaskData.getLong("period.id") == 0L || calTaskData.getLong("calrulev.id") == 0L) {
            return new HashMap<>(0);
        }
        logger.info("queryCaltask end");

        //1.1查算薪规则，获取绑定的薪资项目
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter calRuleVFilter = new QFilter("id", "=", calTaskData.getLong("calrulev.id"));
        DynamicObjectCollection calRuleInfoCol =  calHelper.queryOriginalCollection("calruleitementry.salaryitem.id",
                new QFilter[] {calRuleVFilter}, "");
        logger.info("queryCalRuleInfoCol end");
        if (SWCObjectUtils.isEmpty(calRuleInfoCol)) {
            return new HashMap<>(0);
        }
        Set<Long> salaryItemIDInCalRuleSet = calRuleInfoCol.stream().map(calRuleItem -> calRuleItem.getLong("calruleitementry.salaryitem.id")).collect(Collectors.toCollection(HashSet::new));
        HashMap<String,Object> calTaskInfoMap = new HashMap<>(16);
        calTaskInfoMap.put("calStartDate",calTaskData.getDate("period.startdate"));
        calTaskInfoMap.put("calEndDate",calTaskData.getDate("period.enddate"));
        calTaskInfoMap.put("salaryItemIDInCalRule",salaryItemIDInCalRuleSet);
        return calTaskInfoMap;
    }

    private HashMap<Long,Long> getCalPersonAndFileMap(List<Long> calPersonIdList) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return new HashMap<>(0);
        }
        //2.查核算人，获取核算人数据id和档案id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
        DynamicObjectCollection calPersonDataColl = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{calPersonFilter});
        if (SWCObjectUtils.isEmpty(calPersonDataColl)) {
            return new HashMap<>(0);
        }
        HashMap<Long,Long> calPersonAndFileMap = new HashMap<>(calPersonDataColl.size());
        // If a person id comes back more than once, the last row's file id overwrites the earlier
        // ones.
        calPersonDataColl.forEach(calPersonData -> calPersonAndFileMap.put(calPersonData.getLong("id"),calPersonData.getLong("salaryfile.id")));
        return calPersonAndFileMap;
    }

    private Map<Long,String> getSumSalaryItemUniqueCodeMap(HashSet<Long> sumSalaryItemIdSet,HashSet<Long> preTaxSalaryItemIdSet,HashSet<Long> afterTaxSalaryItemIdSet) {
        if (sumSalaryItemIdSet == null || sumSalaryItemIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", sumSalaryItemIdSet);

        String selectFields;
        // calblock is fetched only under "preTaxCal", since only that case sorts items into the
        // two block sets.
        if ("preTaxCal".equals(calType)) {
            selectFields = "id,uniquecode,calblock";
        } else {
            selectFields = "id,uniquecode";
        }

        DynamicObjectCollection salaryItemColl = helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
        if (SWCObjectUtils.isEmpty(salaryItemColl)) {
            return new HashMap<>(0);
        }
        Map<Long,String> salaryItemUniqueCodeMap = new HashMap<>();
        for (DynamicObject salaryItemData : salaryItemColl) {
            String uniqueCode = salaryItemData.getString("uniquecode");
            // Items with an empty code are left out, so callers see no entry for their ids.
            if (SWCStringUtils.isNotEmpty(uniqueCode)) {
                //将.和-都转为_
                uniqueCode = uniqueCode.replace('.', '_').replace('-', '_');
                salaryItemUniqueCodeMap.put(salaryItemData.getLong("id"), uniqueCode);
            }

            //本次是预扣计算，记录计算块为0的预扣的薪资项目id和计算块1的税后的薪资项目id
            if ("preTaxCal".equals(calType)) {
                // Block values other than "0" and "1" put the item in neither set.
                if ("0".equals(salaryItemData.getString("calblock"))) {
                    preTaxSalaryItemIdSet.add(salaryItemData.getLong("id"));
                } else if ("1".equals(salaryItemData.getString("calblock"))) {
                    afterTaxSalaryItemIdSet.add(salaryItemData.getLong("id"));
                }
            }
        }
        return salaryItemUniqueCodeMap;
    }
}
