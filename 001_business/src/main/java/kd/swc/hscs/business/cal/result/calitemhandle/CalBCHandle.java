/*
 * Writes accumulated results into the hsas_calbcentry collection of a calculation record. Results
 * are sorted by end date and grouped by item. Within an item, a result whose date range matches a
 * stored entry updates that entry and marks its block "2". Any other result becomes a new entry
 * with the next sequence number and a proration index: 0 for the task's own period, and 1, 2, ...
 * for other ranges of the same item. setItemValue converts each value by display type and records
 * failures per person in the base class map.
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
 * 累计结果项处理
 */
public class CalBCHandle extends BaseCalItemHandle {

    private static final Log logger = LogFactory.getLog(CalBCHandle.class);

    public CalBCHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    /**
     * 处理累计结果
     *
     * @param calTable       核算流水表
     * @param itemResultList 结果集
     * @return true/flase 处理成功或失败
     */
    @Override
    protected Boolean addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
        if (SWCListUtils.isEmpty(itemResultList)) {
            return Boolean.TRUE;
        }

        DynamicObject task = getTask();
        // The task's own period as a range key; a result with exactly this range counts as the
        // unsplit period.
        String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"), task.getDate("enddate"));
        // Sorting before grouping keeps each item's list in end-date order, because groupingBy
        // into lists preserves encounter order. The proration counter below relies on that order.
        itemResultList = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate)).collect(Collectors.toList());
        Map<Long, List<CalResultItem>> itemResulMap = itemResultList.stream().collect(Collectors.groupingBy(CalResultItem::getItemId));
        DynamicObjectCollection bcEntryList = calTable.getDynamicObjectCollection("hsas_calbcentry");
        if (bcEntryList == null) {
            bcEntryList = new DynamicObjectCollection();
        }
        Map<Long, Map<String, DynamicObject>> bcEntryMap = getExistFtEntryMap(bcEntryList);
        Map<String, DynamicObject> existBsDataMap = null;
        DynamicObject entry = null;
        // New entries continue after the stored ones: with 3 entries present, the first new entry
        // gets seq 4.
        int seq = bcEntryList.size() + 1;
        Boolean isSucess = Boolean.TRUE;
        CalResultItem item = null;
        String dateRange = null;
        for (Map.Entry<Long, List<CalResultItem>> itemEntry : itemResulMap.entrySet()) {

            // An item with no stored entries gets an empty map, so all of its results take the
            // new-entry branch.
            existBsDataMap = bcEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
            int prorationIndex = 0;
            int size = itemEntry.getValue().size();
            for (int index = 0; index < size; index++) {
                item = itemEntry.getValue().get(index);
                dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
                // The key is the range string, so a result merges into a stored entry only when
                // item, start date and end date all match.
                entry = existBsDataMap.get(dateRange);
                if (entry != null) {
                    entry.set("bccalblock", "2");
                    setItemValue(item, entry);
                } else {
                    entry = bcEntryList.addNew();
                    entry.set("seq", seq);
                    entry.set("fetchitem", item.getItemId());
                    entry.set("bccalblock", SaveCalItemHelper.getCalBlock(getCalType()));
                    entry.set("bcstartdate", item.getStartDate());
                    entry.set("bcenddate", item.getEndDate());
                    // The branch just below replaces this with a computed index.
                    entry.set("ftprorationindex", item.getProrationIndex());

                    // Example: for a monthly task, an item with two earlier ranges and the full
                    // month gets 1 and 2 for the earlier ranges and 0 for the month. The counter
                    // advances only for non-period ranges that create new entries.
                    if (dateRange.equals(periodDateRange)) {
                        entry.set("ftprorationindex", 0);
                    } else {
                        prorationIndex++;
                        entry.set("ftprorationindex", prorationIndex);
                    }

                    // On a conversion failure the rest of this item's results are skipped and
                    // later items still run. The collection is then not written back to calTable.
                    if (!setItemValue(item, entry)) {
                        isSucess = Boolean.FALSE;
                        break;
                    }
                    // seq grows only when an entry is added, so updates use no numbers.
                    seq++;
                }
            }
        }
        // For the after-tax pass, indexes are recomputed over stored and new entries together,
        // giving one numbering per item.
        if ("afterTaxCal".equals(getCalType())) {
            resetProrationIndex(bcEntryList, periodDateRange);
        }
        if (isSucess) {
            calTable.set("hsas_calbcentry", bcEntryList);
        }
        return isSucess;
    }

    /**
     * 把每个项目集合跨期分组，计算跨期类型
     */
    private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection bcEntryList, String periodDateRange) {
        // Every entry is sorted by end date, so each item's list built below is in date order
        // before numbering.
        List<DynamicObject> list = bcEntryList.stream().sorted(Comparator.comparing(obj1 -> obj1.getDate("bcenddate"))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(list.size());
        List<DynamicObject> tempList = null;
        for (DynamicObject temp : list) {
            long itemId = temp.getLong("fetchitem.id");
            // When fetchitem.id reads as 0, the id is read from fetchitem itself. This covers
            // entries whose fetchitem was set as a plain id, as addEntryData does.
            if (itemId == 0L) {
                itemId = temp.getLong("fetchitem");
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
        // Indexes are set on the entry objects themselves, so the entries inside bcEntryList
        // change. The returned collection holds those same objects, grouped by item.
        for (Map.Entry<Long, List<DynamicObject>> item : resultMap.entrySet()) {
            int prorationIndex = 0;
            for (DynamicObject obj : item.getValue()) {
                dateRange = CalUtils.getDataRange(obj.getDate("bcstartdate"), obj.getDate("bcenddate"));
                if (dateRange.equals(periodDateRange)) {
                    obj.set("ftprorationindex", 0);
                } else {
                    prorationIndex++;
                    obj.set("ftprorationindex", prorationIndex);
                }
                entryList.add(obj);
            }
        }
        return entryList;
    }

    private Map<Long, Map<String, DynamicObject>> getExistFtEntryMap(DynamicObjectCollection bcEntryList) {

        // Builds a map from item id to a second map, from date range to entry. If two entries
        // share an item and a range, the later one in the collection wins.
        Map<Long, Map<String, DynamicObject>> ftEntryMap = new HashMap<>(bcEntryList.size());
        if (bcEntryList.size() == 0) {
            return ftEntryMap;
        }
        Map<String, DynamicObject> tempMap = null;
        for (DynamicObject obj : bcEntryList) {
            tempMap = ftEntryMap.getOrDefault(obj.getLong("fetchitem.id"), new HashMap<>(16));
            tempMap.put(CalUtils.getDataRange(obj.getDate("bcstartdate"), obj.getDate("bcenddate")), obj);
            ftEntryMap.put(obj.getLong("fetchitem.id"), tempMap);
        }
        return ftEntryMap;
    }


    /**
     * 设置数据值
     *
     * @param itemParam 结果集
     * @param entry     分录
     */
    private boolean setItemValue(CalResultItem itemParam, DynamicObject entry) {
        // The display type chooses the single value column written. Any other type writes nothing
        // and still returns true.
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        Long calPersonId = itemParam.getCalPersonId();
        try {
            switch (dataType) {
                case NUM:
                    entry.set("bcnumvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
                    break;
                case DATE:
                    entry.set("bcdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
                    break;
                case TEXT:
                    entry.set("bctextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
                    break;
                default:
                    break;
            }
            return true;
        } catch (KDBizException e) {
            logger.info("itemId:{} datalength too long,result is {}", itemParam.getItemId(), itemParam.getItemResult());
            this.setErrorCalPersonId(calPersonId, e.getMessage());
            return false;
        }
    }

}
