/*
 * Reserves persons for a salary calculation or calculation-rollback task through rows in the
 * hsas_salarycalmutex table, so that one person is not processed by two tasks at once.
 * checkRepeatAndBuildMap keys a task's calc persons by person index id and rejects duplicates; it
 * produces the map that addSalaryCalMutexData consumes. addSalaryCalMutexData works under a
 * distributed lock: it checks existing rows and saves rows for the persons still free.
 * personIndexMap is shrunk in place as persons are classified. errorMap collects per-person
 * messages keyed by the calc-person id, and existDataList receives persons that the same task
 * already holds.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪资算与核算互斥工具类
 */

public class SalaryCalMutexUtils {

    private static final Log LOGGER = LogFactory.getLog(SalaryCalMutexUtils.class);

    /**
     * @param personIndexMap 本次计算人员
     * @param errorMap 校验失败人员
     * @param calType 计算类型，计算 or 计算回滚
     * @param calTaskId 任务Id
     * @param existDataList  已存在人员
     */
    public static void checkPersonHrIsCaling(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap,
                                             String calType, Long calTaskId, List<DynamicObject> existDataList) {
        // An empty input skips the query.
        if (personIndexMap.size() == 0) {
            return;
        }
        // 查询人员互斥表中已有的数据
        DynamicObjectCollection calMutexDataList = SalaryCalMutexUtils.getSalaryCalMutexData(personIndexMap.keySet());
        DynamicObject calPerson = null;
        for (DynamicObject obj : calMutexDataList) {
            // Removing each matched person leaves personIndexMap holding only persons with no
            // mutex row, which is the set that addSalaryCalMutexData saves. When several rows
            // share one person, only the first row is judged; later rows find null and are
            // skipped.
            calPerson = personIndexMap.remove(obj.getLong("personindexid"));
            if (calPerson == null) {
                continue;
            }
            // A row with the same type, the same task and the same salary file is this task's own
            // reservation. The person goes to existDataList instead of failing, and no new row is
            // saved for them.
            if (SWCStringUtils.equals(calType, obj.getString("type"))
                    && obj.getLong("caltask.id") == calTaskId.longValue()
                    && calPerson.getLong("salaryfile.id") == obj.getLong("salaryfile.id"))
            {
                // 同一计算任务、同一类型、同一薪资档案，视为已存在的记录
                existDataList.add(calPerson);
                continue;
            }
            // Any other row blocks the person. The message is keyed by the calc-person id, not by
            // the person index id.
            errorMap.put(calPerson.getLong("id"), getMsgByType(obj, calType));
        }
    }

    /**
     * calType "1" selects the calculation wording, and any other value selects the rollback
     * wording. Within each, an existing row of type "1" names the task that is calculating and
     * type "2" the task rolling back. Any other type names the modifier's number and name as the
     * user working on the person's accumulated results.
     */
    private static String getMsgByType(DynamicObject obj, String calType){
        String msg = "";
        if("1".equals(calType)){
            switch (obj.getString("type")) {
                case "1":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_0", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                case "2":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_2", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                default:
                    msg = ResManager.loadKDString("该人员的累加结果正在被{0}{1}用户操作，请等待其他用户操作完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_3", "swc-hscs-business",
                            obj.getString("modifier.number"), obj.getString("modifier.name"));
                    break;
            }
        }else{
            switch (obj.getString("type")) {
                case "1":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_4", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                case "2":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_1", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                default:
                    msg = ResManager.loadKDString("该人员的累加结果正在被{0}{1}用户操作，请等待其他用户操作完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_5", "swc-hscs-business",
                            obj.getString("modifier.number"), obj.getString("modifier.name"));
                    break;
            }
        }
        return msg;
    }

