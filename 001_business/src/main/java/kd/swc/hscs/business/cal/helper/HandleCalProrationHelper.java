/*
 * Works out, for each pay member in a calculation batch, which date ranges each salary item must
 * be calculated over when pay is split into segments. Call dealProration once after construction:
 * it reads the stored segment records and fills the six per-member maps that the getters then
 * expose. Members or items with no segment records fall back to one range covering the whole
 * period. When segmented calculation is switched on, each item's ranges are also copied onto its
 * linked FT/BS items, and onto the numerator and denominator of any conversion rule tied to the
 * item.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 *  处理算薪时需要按段计算的项目辅助类
 **/
public class HandleCalProrationHelper {

    private static final Log logger = LogFactory.getLog(HandleCalProrationHelper.class);

    /**
     * Supplies the batch and task ids, the calculation type and the cached parameters (period
     * dates, item lists, relation maps) that every step reads.
     */
    private CalParamVO calParamVO;
    // 薪酬成员id集合
    private List<Long> calPersonIdList;

    //薪酬成员ID作主键，薪资项目unique作次主键<薪资项目unique，薪资项目按段切分的时间段集合>
    private Map<Long, Map<String, List<String>>> itemSectionMap;

    // 按段计算的FT项目查询时间段集合
    private Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap;

    // 按段计算的BS项目查询时间段集合
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;

    // 转换公式中使用的薪资项目按段计算时使用的时间节点数据
    private Map<Long, Map<String, List<String>>> calConvertSectionMap;

    // 按段薪资项目在各时间段对应的转换规则
    private Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap;

    // 按段薪资项目各时间段的序号
    private Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap;


    /**
     * Taken from the request context when the helper is built, so the begin and end log lines of
     * one run share the same trace id.
     */
    private String traceId;

    /**
     * Only stores the inputs and creates empty result maps; nothing is filled until dealProration
     * runs, so the getters return empty maps before that.
     */
    public HandleCalProrationHelper(CalParamVO calParamVO, List<Long> calPersonIdList) {
        this.calParamVO = calParamVO;
        this.calPersonIdList = calPersonIdList;
        this.traceId = RequestContext.get().getTraceId();
        itemSectionMap = new HashMap<>(16);
        ftItemProrateRangeQueryMap = new HashMap<>(16);
        bsItemProrateRangeQueryMap = new HashMap<>(16);
        calConvertSectionMap = new HashMap<>(16);
        slItemConvertRelMap = new HashMap<>(16);
        slItemProrationIndexMap = new HashMap<>(16);
    }

    /**
     * 处理算薪时需要按段处理的项目
     * <p>
     * 1、最终需要按段计算的计薪项目集合
     * <p>
     * 2、按段计算的FT/BS项目查询时间段集合
     * <p>
     * 3、封装成计算转换公式中的需要按段切分数据的薪资项目集合
     */
    public void dealProration() {
        // The whole-period range string built below is the fallback segment for every item that
        // has no segment records.
        logger.info("dealProration begin,calBatchId = {} ,traceId = {}", calParamVO.getCalBatchId(), traceId);
        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        String dateRange = CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate());
        // Any flag value other than "1", including null, sends every member down the whole-period
        // path and leaves the FT/BS, conversion, rule and index maps empty.
        if (!"1".equals(calParamInfo.getProrationCal())) {
            addNoProrationCalPersonToMap(dateRange, calParamInfo);
            logger.info("isHanderProration = {},traceId={}，calTaskId={}", calParamInfo.getProrationCal(), traceId, calParamVO.getCalTaskId());
            return;
        }
        CalConvertVO calConvert = calParamInfo.getCalConvert();
        // 计薪项目参与计算的规则信息
        Map<String, ProrationRuleVO> slRuleRelMap = null;
        // 类型和薪资项目的FT/BS关系
        Map<String, Map<String, String>> convertItemRelationMap = null;

