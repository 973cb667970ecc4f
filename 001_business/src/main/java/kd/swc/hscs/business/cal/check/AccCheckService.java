/*
 * Checks accumulation-record detail indexes for one calculation task before a calculation or a
 * rollback. Both public entry points go through checkAccIndexIsMax, which works in three steps. It
 * loads this task's details for the given persons, loads the highest-index detail of the same
 * accumulation records from other tasks, and then flags each person with a conflicting record. The
 * rollback path also turns each flagged person into a failed calculation detail and returns only
 * the persons that may continue. calTaskId and recordId come from the constructor and are used in
 * every query and log line.
 */
package kd.swc.hscs.business.cal.check;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

/**
 * <p>累计档案索引检查类</p>
 *
 */
public class AccCheckService {
    private final static Log log = LogFactory.getLog(AccCheckService.class);

    /**
     * Selects this task's own details in getAccDetailsData and is excluded from the other-task
     * query in getMaxIndexAccDetailsData.
     */
    private Long calTaskId;

    /**
     * Only written to the log and stamped onto the failed details created for the cancel path.
     */
    private Long recordId;

    public AccCheckService(Long calTaskId, Long recordId) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
    }

    /**
     * @Description: 取消计算前校验人员档案明细的索引，
     *           其他核算任务中存在更大索引的人员不允许回滚，生成失败的核算明细并从返回的人员数组中移除
     */
    public DynamicObject[] checkAccForCancelCal(DynamicObject[] allCalPersonArr, DynamicObjectCollection calDetailList) {
        log.info("checkAccForCancelCal start,recordId = {}", recordId);
        // Null or empty input returns an empty array without running any query.
        if (null == allCalPersonArr || allCalPersonArr.length == 0) {
            return new DynamicObject[0];
        }
        // 核算人员数据存储Map<calPersonId,calPersonObj>
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(allCalPersonArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        List<Long> calPersonIdList = calPersonMap.keySet().stream().collect(Collectors.toList());
        // 校验人员档案是否符合条件
        Map<Long, String> errorMap = this.checkAccIndexIsMax(calPersonIdList, "cancelcal");
        // With no conflicts the caller gets back the same array instance and calDetailList is left
        // unchanged.
        if (errorMap.size() == 0) {
            return allCalPersonArr;
        }
        // 批量创建核算明细
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            // Removing the person both drops it from the returned array and supplies the object
            // for its failed detail; errorMap has one entry per person, so each flagged person
            // gets exactly one detail.
            calPerson = calPersonMap.remove(entry.getKey());
            calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(), recordId, FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
        }
        // 声明新计算的人员数组
        DynamicObject[] newCalPersonArray = new DynamicObject[calPersonMap.size()];
        // 将Map中的值添加到新计算的人员数组中
        calPersonMap.values().toArray(newCalPersonArray);
        log.info("checkAccForCancelCal end,recordId = {}", recordId);
        // The order of the remaining persons follows HashMap iteration, not the order of
        // allCalPersonArr.
        return newCalPersonArray;
    }

    /**
     * <p>计算前校验人员档案明细的索引，返回其他核算任务中存在更大索引的人员及错误信息</p>
     */
    public Map<Long, String> checkAccForCal(List<Long> calPersonIdList) {
        // Any type other than "cal" produces the rollback wording in checkAccIndexIsMax.
        return this.checkAccIndexIsMax(calPersonIdList, "cal");
    }

    private Map<Long, String> checkAccIndexIsMax(List<Long> calPersonIdList, String type) {
        log.info("checkAccIndexIsMax start,recordId = {}", recordId);
        //条件不满足，错误信息
        Map<Long, String> errorMap = new HashMap<>(16);
        // 档案明细信息
        log.info("getAccDetailsData start,recordId = {}", recordId);
        DynamicObjectCollection accDetailsList = this.getAccDetailsData(calPersonIdList);
        log.info("getAccDetailsData end,recordId = {}", recordId);
        // If this task has no details for these persons, nothing can conflict and the map is
        // empty.
        if (accDetailsList.size() == 0) {
            return errorMap;
        }
        // 错误校验提示语
        String calErrorMsg = ResManager.loadKDString("只能对上次计算的核算任务{0}重新计算。", "AccCheckService_1", "swc-hscs-business", new Object[0]);
        // 回滚提示语
        String cancelCalMsg = ResManager.loadKDString("请按计算的倒序回滚，上次计算的核算任务为{0}。", "AccCheckService_0", "swc-hscs-business", new Object[0]);
        // 档案信息id集合
        List<Long> accResultIdList = accDetailsList.stream().map(obj -> obj.getLong("accresult.id")).collect(Collectors.toList());
        // 查询其他核算任务中各档案的最大索引明细
        log.info("getMaxIndexAccMap start,recordId = {}", recordId);
        // Keyed by accumulation-record id; records with no qualifying detail in another task are
        // absent and are skipped in the check below.
        Map<Long, DynamicObject> maxIndexAccMap = this.getMaxIndexAccMap(accResultIdList);
        log.info("getMaxIndexAccMap end,recordId = {}", recordId);
        // 获取本次核算任务中、人员档案明细对象
        Map<Long, Map<Long, DynamicObject>> accDetailMap = this.getAccDetailMap(accDetailsList);
        // 校验数据合法性
        DynamicObject tempAcc = null;
        // The break stops at the first conflicting record of a person, so each person gets at most
        // one message, and which record is reported depends on HashMap order.
        for (Map.Entry<Long, Map<Long, DynamicObject>> entry : accDetailMap.entrySet()) {
            for (Map.Entry<Long, DynamicObject> accEntry : entry.getValue().entrySet()) {
                // 该档案在其他核算任务中的最大索引明细
                tempAcc = maxIndexAccMap.get(accEntry.getKey());
                // Example: this task holds index 2 for record 500 and another task holds index 3
                // for it, so 3 > 2 flags the person; if the other task held index 2, the person
                // would pass.
                if (tempAcc != null
                        // 最大索引大于本次核算任务的索引
                        && tempAcc.getInt("index") > accEntry.getValue().getInt("index")
                        // 最大索引的核算任务不是本次核算任务
                        && tempAcc.getLong("caltask.id") != accEntry.getValue().getLong("caltask.id")) {
                    // Recalculation and rollback use different texts, and both name the other task
                    // that holds the higher index.
                    if ("cal".equals(type)) {
                        errorMap.put(entry.getKey(), MessageFormat.format(calErrorMsg, tempAcc.getString("caltask.name")));
                        break;
                    }
                    errorMap.put(entry.getKey(), MessageFormat.format(cancelCalMsg, tempAcc.getString("caltask.name")));
                    break;
                }
            }
        }
        log.info("checkAccIndexIsMax end,recordId = {}", recordId);
        return errorMap;
    }

    /**
     * Builds person id -> (accumulation-record id -> detail); if one person has two rows for the
     * same record, the later row replaces the earlier.
     */
    private Map<Long, Map<Long, DynamicObject>> getAccDetailMap(DynamicObjectCollection accDetailsList) {
        Map<Long, Map<Long, DynamicObject>> accDetailMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : accDetailsList) {
            tempMap = accDetailMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>(16));
            tempMap.put(obj.getLong("accresult.id"), obj);
            accDetailMap.put(obj.getLong("calpersonid"), tempMap);
        }
        return accDetailMap;
    }

    /**
     * <p>查询其他核算任务中各档案的最大索引明细</p>
     */
    private Map<Long, DynamicObject> getMaxIndexAccMap(List<Long> accResultIdList) {
        DynamicObjectCollection list = this.getMaxIndexAccDetailsData(accResultIdList);
        Map<Long, DynamicObject> maxIndexAccMap = new HashMap<>(16);
        for (DynamicObject obj : list) {
            // Only the first row per record is kept; because of the sort in
            // getMaxIndexAccDetailsData, this first row is the one with the highest index.
            if (!maxIndexAccMap.containsKey(obj.getLong("accresult.id"))) {
                maxIndexAccMap.put(obj.getLong("accresult.id"), obj);
            }
        }
        return maxIndexAccMap;
    }

    private DynamicObjectCollection getMaxIndexAccDetailsData(List<Long> accResultIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter qFilter = new QFilter("accresult", "in", accResultIdList);
        qFilter.and("caltask", "!=", calTaskId);
        // Details with index 1 or lower in other tasks are never returned, so they can never block
        // a person.
        qFilter.and("index", ">", 1);
        String fields = "id,caltask.id,caltask.name,accresult.id,index";
        // The order "accresult.id asc, index desc" puts each record's highest index first, which
        // getMaxIndexAccMap depends on.
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter}, "accresult.id asc," + "index desc");
    }

    /**
     * <p>查询本次核算任务中、人员档案明细对象</p>
     */
    private DynamicObjectCollection getAccDetailsData(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        // The filter is limited to this task and the given persons, and it also returns
        // calpersonid so that getAccDetailMap can group by person.
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        qFilter.and("calpersonid", "in", calPersonIdList);
        String fields = "id,caltask.id,caltask.name,accresult.id,calpersonid,index";
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
    }
}