    /**
     * @see #checkPersonHrIsCaling(java.util.Map, java.util.Map, java.lang.String, java.lang.Long, java.util.List)
     */
    public static void addSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap,
                                             String type, long calTaskId, List<DynamicObject> existDataList) {

        // One fixed key is used for every task, so all reservations sharing the distributed lock
        // are serialized. This keeps two tasks from both passing the check before either one
        // saves.
        String lockKey = "_swc_hscs_salarycal";
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("start try lock...");
            // Waits up to 30 seconds (30 * 1000 ms). On timeout an error is logged, every person
            // in personIndexMap is moved to errorMap, and nothing is saved.
            if (lock.tryLock(30 * 1000L)) {
                LOGGER.info(" get locked...");
                // Check and save run inside the lock; after the check, personIndexMap holds only
                // persons who are free.
                SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap, type, calTaskId, existDataList);
                // Skips the save when every person was either blocked or already held by this
                // task.
                if (personIndexMap.size() > 0) {
                    SalaryCalMutexUtils.saveSalaryCalMutexData(personIndexMap, calTaskId, type);
                }
            } else {
                LOGGER.error("addSalaryCalmutex_tryLock fail");
                rejectUnreserved(personIndexMap, errorMap);
            }
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown; persons still in personIndexMap are moved
            // to errorMap, since they are not reserved.
            LOGGER.error("addSalaryCalMutex error.", ex);
            rejectUnreserved(personIndexMap, errorMap);
        }
    }

    /**
     * Used when the outcome is unknown. Every person not yet classified gets the same retry
     * message, and clearing the map keeps callers from treating them as reserved. Entries already
     * put in errorMap or existDataList stay.
     */
    private static void rejectUnreserved(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap) {
        String msg = ResManager.loadKDString("人员互斥校验失败，请稍后重新发起。", "SalaryCalMutexUtils_6",
                "swc-hscs-business");
        for (DynamicObject calPerson : personIndexMap.values()) {
            errorMap.put(calPerson.getLong("id"), msg);
        }
        personIndexMap.clear();
    }

    /**
     *  获取计算人员时，检查人员重复性并转map
     *
     * @param calPersonArr
     * @param errorMap
     * @return
     */
    public static Map<Long, DynamicObject> checkRepeatAndBuildMap(DynamicObject[] calPersonArr,
                                                                  Map<Long, String> errorMap, String type){
        // Keyed by personhrv.personindexid, so two salary files of one person collapse to one
        // entry, and the first element in array order wins.
        Map<Long, DynamicObject> personIndexMap = new HashMap<>(16);
        if (calPersonArr == null || calPersonArr.length == 0) {
            return personIndexMap;
        }
        for(DynamicObject obj : calPersonArr){
            // A later duplicate is rejected under its own id, and the message uses its own
            // caltask.number.
            if (personIndexMap.containsKey(obj.getLong("personhrv.personindexid"))) {
                errorMap.put(obj.getLong("id"),
                        getRepeatMsgByType(type, obj.getString("caltask.number")));
                continue;
            }
            personIndexMap.put(obj.getLong("personhrv.personindexid"), obj);
        }
        return personIndexMap;
    }

    private static String getRepeatMsgByType(String type, String calTaskName){
        String msg = "";
        // type "1" gives the calculation wording, and any other value gives the rollback wording.
        if("1".equals(type)){
            msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_0",
                    "swc-hscs-business", calTaskName);
        }else{
            msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再发起本薪资档案的计算回滚。",
                    "SalaryCalMutexUtils_1", "swc-hscs-business", calTaskName);
        }
        return msg;
    }

    /**
     * 在薪算/核算，人员互斥表中
     * 获取指定人员的数据
     *
     * @param personIndexIdSet
     * @return
     */
    private static DynamicObjectCollection getSalaryCalMutexData(Set<Long> personIndexIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        // Fetches all mutex rows for these person index ids, whatever their task or type. The
        // selected fields are the ones that checkPersonHrIsCaling and getMsgByType read.
        QFilter filter = new QFilter("personindexid", "in", personIndexIdSet);
        DynamicObjectCollection calMutexCollection =
                helper.queryOriginalCollection("caltask.number,caltask.id,personindexid,type,"
                        + "salaryfile.id,modifier.number,modifier.name", new QFilter[] {filter });
        return calMutexCollection;
    }

    /**
     * 保存薪算/核算，人员互斥表
     *
     * @param personIndexMap
     * @param calTaskId
     * @param type 数据计算、回滚
     */
    private static void saveSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, long calTaskId, String type) {
        LOGGER.info("saveSalaryCalMutexData start");
        DynamicObjectCollection calMutexCollection = new DynamicObjectCollection();
        // Builds one new row per remaining person, holding task, person index, employee and salary
        // file, stamped with the current user and time, then saves all rows in a single call.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hsas_salarycalmutex");
        DynamicObject calMutex = null;
        for (Map.Entry<Long, DynamicObject> entry : personIndexMap.entrySet()) {
            calMutex = (DynamicObject)entityType.createInstance();
            // caltask is set by id. The type is stored so that a later check can tell calculation
            // rows from rollback rows.
            calMutex.set("caltask", calTaskId);
            calMutex.set("personindexid", entry.getKey());
            calMutex.set("employee", entry.getValue().getLong("employee.id"));
            calMutex.set("salaryfile", entry.getValue().getLong("salaryfile.id"));
            calMutex.set("createtime", new Date());
            calMutex.set("modifytime", new Date());
            calMutex.set("type", type);
            calMutex.set("creator", RequestContext.get().getCurrUserId());
            calMutex.set("modifier", RequestContext.get().getCurrUserId());
            calMutexCollection.add(calMutex);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        helper.save(calMutexCollection);
        LOGGER.info("saveSalaryCalMutexData end");
    }
}
