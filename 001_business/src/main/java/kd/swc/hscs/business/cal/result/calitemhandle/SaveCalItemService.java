/*
 * Builds and saves calculation result records, one per calculation person, from a flat list of
 * item results. The constructor sets up four handlers, one per item kind. saveCalItemData first
 * creates or loads a record per person. It then drops empty items, groups the rest by kind and
 * person, and lets each handler fill its entries. It deletes the task's old records for the
 * affected persons and saves the new collection. calPersonMapCalTable and the error map are filled
 * along the way and read by the caller afterwards, so the getters only make sense after
 * saveCalItemData.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;

public class SaveCalItemService {
    /**
     * One handler per result item kind; each adds its own entries to a person's record inside
     * saveCalItemData.
     */
    private CalBCHandle bcHandle;

    private CalSPHandle spHandle;

    private CalBSHandle bsHandle;

    private CalSLHandle stHandle;

    /**
     * Calculation person id to person record, supplied by the caller; its keys decide which
     * persons get records and whose old records are deleted.
     */
    private Map<Long, DynamicObject> calPersonMap;

    /**
     * Calculation person id to the id of the record holding that person's results; 0 marks a
     * person whose system items failed validation.
     */
    private Map<Long, Long> calPersonMapCalTable;

    /**
     * Stays null until setErrorCalPersonIdMsgMap runs, which saveCalItemData does after the delete
     * step.
     */
    private Map<Long, List<String>> errorCalPersonIdMsgMap;

    private String calType;

    private Long calTaskId;

    private DynamicObject task;

    public SaveCalItemService(Map<Long, DynamicObject> calIdMap, String calType, Long calTaskId,
        DynamicObject task) {
        this.calType = calType;
        this.calTaskId = calTaskId;
        this.task = task;
        init(calIdMap);
    }

    /**
     * All four handlers receive the calculation type, but only the system-item and business-item
     * handlers receive the task.
     */
    private void init(Map<Long, DynamicObject> calIdMap) {
        this.bcHandle = new CalBCHandle(CalResultItemEnum.SYSITEM);
        this.bcHandle.setCalType(this.calType);
        this.bcHandle.setTask(task);

        this.spHandle = new CalSPHandle(CalResultItemEnum.SUPPORTITEM);
        this.spHandle.setCalType(this.calType);
        this.bsHandle = new CalBSHandle(CalResultItemEnum.BIZITEM);
        this.bsHandle.setCalType(this.calType);
        this.bsHandle.setTask(task);
        this.stHandle = new CalSLHandle(CalResultItemEnum.SALARYITEM);
        this.stHandle.setCalType(this.calType);
        this.calPersonMap = calIdMap;
        this.calPersonMapCalTable = new HashMap<>(16);
    }

    public void saveCalItemData(List<CalResultItem> itemResultList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");

        // 1.根据计算人员id获取计算结果
        Map<Long, DynamicObject> calTableMap = getCalTableMap(calTableHelper);



        // Removes items with no value before grouping, so a null result never reaches a handler.
        filterNullItem(itemResultList);

        // Starts with every calculation person's id; persons whose system items fail are taken out
        // below so that their old records survive the delete step.
        Set<Long> delCalPersonIdSet = calPersonMap.keySet();

        // 2.根据item类型进行分类，遍历封装data
        Map<Long, List<CalResultItem>> ftItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> bsItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> spItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> slItemMap = new HashMap<>(16);
        List<CalResultItem> tempList = null;
        // Groups items first by kind, then by person; for example, two salary items of person 7
        // end up in one list under key 7 in slItemMap.
        for (CalResultItem item : itemResultList) {
            if (item.getItemEnum() == CalResultItemEnum.SYSITEM) {
                tempList = ftItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    ftItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.BIZITEM) {
                tempList = bsItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    bsItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.SUPPORTITEM) {
                tempList = spItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    spItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.SALARYITEM) {
                tempList = slItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    slItemMap.put(item.getCalPersonId(), tempList);
                }
            }
            if (tempList != null) {
                tempList.add(item);
            }

        }

        boolean isSuccess = true;

        // 3.封装结果
        DynamicObjectCollection calTableCollection = new DynamicObjectCollection();
        for (Map.Entry<Long, DynamicObject> entry : calTableMap.entrySet()) {

            // System items go first because their handler's result decides whether the other three
            // handlers run and whether the record is saved at all.
            isSuccess = bcHandle.addEntryData(entry.getValue(), ftItemMap.get(entry.getKey()));
            if (!isSuccess) {
                // 若系统项未通过校验，则将结果id置为0，不保存新结果，也不删除旧结果
                calPersonMapCalTable.put((Long)entry.getKey(), 0L);
                delCalPersonIdSet.remove(entry.getKey());
                continue;
            }
            bsHandle.addEntryData(entry.getValue(), bsItemMap.get(entry.getKey()));
            spHandle.addEntryData(entry.getValue(), spItemMap.get(entry.getKey()));
            stHandle.addEntryData(entry.getValue(), slItemMap.get(entry.getKey()));
            calTableCollection.add(entry.getValue());
        }

        // 4.先删除满足条件的旧记录
        deleteCalTableByCalType(delCalPersonIdSet);

        // Error messages come only from the system-item handler, taken after every record has
        // passed through it.
        setErrorCalPersonIdMsgMap();
        // 5.保存满足条件的记录
        calTableHelper.save(calTableCollection);

    }

    /**
     * Removes items in place through the iterator, so the caller's list is changed; a CalResultVO
     * is judged by getCalResultValue, any other item by getItemResult.
     */
    private void filterNullItem(List<CalResultItem> itemParams) {
        Iterator<CalResultItem> itemIterator = itemParams.iterator();
        while (itemIterator.hasNext()) {
            CalResultItem item = itemIterator.next();
            if ((Object)item instanceof CalResultVO) {
                CalResultVO calResult = (CalResultVO)(Object)item;
                if (calResult.getCalResultValue() == null) {
                    itemIterator.remove();
                }
            } else if (item.getItemResult() == null) {
                itemIterator.remove();
            }
        }
    }


    /**
     * Limits deletion to the current task, so the same persons' records under other tasks are
     * kept.
     */
    private void deleteCalTable(Set<Long> calPersonIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdSet);
        filter.and("caltask", "=", this.calTaskId);

        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * Under after-tax calculation nothing is deleted, because existing records are loaded and
     * extended rather than replaced.
     */
    private void deleteCalTableByCalType(Set<Long> calPersonIdSet) {
        // 后算的不删除旧结果
        if (!SWCStringUtils.equals(calType, "afterTaxCal")) {
            deleteCalTable(calPersonIdSet);
        }
    }

    /**
     * Returns one record per person, keyed by calculation person id. Pre-tax types get a fresh
     * record with a newly generated id for every person. After-tax reuses a person's existing
     * record when calresultid is non-zero and creates fresh records only for the rest.
     */
    private Map<Long, DynamicObject> getCalTableMap(SWCDataServiceHelper calTableHelper) {
        // 后算的走另一分支
        Map<Long, DynamicObject> unCalpersonMap = new HashMap<>(16);
        List<Long> calTableIdList = new ArrayList<>(10);
        if ("afterTaxCal".equals(calType)) {
            DynamicObject calPerson = null;
            // 这里去筛除已经有人员结果的计算人员
            for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
                calPerson = entry.getValue();
                // Example under after-tax: persons 1, 2 and 3 have calresultid 0, 500 and 0.
                // Person 2 maps to 500 and is loaded by id later, while persons 1 and 3 share two
                // generated ids.
                if (0 != calPerson.getLong("calresultid")) {
                    calPersonMapCalTable.put((Long)entry.getKey(),
                        Long.valueOf(calPerson.getLong("calresultid")));

                    // 收集id
                    calTableIdList.add(calPerson.getLong("calresultid"));
                    continue;
                }
                unCalpersonMap.put(entry.getKey(), entry.getValue());
            }

        }
        // 前算都做当成新数据保存
        else {
            unCalpersonMap = calPersonMap;
        }

        DynamicObjectCollection calTableList = new DynamicObjectCollection();

        // One id is generated per new record and used in iteration order through index.
        long[] ids = DB.genLongIds("hsas_caltable", unCalpersonMap.size());
        int index = 0;

        DynamicObject calTable = null;
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : unCalpersonMap.entrySet()) {
            Long calPersonId = (Long)entry.getKey();
            long calTableId = ids[index];
            calPerson = (DynamicObject)entry.getValue();
            calPersonMapCalTable.put(calPersonId, Long.valueOf(calTableId));

            index++;

            // Org, period and task are copied from the person record, while modify time and
            // modifier come from the current request.
            calTable = calTableHelper.generateEmptyDynamicObject();

            calTable.set("id", Long.valueOf(calTableId));
            calTable.set("calpersonid", calPersonId);
            calTable.set("org", Long.valueOf(calPerson.getLong("org.id")));
            calTable.set("belongperiod", calPerson.getDate("belongperiod"));
            calTable.set("caltask", Long.valueOf(calPerson.getLong("caltask.id")));
            calTable.set("modifytime", new Date());
            calTable.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
            calTableList.add(calTable);
        }

        // 加载后算人员已有的计算结果
        DynamicObject[] calTableArray = getCalTableData(calTableIdList, calTableHelper);
        // Loaded records are merged with the new ones; Collectors.toMap throws
        // IllegalStateException if two records share a calpersonid.
        calTableList.addAll(Arrays.asList(calTableArray));
        return (Map)calTableList.stream().collect(Collectors.toMap(obj -> Long.valueOf(obj.getLong("calpersonid")), obj -> obj));
    }

    private DynamicObject[] getCalTableData(List<Long> calTableIdList,
        SWCDataServiceHelper calTableHelper) {

        // Returns an empty array when no existing ids were collected, which is always the case for
        // pre-tax types.
        if (SWCListUtils.isEmpty(calTableIdList)) {
            return new DynamicObject[0];
        }
        // Only records of the current task are loaded; an id belonging to another task leaves that
        // person without an entry in the returned map.
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", this.calTaskId);

        // Selects the header fields plus the business, support, system and salary item entry
        // collections, so loaded records come with their existing entries.
        final String fields =
            "id,calpersonid,hsas_calbsentry.seq,hsas_calbsentry.bizitem,hsas_calbsentry.bscalblock,hsas_calbsentry.bsstartdate,hsas_calbsentry.bsenddate,hsas_calbsentry.bsnumvalue,hsas_calbsentry.bsdatevalue,hsas_calbsentry.bstextvalue,hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsoriamountvalue,hsas_calbsentry.bsoricurrency,"
                + "hsas_calbsentry.bsexratevalue,hsas_calbsentry.bsexratetype,hsas_calbsentry.bsprorationindex,hsas_calbsentry.bsproratetype,hsas_calspentry.seq,hsas_calspentry.supportitem,"
                + "hsas_calspentry.spcalblock,hsas_calspentry.spstartdate,hsas_calspentry.spenddate,hsas_calspentry.spnumvalue,hsas_calspentry.spdatevalue,hsas_calspentry.sptextvalue,"
                + "hsas_calspentry.spprorationindex,hsas_calbcentry.seq,hsas_calbcentry.fetchitem,hsas_calbcentry.bccalblock,hsas_calbcentry.bcstartdate,hsas_calbcentry.bcenddate,"
                + "hsas_calbcentry.bcnumvalue,hsas_calbcentry.bcdatevalue,hsas_calbcentry.bctextvalue,hsas_calbcentry.ftprorationindex,hsas_caltableentry.seq,"
                + "hsas_caltableentry.salaryitem,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.textvalue,hsas_caltableentry.calamountvalue,"
                + "hsas_caltableentry.proportion,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,hsas_caltableentry.slprorationindex,hsas_caltableentry.resultcover";

        DynamicObject[] calTableArray = calTableHelper.query(fields, new QFilter[] {filter});
        return calTableArray;
    }

    /**
     * Filled during getCalTableMap and saveCalItemData, so read it only after saveCalItemData has
     * run.
     */
    public Map<Long, Long> getCalPersonMapCalTable() {
        return this.calPersonMapCalTable;
    }

    public Map<Long, List<String>> getErrorCalPersonIdMsgMap() {
        return this.errorCalPersonIdMsgMap;
    }

    public void setErrorCalPersonIdMsgMap() {
        this.errorCalPersonIdMsgMap = this.bcHandle.getErrorCalPersonIdMsgMap();
    }

    /**
     * Removes the current task's records for every calculation person, except under after-tax,
     * where it does nothing.
     */
    public void deleteCalItemData() {
        deleteCalTableByCalType(this.calPersonMap.keySet());
    }
}
