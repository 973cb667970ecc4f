/*
 * Writes business-data results into the hsas_calbsentry collection of a calculation record.
 * Results are sorted by end date and grouped by item. Within an item, a result whose date range
 * matches a stored entry updates that entry and marks its block "2". Any other result becomes a
 * new entry carrying the sequence number, the block from the calculation type, its dates, its
 * prorate type and a proration index. The index is 0 for the task period and 1, 2, ... for other
 * ranges of the item. Conversion failures are recorded per person without stopping the loop, and
 * the collection is written back in every case.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * 业务数据处理
 */
public class CalBSHandle extends BaseCalItemHandle {

    private static final Log logger = LogFactory.getLog(CalBSHandle.class);

    public CalBSHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    /**
     * 业务数据处理
     * @param calTable      核算流水表
     * @param itemResultList    结果集
     * @return true/false   处理成功或失败
     */
    @Override
    protected Boolean addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
        if (SWCListUtils.isEmpty(itemResultList)) {
            return Boolean.TRUE;
        }
        DynamicObject task = getTask();
        // The task's own period as a range key; results with exactly this range are the unsplit
        // period.
        String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"), task.getDate("enddate"));
        // groupingBy keeps encounter order, so each item's list stays in end-date order, which the
        // proration counter below depends on.
        itemResultList = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate)).collect(Collectors.toList());
        Map<Long, List<CalResultItem>> itemResulMap = itemResultList.stream().collect(Collectors.groupingBy(CalResultItem::getItemId));
        DynamicObjectCollection bsEntryList = calTable.getDynamicObjectCollection("hsas_calbsentry");
        if (bsEntryList == null) {
            bsEntryList = new DynamicObjectCollection();
        }

        //查询已存在的业务数据，更新值，跨期相同的合并
        Map<Long, Map<String, DynamicObject>> bsEntryMap = getExistBsEntryMap(bsEntryList);
        DynamicObject entry = null;
        Boolean isSucess = Boolean.TRUE;
        Map<String, DynamicObject> existBsDataMap = null;//已存在的跨期项目集合
        // Numbering continues after stored entries: with 5 present, the first new entry gets seq
        // 6.
        int seq = bsEntryList.size() + 1;
        CalResultItem item = null;
        String dateRange = null;                //跨期项目的key

        for (Map.Entry<Long, List<CalResultItem>> itemEntry : itemResulMap.entrySet()) {

            // An item without stored entries gets an empty map, so every result of that item is
            // added as new.
            existBsDataMap = bsEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
            int prorationIndex = 0;//跨期临时字段
            int size = itemEntry.getValue().size();
            for (int index = 0; index < size; index++) {
                item = itemEntry.getValue().get(index);
                dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
                // Found means the same item and range were stored earlier; only the value and
                // block change.
                entry = existBsDataMap.get(dateRange);
                if (entry != null) {
                    entry.set("bscalblock", "2");
                    setItemValue(item, entry);
                } else {
                    entry = bsEntryList.addNew();
                    entry.set("seq", seq);
                    entry.set("bizitem", item.getItemId());
                    entry.set("bscalblock", SaveCalItemHelper.getCalBlock(getCalType()));
                    entry.set("bsstartdate", item.getStartDate());
                    entry.set("bsenddate", item.getEndDate());
                    entry.set("bsproratetype", item.getProrateType());

                    // Example: a monthly task with results for the 1st–15th and the full month
                    // gets index 1 for the half-month and 0 for the month. Only new non-period
                    // ranges advance the counter.
                    if (dateRange.equals(periodDateRange)) {
                        entry.set("bsprorationindex", 0);
                    } else {
                        prorationIndex++;
                        entry.set("bsprorationindex", prorationIndex);
                    }

                    setItemValue(item, entry);
                    // seq moves only when an entry is added.
                    seq++;
                }
            }
        }
        // For the after-tax pass, indexes are renumbered over stored and new entries together, per
        // item, in end-date order.
        if ("afterTaxCal".equals(getCalType())) {
            resetProrationIndex(bsEntryList, periodDateRange);
        }
        calTable.set("hsas_calbsentry", bsEntryList);
        return isSucess;
    }

    /**
     * 把每个项目集合跨期分组，计算跨期类型
     */
    private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection bsEntryList, String periodDateRange) {
        // Sorting every entry by end date puts each item's group in date order before numbering.
        List<DynamicObject> list = bsEntryList.stream().sorted(Comparator.comparing(obj1 -> obj1.getDate("bsenddate"))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(list.size());
        List<DynamicObject> tempList = null;
        for (DynamicObject temp : list) {
            long itemId = temp.getLong("bizitem.id");
            // When bizitem.id reads as 0, the id is read from bizitem itself. This covers entries
            // whose bizitem was set as a plain id, as addEntryData does.
            if (itemId == 0L) {
                itemId = temp.getLong("bizitem");
            }
            tempList = resultMap.get(itemId);
            if (tempList == null) {
                tempList = new ArrayList<>();
                resultMap.put(itemId, tempList);
            }
            tempList.add(temp);
        }
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        String dateRange = null;
        // The index is written on the entry objects themselves, so bsEntryList sees the new
        // values. The returned collection holds the same objects grouped by item.
        for (Map.Entry<Long, List<DynamicObject>> item : resultMap.entrySet()) {
            int prorationIndex = 0;
            for (DynamicObject obj : item.getValue()) {
                dateRange = CalUtils.getDataRange(obj.getDate("bsstartdate"), obj.getDate("bsenddate"));
                if (dateRange.equals(periodDateRange)) {
                    obj.set("bsprorationindex", 0);
                } else {
                    prorationIndex++;
                    obj.set("bsprorationindex", prorationIndex);
                }
                entryList.add(obj);
            }
        }
        return entryList;
    }

    private Map<Long, Map<String, DynamicObject>> getExistBsEntryMap(DynamicObjectCollection bsEntryList) {
        // If two stored entries share an item and a range, the later one in the collection is
        // kept.
        Map<Long, Map<String, DynamicObject>> bsEntryMap = new HashMap<>(bsEntryList.size());
        if (bsEntryList.size() == 0) {
            return bsEntryMap;
        }

        Map<String, DynamicObject> tempMap = null;
        for (DynamicObject obj : bsEntryList) {

            tempMap = bsEntryMap.getOrDefault(obj.getLong("bizitem.id"), new HashMap<>(16));
            tempMap.put(CalUtils.getDataRange(obj.getDate("bsstartdate"), obj.getDate("bsenddate")), obj);
            bsEntryMap.put(obj.getLong("bizitem.id"), tempMap);
        }
        return bsEntryMap;
    }

    /**
     * 设置数值
     *
     * @param itemParam 结果集
     * @param entry     业务分录
     */
    private boolean setItemValue(CalResultItem itemParam, DynamicObject entry) {
        // The display type chooses which value columns are written. A type outside these cases
        // writes nothing and returns true.
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        Long calPersonId = itemParam.getCalPersonId();
        try {
            switch (dataType) {
                case NUM:
                    entry.set("bsnumvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
                    break;
                case DATE:
                    entry.set("bsdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
                    break;
                case TEXT:
                    entry.set("bstextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
                    break;
                // Amount results also store the original amount, the original currency, the
                // exchange rate, and "1" or "0" for the exchange-rate type.
                case AMOUNT:
                    entry.set("bscalamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
                    entry.set("bsoriamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getOriAmountValue()));
                    entry.set("bsoricurrency", itemParam.getOriCurrencyId());
                    entry.set("bsexratevalue", itemParam.getExRateValue());
                    entry.set("bsexratetype", itemParam.getExRateType() ? "1" : "0");
                    break;
                default:
                    break;
            }
            return true;
        } catch (
                KDBizException e) {
            logger.info("CalBsHandle setItemValue exception value is:{}", itemParam.getItemResult());
            this.setErrorCalPersonId(calPersonId, e.getMessage());
            return false;
        }
    }
}