        // 计薪项目关联的FT/BS项目关系
        Map<String, String> bsConvertRelMap = null;
        Map<String, String> ftConvertRelMap = null;
        if (calConvert != null) {
            // Collectors.toMap throws IllegalStateException if two proration rules share a salary
            // item unique code, so each item may carry at most one conversion rule.
            slRuleRelMap = calConvert.getProrationRuleList().stream().collect(Collectors.toMap(ProrationRuleVO::getSlUniqueCode, obj -> obj));
            convertItemRelationMap = calConvert.getItemRelationMap();
            bsConvertRelMap = convertItemRelationMap.get("BS");
            ftConvertRelMap = convertItemRelationMap.get("FT");
        }
        // 薪资项目对应的FT/BS项目关系
        Map<String, Map<String, String>> itemRelationMap = calParamInfo.getItemRelationMap();
        Map<String, String> bsRelMap = itemRelationMap.get("BS");
        Map<String, String> ftRelMap = itemRelationMap.get("FT");
        // Also fills slItemProrationIndexMap as a side effect. The members' entries are removed
        // from the returned map one by one as the loop below uses them.
        Map<Long, Map<String, List<String>>> salaryItemProrationMap = getSalaryItemProrationRecordMap(calParamInfo.getSalaryItemIdList());
        Map<String, List<String>> itemDetailMap = null, itemSectionMap = null, convertSectionMap = null;
        List<String> dataRangeList = null;
        for (Long calPersonId : calPersonIdList) {
            // The local map shadows the field of the same name; a fresh one is registered for each
            // member, so a repeated member id replaces the earlier result.
            itemSectionMap = new HashMap<>(16);
            this.itemSectionMap.put(calPersonId, itemSectionMap);
            // The default map is only kept if it is put back at the bottom of the loop, which
            // happens only when a conversion definition exists.
            convertSectionMap = calConvertSectionMap.getOrDefault(calPersonId, new HashMap<>(16));
            itemDetailMap = salaryItemProrationMap.remove(calPersonId);

            // 该薪酬成员没有按段数据时，所有项目使用整月时间段
            if (itemDetailMap == null) {
                addSalaryItemDataRangeForNoProration(calParamInfo.getNeedSaveSalaryItemList(), itemSectionMap, dateRange);
                continue;
            }
            for (String uniqueCode : calParamInfo.getNeedSaveSalaryItemList()) {
                // 获取到需要按段计算的数据
                dataRangeList = itemDetailMap.remove(uniqueCode);
                if (dataRangeList == null) {
                    // 如果该薪资项目没有按段计算的数据，那么就用整月作为本月计算时的一段数据
                    itemSectionMap.put(uniqueCode, Collections.singletonList(dateRange));
                    continue;
                }
                // Stored as a copy because the same list is passed on below, and the FT/BS and
                // conversion maps are built from it.
                itemSectionMap.put(uniqueCode, copyList(dataRangeList));
                // 处理薪资项目对应的FT和BS项目关系
                dealFtOrBsItemProratoin(bsRelMap, dataRangeList, calPersonId, uniqueCode, "BS");
                dealFtOrBsItemProratoin(ftRelMap, dataRangeList, calPersonId, uniqueCode, "FT");
                // 判断是否存在转换公式
                if (calConvert == null || slRuleRelMap == null) {
                    continue;
                }
                // 如果本薪资项目没有转换公式，则继续遍历
                ProrationRuleVO ruleVO = slRuleRelMap.get(uniqueCode);
                if (ruleVO == null) {
                    continue;
                }

                // The numerator and denominator ids share one entry per id, so two items that use
                // the same formula id add their ranges to one merged, duplicate-free list.
                addConvertSectionData(ruleVO.getDenominatorId().toString(), convertSectionMap, dataRangeList);
                addConvertSectionData(ruleVO.getNumeratorId().toString(), convertSectionMap, dataRangeList);

                dealFtOrBsItemProratoin(bsConvertRelMap, dataRangeList, calPersonId, ruleVO.getDenominatorId().toString(), "BS");
                dealFtOrBsItemProratoin(ftConvertRelMap, dataRangeList, calPersonId, ruleVO.getDenominatorId().toString(), "FT");
                dealFtOrBsItemProratoin(bsConvertRelMap, dataRangeList, calPersonId, ruleVO.getNumeratorId().toString(), "BS");
                dealFtOrBsItemProratoin(ftConvertRelMap, dataRangeList, calPersonId, ruleVO.getNumeratorId().toString(), "FT");

                // Lets the calculation look up which rule applies to each range of this item;
                // every range of the item maps to the same rule.
                addSlItemCovertRelData(uniqueCode, ruleVO, dataRangeList, calPersonId);
            }

            // 其余未在需保存项目中的按段数据直接加入
            if (itemDetailMap.size() > 0) {
                // These lists are the query result's own lists, not copies, unlike the save-list
                // items above.
                itemSectionMap.putAll(itemDetailMap);
            }
            if (calConvert != null) {
                calConvertSectionMap.put(calPersonId, convertSectionMap);
            }
        }
        logger.info("dealProration end,calBatchId = {} ,traceId = {}", calParamVO.getCalBatchId(), traceId);
    }

    /**
     * 保存数学转换函数中按段切分数据的关系
     */
    private void addSlItemCovertRelData(String uniqueCode, ProrationRuleVO ruleVO,
                                        List<String> dataRangeList, Long calPersonId) {
        // Get-or-create on both levels, then put back, so the first call for a member or item
        // creates the nested maps and later calls add to them.
        Map<String, Map<String, ProrationRuleVO>> itemCovertRelMap = slItemConvertRelMap.getOrDefault(calPersonId, new HashMap<>(16));
        Map<String, ProrationRuleVO> dataRangeMap = itemCovertRelMap.getOrDefault(uniqueCode, new HashMap<>(16));
        for (String dataRange : dataRangeList) {
            dataRangeMap.put(dataRange, ruleVO);
        }

        itemCovertRelMap.put(uniqueCode, dataRangeMap);
        slItemConvertRelMap.put(calPersonId, itemCovertRelMap);
    }

    /**
     * 把数学转换公式中按段切分的数据保存到数据容器
     */
    private void addConvertSectionData(String formulaId, Map<String, List<String>> convertSectionMap,
                                       List<String> dataRangeList) {
        // Ranges are appended in order without duplicates. For example, an existing [A,B] merged
        // with [B,C] becomes [A,B,C].
        List<String> tempList = convertSectionMap.get(formulaId);
        if (tempList == null) {
            tempList = new ArrayList<>(10);
            convertSectionMap.put(formulaId, tempList);
        }
        removeRepateData(tempList, dataRangeList);
    }

    /**
     * 根据项目对应关系，把按段数据记录到对应的FT/BS项目上
     *
     * @param itemType FT/BS标识
     */
    private void dealFtOrBsItemProratoin(Map<String, String> itemRelMap, List<String> dataRangeList, Long calPersonId,
                                         String slUniqueCode, String itemType) {
        // A null or empty relation map, for example when no conversion definition exists, means
        // there is no FT/BS item to update.
        if (itemRelMap == null || itemRelMap.size() == 0) {
            return;
        }
        String uniqueCodeStr = itemRelMap.get(slUniqueCode);
        if (SWCStringUtils.isEmpty(uniqueCodeStr)) {
            return;
        }
        // The relation value holds several linked item unique codes separated by commas. For
        // example, "x,y" gives each of x and y the same ranges; the parts are not trimmed.
        String[] itemUniqueArray = uniqueCodeStr.split(",");
        Map<String, List<String>> itemRangeMap = null;
        // Any itemType other than "BS" is written to the FT map.
        if ("BS".equals(itemType)) {
            itemRangeMap = bsItemProrateRangeQueryMap.getOrDefault(calPersonId, new HashMap<>(16));
        } else {
            itemRangeMap = ftItemProrateRangeQueryMap.getOrDefault(calPersonId, new HashMap<>(16));
        }
        List<String> tempList = null;
        for (String uniqueCode : itemUniqueArray) {
            tempList = itemRangeMap.get(uniqueCode);
            if (tempList == null) {
                // The first time a linked item appears it gets its own copy; later salary items
                // that link to it merge their ranges in without duplicates.
                itemRangeMap.put(uniqueCode, copyList(dataRangeList));
            } else {
                removeRepateData(tempList, dataRangeList);
            }
        }
        if ("BS".equals(itemType)) {
            bsItemProrateRangeQueryMap.put(calPersonId, itemRangeMap);
        } else {
            ftItemProrateRangeQueryMap.put(calPersonId, itemRangeMap);
        }
    }

    /**
     * 复制集合
     */
    private List<String> copyList(List<String> dataRangeList) {
        // Produces a mutable list the caller may extend, unlike the singleton lists used for
        // whole-period ranges.
        List<String> result = new ArrayList<>(10);
        dataRangeList.forEach(obj -> result.add(obj));
        return result;
    }

    /**
     * Appends each range from dataRangeList that tempList lacks, keeping tempList's order;
     * contains makes this a linear scan for each element.
     */
    private void removeRepateData(List<String> tempList, List<String> dataRangeList) {
        dataRangeList.forEach(obj -> {
            if (!tempList.contains(obj)) {
                tempList.add(obj);
            }
        });
    }

    /**
     * Every listed item gets one immutable list holding just the whole-period range; an item
     * listed twice simply keeps one entry.
     */
    private void addSalaryItemDataRangeForNoProration(List<String> slUniqueCodeList,
                                                      Map<String, List<String>> itemSectionMap, String dateRange) {
        for (String uniqueCode : slUniqueCodeList) {
            itemSectionMap.put(uniqueCode, Collections.singletonList(dateRange));
        }
    }

    /**
     * 查询作为算薪项目时需要按段切分的数据集合
     */
    private Map<Long, Map<String, List<String>>> getSalaryItemProrationRecordMap(List<String> salaryItemIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);

        String calType = calParamVO.getCalType();
        // After-tax runs match records by the unique codes of the cached item map; other runs
        // match by salary item ids, which are parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        if ("afterTaxCal".equals(calType)) {
            CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
            Map<String, SalaryItemVO> slItemMap = calParamCacheInfo.getItemUniqueCodeMap();
            filter.and("salaryitem.uniquecode", "in", slItemMap.keySet());
        } else {
            List<Long> idList = salaryItemIdList.stream().map(obj -> Long.valueOf(obj)).collect(Collectors.toList());
            filter.and("salaryitem.id", "in", idList);
        }

        String fields = "calpersonid,salaryitem.uniquecode,startdate,enddate";
        // Sorting by member, item id and start date puts each item's ranges in chronological
        // order, so both the range lists and the index numbers below follow start dates.
        DynamicObjectCollection data = helper.queryOriginalCollection(fields, new QFilter[]{filter}, "calpersonid asc,salaryitem.id asc,startdate asc");

        // Result shape: member id, then item unique code, then that item's ranges in start-date
        // order.
        Map<Long, Map<String, List<String>>> salaryItemProrationMap = new HashMap<>(data.size());

        Map<String, Map<String, Integer>> prorationIndexMap = null;
        Map<String, Integer> rangeIndexMap = null;
        Map<String, List<String>> itemDetailMap = null;
        List<String> dataRangeList = null;

        for (DynamicObject obj : data) {
            itemDetailMap = salaryItemProrationMap.get(obj.getLong("calpersonid"));
            if (itemDetailMap == null) {
                itemDetailMap = new HashMap<>(16);
                salaryItemProrationMap.put(obj.getLong("calpersonid"), itemDetailMap);
            }
            dataRangeList = itemDetailMap.get(obj.getString("salaryitem.uniquecode"));
            if (dataRangeList == null) {
                dataRangeList = new ArrayList<>(10);
                itemDetailMap.put(obj.getString("salaryitem.uniquecode"), dataRangeList);
            }
            dataRangeList.add(CalUtils.getDataRange(obj.getDate("startdate"), obj.getDate("enddate")));

            // 封装算薪项目明细中是第几次按段数据
            prorationIndexMap = slItemProrationIndexMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>(16));
            rangeIndexMap = prorationIndexMap.getOrDefault(obj.getString("salaryitem.uniquecode"), new HashMap<>(16));
            // Numbers the ranges from 1 in arrival order: the first range of an item gets 1, the
            // second 2. A range string that occurs twice keeps a single key, set to the current
            // size plus one, while dataRangeList holds it twice.
            rangeIndexMap.put(CalUtils.getDataRange(obj.getDate("startdate"), obj.getDate("enddate")), rangeIndexMap.size() + 1);
            prorationIndexMap.put(obj.getString("salaryitem.uniquecode"), rangeIndexMap);
            slItemProrationIndexMap.put(obj.getLong("calpersonid"), prorationIndexMap);
        }
        return salaryItemProrationMap;
    }

    /**
     * 不需要进行按段计算时，给薪酬成员对应的薪资项目添加整月的时间段数据
     */
    private void addNoProrationCalPersonToMap(String dateRange, CalParamCacheInfo calParamInfo) {
        // Same fallback as for a member without segment records, applied to every member at once.
        Map<String, List<String>> itemSectionMap = null;
        for (Long tempId : calPersonIdList) {
            itemSectionMap = new HashMap<>(16);
            this.itemSectionMap.put(tempId, itemSectionMap);
            addSalaryItemDataRangeForNoProration(calParamInfo.getNeedSaveSalaryItemList(), itemSectionMap, dateRange);
        }
    }

    /**
     * All getters return the live maps themselves, so a caller's changes are seen by any other
     * holder of the same helper.
     */
    public Map<Long, Map<String, List<String>>> getItemSectionMap() {
        return itemSectionMap;
    }

    public Map<Long, Map<String, List<String>>> getFtItemProrateRangeQueryMap() {
        return ftItemProrateRangeQueryMap;
    }

    public Map<Long, Map<String, List<String>>> getBsItemProrateRangeQueryMap() {
        return bsItemProrateRangeQueryMap;
    }

    public Map<Long, Map<String, List<String>>> getCalConvertSectionMap() {
        return calConvertSectionMap;
    }

    public Map<Long, Map<String, Map<String, ProrationRuleVO>>> getSlItemConvertRelMap() {
        return slItemConvertRelMap;
    }

    public Map<Long, Map<String, Map<String, Integer>>> getSlItemProrationIndexMap() {
        return slItemProrationIndexMap;
    }
}
