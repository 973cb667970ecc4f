/*
 * Compares each successfully calculated person's salary-item and business-item amounts against the
 * thresholds in a result check scheme, and stores per admin org how many persons fall under each
 * threshold. saveResultCheckData gathers current values and loads the same items from the previous
 * period and from the period twelve back for the same payroll group, scene and currency. It
 * derives chain and year increase and growth from these, then counts matches per org, item and
 * index code. It writes one hsas_checkretstats row per org, one hsas_checkindexstats row per item
 * and index code, and one hsas_checkindexperson row per matched person. deleteCheckDataAndReCount
 * undoes person rows after a recalculation and lowers or drops the counts; both count updates
 * share a distributed lock keyed by task id, and errCount holds per-thread retry state for the
 * stats insert.
 */
package kd.swc.hscs.business.cal.result;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.check.BasicCheckResult;
import kd.swc.hscs.common.vo.check.CheckStatisticalResult;
import kd.swc.hscs.common.vo.check.DetailStatisticResult;

/**
 * 结果检查数据处理的服务类
 */
public class ResultCheckService {
    private static final Log logger = LogFactory.getLog(ResultCheckService.class);
    /**
     * Matched against the itemEnum value of each temp result map so that only business-item rows
     * are read as business values.
     */
    private static final String KEY_BIZITEM = "BIZITEM";
    /**
     * Key of the show type in a temp result map; only rows whose show type equals the AMOUNT code
     * are checked, so non-amount results never reach BigDecimal parsing.
     */
    private static final String KEY_DATASHOWTYPE = "dataShowType";
    private static final String KEY_CALPERSONID = "calPersonId";
    private static final String KEY_ITEMRESULT = "itemResult";
    private static final String KEY_ITEMCODE = "itemId";
    //环比数据类型
    private static final String CHAIN_TYPE = "1";
    //同比数据类型
    private static final String YEAR_TYPE = "2";

    /**
     * Per-thread retry counter for the index stats insert; an absent value reads as 1. The insert
     * is retried while it is at most 3, so after the first attempt fails it runs at most three
     * more times (counter 1, 2, 3). It is removed after a successful insert or once retries are
     * given up.
     */
    private static ThreadLocal<Integer> errCount = new ThreadLocal<>();

    /**
     * 保存检查方案校验数据
     *
     * @param checkSchemeObj  检查方案对象
     * @param successCalMap   人员计算成功数据
     * @param tempResultList 业务项结果
     */
    public void saveResultCheckData(DynamicObject checkSchemeObj, Map<Long, DynamicObject> successCalMap,
                                    List<CalResultVO> calResultList, List<Map<String, Object>> tempResultList, DynamicObject task) {
        logger.info("saveResultCheckData,successCalMap.size:{},calResultList.size:{},tempResultList.size:{}",
                successCalMap.size(), calResultList.size(), tempResultList.size());
        // The value entries list the checked items with their type and thresholds; without any
        // entry there is nothing to count.
        DynamicObjectCollection itemEntryObjs = checkSchemeObj.getDynamicObjectCollection("valueentry");
        if (SWCListUtils.isEmpty(itemEntryObjs)) {
            return;
        }
        List<String> checkIndexList = assembleCheckIndexList(checkSchemeObj);
        Map<String, List<Long>> itemMap = assembleCheckItemMap(itemEntryObjs);
        logger.info("itemMap:{}", itemMap.toString());
        // Items whose type is neither SL nor BS are grouped under a null key, so a scheme holding
        // only such items stops here as well.
        if (SWCListUtils.isEmpty(itemMap.get(CalResultItemEnum.SALARYITEM.getCode())) &&
                SWCListUtils.isEmpty(itemMap.get(CalResultItemEnum.BIZITEM.getCode()))) {
            return;
        }
        // The whole check runs in a new transaction of its own; any exception is logged and marked
        // for rollback instead of being rethrown to the caller. Inner steps open further new
        // transactions, so their writes are committed or rolled back apart from this one.
        TXHandle txHandle = TX.requiresNew();
        try {
            handleItemCheckData(checkSchemeObj, task, successCalMap, calResultList, tempResultList, itemMap, checkIndexList);
        } catch (Exception exception) {
            logger.error("saveResultCheckData_error", exception);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Builds the per-person value maps in three stages: current values, then earlier-period values
     * with the derived increase and growth, then the counted statistics that are written out.
     */
    private void handleItemCheckData(DynamicObject checkSchemeObj, DynamicObject task,
                                     Map<Long, DynamicObject> successCalMap, List<CalResultVO> calResultList, List<Map<String, Object>> tempResultList,
                                     Map<String, List<Long>> itemIdMap, List<String> checkIndexList) {
        // Maps salary file id to the id of the calculated person record. Collectors.toMap throws
        // on two successful persons sharing one salary file, and the outer catch then rolls back.
        Map<Long, Long> personSalaryfileMap = successCalMap.values().stream().collect(Collectors.toMap(key -> key.getLong("salaryfile.id"),
            value -> value.getLong("id")));
        // Result is keyed by salary file id, then item id, holding the current amount of each
        // configured item.
        Map<Long, Map<Long, BigDecimal>> personCalResultMap = assembleCalItemResult(calResultList, successCalMap, tempResultList, itemIdMap);
        logger.info("personCalResultMap:{}", personCalResultMap.toString());
        // Filled below with, per salary file and item, the current value, the person id and any
        // derived chain or year fields.
        Map<Long, Map<Long, Map<String, Object>>> itemChainYearResult = new HashMap<>(16);
        long start = System.currentTimeMillis();
        assembleItemChainYearResult(itemChainYearResult, task, checkIndexList, personSalaryfileMap, personCalResultMap, itemIdMap);
        logger.info("assembleItemChainYearResult_finish,itemChainYearResult.size:{},cost:{} ms", itemChainYearResult.size(), System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        doCheckDataCount(task, checkSchemeObj, itemChainYearResult, successCalMap, personSalaryfileMap);
        logger.info("doCheckDataCount_finish,cost:{} ms", System.currentTimeMillis() - start);
    }

    /**
     * Rebuilds the item lookup from the scheme's value entries; when an item id appears in two
     * entries the later entry wins.
     */
    public void doCheckDataCount(DynamicObject task, DynamicObject checkSchemeObj,
                                 Map<Long, Map<Long, Map<String, Object>>> itemChainYearResult, Map<Long, DynamicObject> successCalMap, Map<Long, Long> personSalaryfileMap) {
        DynamicObjectCollection itemEntryObjs = checkSchemeObj.getDynamicObjectCollection("valueentry");
        Map<Long, DynamicObject> itemMap = itemEntryObjs.stream().collect(Collectors.toMap(key -> key.getLong("itemid"), Function.identity(), (k1, k2) -> k2));
        long taskId = task.getLong("id");
        long checkSchemeId = checkSchemeObj.getLong("id");
        doSaveCheckStatsData(checkSchemeObj, itemMap, taskId, checkSchemeId, itemChainYearResult, successCalMap, personSalaryfileMap);
    }

    /**
     * Makes sure one check stat row exists per org for this scheme and task, builds the counts,
     * and then sorts each count into one of three paths by comparing it with stored rows. A count
     * with an unchanged stored threshold is added to the stored count. A count whose stored
     * threshold changed has the old rows deleted and is inserted again. A count with no stored row
     * is inserted.
     */
    private void doSaveCheckStatsData(DynamicObject checkSchemeObj, Map<Long, DynamicObject> itemMap, long taskId,
                                      long checkSchemeId, Map<Long, Map<Long, Map<String, Object>>> itemChainYearResult, Map<Long, DynamicObject> successCalMap, Map<Long, Long> personSalaryfileMap) {
        long start = System.currentTimeMillis();
        Map<Long, List<Long>> adminOrgPersonsMap = new HashMap<>(16);
        Map<Long, Long> personAdminOrgMap = new HashMap<>(16);
        Set<Long> adminOrgIdSet = assembleCalResultAdmonOrgIdSet(personAdminOrgMap, adminOrgPersonsMap, successCalMap);
        List<Long> existAdminOrgIdList = new ArrayList<>(10);
        List<Long> newAdminOrgIdList = new ArrayList<>(10);
        // Only orgs without a row for this scheme and task get a new one, so repeated runs for the
        // same task reuse the same check stat ids.
        checkExistAdminOrgId(adminOrgIdSet, existAdminOrgIdList, newAdminOrgIdList, checkSchemeId, taskId);
        if (!SWCListUtils.isEmpty(newAdminOrgIdList)) {
            saveNewCheckRetStats(newAdminOrgIdList, checkSchemeId, taskId);
        }
        // Queried again after the insert so that ids of rows created just now, or already present
        // when the insert failed, are both found.
        Map<Long, Long> adminOrgCheckStatIdMap = queryAdminOrgCheckStatIdMap(adminOrgIdSet, checkSchemeId, taskId);
        List<CheckStatisticalResult> checkStatisticalResultList = assembleCheckStatData(checkSchemeObj,
            personAdminOrgMap, adminOrgPersonsMap, itemMap, adminOrgCheckStatIdMap, personSalaryfileMap, itemChainYearResult);
        // Holds the check stat ids of every org in this run; the stored index stats read for them
        // are keyed without the check stat id.
        List<Long> existCheckStatId = adminOrgCheckStatIdMap.values().stream().collect(Collectors.toList());
        Map<String, String> existIndexStats = assembleExistCheckIndexStats(existCheckStatId);
        List<Map<String, Object>> existCheckIndexStatList = new ArrayList<>(10);
        List<Map<String, Object>> newCheckIndexStatList = new ArrayList<>(10);
        List<Map<String, Object>> newCheckIndexPersonList = new ArrayList<>(10);
        Set<String> waitDeleteKey = new HashSet<>(16);
        assembleCheckIndexStatAndPersonData(waitDeleteKey, existIndexStats, checkStatisticalResultList,
            newCheckIndexPersonList, existCheckIndexStatList, newCheckIndexStatList);
        logger.info("assembleCheckStatisticlResult_finish,cost:{} ms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        TXHandle txHandle = TX.requiresNew();
        try {
            // Deletion runs before the insert in the same new transaction, so a row whose
            // threshold changed is replaced rather than duplicated, and a failed insert also
            // restores the deleted rows.
            if (waitDeleteKey.size() > 0) {
                deleteChangeCheckData(waitDeleteKey);
            }
            // No update list is passed here; only the retry path inside saveNewIndexStatsData
            // fills one.
            saveNewIndexStatsData(newCheckIndexStatList, null, taskId);
        } catch (Exception exception) {
            logger.error("saveNewIndexStatsData_error", exception);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        logger.info("saveNewIndexStatsData_finish,cost:{} ms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        // Every index map's person ids are inserted, whichever path its count took, and this
        // insert runs outside the inner transaction.
        saveNewIndexPersonData(newCheckIndexPersonList);
        logger.info("saveNewIndexPersonData_finish,cost:{} ms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        // Unchanged thresholds only raise the stored count by this run's matches, so counts from
        // earlier runs on the same task accumulate.
        if (!SWCListUtils.isEmpty(existCheckIndexStatList)) {
            updateExistCheckIndexStatData(existCheckIndexStatList, taskId);
            logger.info("updateExistCheckIndexStatData,cost:{} ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * Keys have the form itemId-indexCode, e.g. 1001-chaingrowthbigger gives item 1001 and code
     * chaingrowthbigger. The filter matches any stored item among the collected ids with any code
     * among the collected codes, across all check stats, and person rows are deleted before stats
     * rows with the same filter.
     */
    private void deleteChangeCheckData(Set<String> waitDeleteKey) {
        logger.info("deleteChangeCheckData_keys:{}", waitDeleteKey);
        Set<Long> itemIds = new HashSet<>(waitDeleteKey.size());
        Set<String> indexCodes = new HashSet<>(waitDeleteKey.size());
        for (String waitKey : waitDeleteKey) {
            String[] split = waitKey.split("-");
            itemIds.add(Long.parseLong(split[0]));
            indexCodes.add(split[1]);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexperson");
        QFilter filter = new QFilter("itemid", "in", itemIds);
        filter.and("indexcode", "in", indexCodes);
        int cnt = helper.deleteByFilter(new QFilter[]{filter});
        logger.info("delete_checkindexperson:{}", cnt);
        helper = new SWCDataServiceHelper("hsas_checkindexstats");
        cnt = helper.deleteByFilter(new QFilter[]{filter});
        logger.info("delete_checkindexstats:{}", cnt);
    }

    /**
     * First regroups the per-person maps by admin org and item, resolving salary file to person
     * and person to org. Then one statistical result is built per org that has successful persons;
     * an org with none of its persons in the item results is skipped.
     */
    private List<CheckStatisticalResult> assembleCheckStatData(DynamicObject checkSchemeObj, Map<Long, Long> personAdminOrgMap,
                                                               Map<Long, List<Long>> adminOrgPersonsMap, Map<Long, DynamicObject> itemMap, Map<Long, Long> orgCheckStatIdMap,
                                                               Map<Long, Long> personSalaryfileMap, Map<Long, Map<Long, Map<String, Object>>> itemChainYearResult) {
        List<CheckStatisticalResult> list = new ArrayList<>(10);
        Map<Long, Map<Long, List<Map<String, Object>>>> adminOrgMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> result : itemChainYearResult.entrySet()) {
            Long salaryFileId = result.getKey();
            Long personId = personSalaryfileMap.get(salaryFileId);
            Long adminOrgId = personAdminOrgMap.get(personId);
            // When a person has no org mapping, the lookup yields null and its rows are grouped
            // under a null org key, which no org in adminOrgPersonsMap reads.
            Map<Long, List<Map<String, Object>>> itemDataMap = adminOrgMap.computeIfAbsent(adminOrgId, adminMap -> new HashMap<>(16));
            Map<Long, Map<String, Object>> value = result.getValue();
            for (Map.Entry<Long, Map<String, Object>> indexEntry : value.entrySet()) {
                Long itemId = indexEntry.getKey();
                Map<String, Object> dataMap = indexEntry.getValue();
                List<Map<String, Object>> personDataList = itemDataMap.computeIfAbsent(itemId, data -> new ArrayList<>(10));
                personDataList.add(dataMap);
            }
        }
        logger.info("adminOrgMap:{}", adminOrgMap.toString());
        logger.info("adminOrgPersonsMap:{}", adminOrgPersonsMap.toString());
        for (Map.Entry<Long, List<Long>> adminEntry : adminOrgPersonsMap.entrySet()) {
            Long adminOrgId = adminEntry.getKey();
            Long checkStatId = orgCheckStatIdMap.get(adminOrgId);
            Map<Long, List<Map<String, Object>>> itemResultMap = adminOrgMap.get(adminOrgId);
            if (itemResultMap == null) {
                logger.info("itemResultMap is null");
                continue;
            }
            CheckStatisticalResult checkStatisticalResult = assembleCheckStatisticlResult(checkStatId, checkSchemeObj, itemMap, itemResultMap);
            list.add(checkStatisticalResult);
        }
        return list;
    }

    /**
     * Maps admin org id to check stat id for this scheme and task; should two rows exist for one
     * org, the one read last wins.
     */
    private Map<Long, Long> queryAdminOrgCheckStatIdMap(Set<Long> adminOrgIdSet, long checkSchemeId, long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkretstats");
        QFilter checkRetStatsFilter = new QFilter("checkscheme", "=", checkSchemeId);
        checkRetStatsFilter.and("adminorg", "in", adminOrgIdSet);
        checkRetStatsFilter.and("caltask", "=", taskId);
        DynamicObjectCollection checkRetStatObjs = helper.queryOriginalCollection("id,adminorg", new QFilter[]{checkRetStatsFilter});
        Map<Long, Long> adminOrgCheckStatIdMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(checkRetStatObjs)) {
            for (DynamicObject checkRetStatObj : checkRetStatObjs) {
                adminOrgCheckStatIdMap.put(checkRetStatObj.getLong("adminorg"), checkRetStatObj.getLong("id"));
            }
        }
        return adminOrgCheckStatIdMap;
    }

    /**
     * Inserts in a new transaction of its own. A failure is rolled back and only logged at info
     * level, as a row for the org may already exist; the following query reads whatever rows are
     * present.
     */
    private void saveNewCheckRetStats(List<Long> newAdminOrgIdList, long checkSchemeId, long taskId) {
        List<Object[]> insertParams = assembleInsertCheckRetStatParams(newAdminOrgIdList, checkSchemeId, taskId);
        String insertSql = "insert into t_hsas_checkretstats(fid,fcheckschemeid,fadminorgid,ftaskid,fcreatorid,fmodifierid,fcreatetime,fmodifytime) values(?,?,?,?,?,?,?,?)";
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, insertSql, insertParams);
        } catch (Exception exception) {
            logger.info("saveNewCheckRetStats_error,checkRetStats exist", exception);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Generates one id per new org in a single call; creator and modifier are the current user,
     * and both times share one timestamp.
     */
    private List<Object[]> assembleInsertCheckRetStatParams(List<Long> newAdminOrgIdList, long checkSchemeId, long taskId) {
        int size = newAdminOrgIdList.size();
        List<Object[]> params = new ArrayList<>(size);
        long[] checkRetStatIds = DB.genLongIds("t_hsas_checkretstats", size);
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (int i = 0; i < size; i++) {
            Object[] insertParam = {checkRetStatIds[i], checkSchemeId, newAdminOrgIdList.get(i), taskId,
                    currUserId, currUserId, now, now};
            params.add(insertParam);
        }
        return params;
    }

    /**
     * Fills personAdminOrgMap (person id to org) and adminOrgPersonsMap (org to the successCalMap
     * keys of its persons), and returns the distinct orgs.
     */
    private Set<Long> assembleCalResultAdmonOrgIdSet(Map<Long, Long> personAdminOrgMap, Map<Long, List<Long>> adminOrgPersonsMap,
                                                     Map<Long, DynamicObject> successCalMap) {
        Set<Long> adminOrgIdSet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> entry : successCalMap.entrySet()) {
            long adminOrgId = entry.getValue().getLong("adminorg.id");
            long personId = entry.getValue().getLong("id");
            adminOrgIdSet.add(adminOrgId);
            List<Long> personList = adminOrgPersonsMap.computeIfAbsent(adminOrgId, value -> new ArrayList<>(10));
            personList.add(entry.getKey());
            personAdminOrgMap.put(personId, adminOrgId);
        }
        return adminOrgIdSet;
    }

    /**
     * Splits the orgs into those already holding a check stat row for this scheme and task and
     * those that still need one; with no stored row every org is new.
     */
    private void checkExistAdminOrgId(Set<Long> adminOrgIdSet, List<Long> existAdminOrgIdList, List<Long> newAdminOrgIdList,
                                      long checkSchemeId, long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkretstats");
        QFilter checkRetStatsFilter = new QFilter("checkscheme", "=", checkSchemeId);
        checkRetStatsFilter.and("adminorg", "in", adminOrgIdSet);
        checkRetStatsFilter.and("caltask", "=", taskId);
        DynamicObjectCollection checkRetStatObjs = helper.queryOriginalCollection("id,adminorg", new QFilter[]{checkRetStatsFilter});
        if (SWCListUtils.isEmpty(checkRetStatObjs)) {
            newAdminOrgIdList.addAll(adminOrgIdSet);
            return;
        }
        checkRetStatObjs.stream().forEach(single -> existAdminOrgIdList.add(single.getLong("adminorg")));
        for (Long id : adminOrgIdSet) {
            if (!existAdminOrgIdList.contains(id)) {
                newAdminOrgIdList.add(id);
            }
        }
    }

    /**
     * Maps itemId-indexCode to the stored threshold text, percent sign included. As the check stat
     * id is not part of the key, rows of different orgs with the same item and code collapse to
     * the one read last.
     */
    private Map<String, String> assembleExistCheckIndexStats(List<Long> existCheckStatId) {
        Map<String, String> existData = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter filter = new QFilter("checkstatid", "in", existCheckStatId);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("checkstatid,itemid,indexcode,indexvalue",
                new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return existData;
        }
        for (DynamicObject obj : dynamicObjects) {
            StringBuilder sb = new StringBuilder();
            String indexValue = obj.getString("indexvalue");
            String checkIndexKey = sb.append(obj.getLong("itemid")).append('-').append(obj.getString("indexcode")).toString();
            existData.put(checkIndexKey, indexValue);
        }
        return existData;
    }

    /**
     * Each row links a check stat, item and index code to one person id; nothing is executed when
     * no person matched.
     */
    private void saveNewIndexPersonData(List<Map<String, Object>> newCheckIndexPersonList) {
        List<Object[]> checkIndexPersonDataObjs = assembleCheckIndexPersonDataObjs(newCheckIndexPersonList);
        String insertCheckIndexPersonSql = "insert into t_hsas_checkindexperson(fid,fcheckstatid,fitemid,findexcode,fpersonid) values(?,?,?,?,?)";
        if (!SWCListUtils.isEmpty(checkIndexPersonDataObjs)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, insertCheckIndexPersonSql, checkIndexPersonDataObjs);
        }
    }

    /**
     * The lock key is shared with updateCheckIndexStatData, so adding and subtracting counts for
     * one task do not run at the same time among lock holders. It waits up to 60000 ms; on timeout
     * the update is skipped and only logged, and exceptions are logged, not rethrown.
     */
    private void updateExistCheckIndexStatData(List<Map<String, Object>> existCheckIndexStatList, long taskId) {
        DLock lock = DLock.create("updateCheckIndexStatData_lockKey_" + taskId);
        try {
            if (lock.tryLock(60000)) {
                List<Object[]> updateParamList = assembleExistCheckIndexStatParams(existCheckIndexStatList);
                String updateCheckIndexStatSql = "update t_hsas_checkindexstats set findexcount = findexcount + ?,"
                        + "findexvalue = ? where fcheckstatid = ? and fitemid = ? and findexcode = ?";
                if (!SWCListUtils.isEmpty(updateParamList)) {
                    SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateCheckIndexStatSql, updateParamList);
                }
            } else {
                logger.error("获取分布式锁超时");
            }
        } catch (Exception exception) {
            logger.error("updateExistCheckIndexStatData error", exception);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Parameter order follows the SQL placeholders: count increment, threshold text, check stat
     * id, item id, index code.
     */
    private List<Object[]> assembleExistCheckIndexStatParams(List<Map<String, Object>> existCheckIndexStatList) {
        List<Object[]> dataList = new ArrayList<>(10);
        for (int i = 0; i < existCheckIndexStatList.size(); i++) {
            Map<String, Object> map = existCheckIndexStatList.get(i);
            Object[] updateParam = {map.get("indexCount"), map.get("indexValue"), map.get("checkStatId"),
                    map.get("itemId"), map.get("indexCode")};
            dataList.add(updateParam);
        }
        return dataList;
    }

    /**
     * Updates run before inserts because the retry path passes rows already stored as updates. On
     * insert failure it waits 100 ms, splits the failed batch into stored and absent rows, and
     * calls itself again with both lists, bounded by errCount.
     */
    private void saveNewIndexStatsData(List<Map<String, Object>> newCheckIndexStatList,
                                       List<Map<String, Object>> updateCheckIndexStatList, long taskId) {
        if (!SWCListUtils.isEmpty(updateCheckIndexStatList)) {
            updateExistCheckIndexStatData(updateCheckIndexStatList, taskId);
        }
        if (SWCListUtils.isEmpty(newCheckIndexStatList)) {
            return;
        }
        List<Object[]> checkIndexStatDataObjs = assembleCheckIndexStatDataObjs(newCheckIndexStatList);
        String insertCheckIndexStatSql = "insert into t_hsas_checkindexstats(fid,fcheckstatid,fitemid,findexcode,findexvalue,findexcount) values(?,?,?,?,?,?)";
        if (SWCListUtils.isEmpty(checkIndexStatDataObjs)) {
            return;
        }
        try {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, insertCheckIndexStatSql, checkIndexStatDataObjs);
            removeErrCount();
        } catch (Exception exception) {
            logger.error("saveNewIndexStatsAndIndexPersonData_error", exception);
            Integer count = getErrCount();
            // Trace: first failure reads 1 and sets 2; second reads 2 and sets 3; third reads 3
            // and sets 4; a fourth failure reads 4, logs that the retry failed and removes the
            // counter.
            if (count <= 3) {
                logger.info("retry:{}", count);
                setErrCount();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    logger.error("saveNewIndexStatsData_sleep_error", ex);
                }
                handleErrorIndexStatData(newCheckIndexStatList, taskId);
            } else {
                logger.info("retry no success");
                removeErrCount();
            }
        }
    }

    /**
     * A missing value counts as the first attempt, so retries start at 1 without any setup.
     */
    private static Integer getErrCount() {
        return errCount.get() == null ? 1 : errCount.get();
    }

    private static void setErrCount() {
        errCount.set(getErrCount() + 1);
    }

    private static void removeErrCount() {
        errCount.remove();
    }

    /**
     * Re-checks which rows of the failed batch now exist, so rows written meanwhile are counted by
     * update instead of being inserted twice.
     */
    private void handleErrorIndexStatData(List<Map<String, Object>> newCheckIndexStatList, long taskId) {
        List<Map<String, Object>> insertDataList = new ArrayList<>(10);
        List<Map<String, Object>> updateDataList = new ArrayList<>(10);
        assembleErrDataList(insertDataList, updateDataList, newCheckIndexStatList);
        saveNewIndexStatsData(insertDataList, updateDataList, taskId);
    }

    /**
     * The query uses three independent in-filters, which can return combinations not in the batch,
     * so each row is matched on the exact checkStatId-itemId-indexCode key. Example: batch rows
     * (10,1,valueless) and (11,2,valuebigger) can also return (10,2,valuebigger), which matches no
     * batch key.
     */
    private void assembleErrDataList(List<Map<String, Object>> insertDataList, List<Map<String, Object>> updateDataList,
                                     List<Map<String, Object>> newCheckIndexStatList) {
        Set<Long> checkStatIds = new HashSet<>(16);
        Set<Long> itemIds = new HashSet<>(16);
        Set<String> indexCodes = new HashSet<>(16);
        for (Map<String, Object> map : newCheckIndexStatList) {
            checkStatIds.add((Long) map.get("checkStatId"));
            itemIds.add((Long) map.get("itemId"));
            indexCodes.add(map.get("indexCode") + "");
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter filter = new QFilter("checkstatid", "in", checkStatIds);
        filter.and("itemid", "in", itemIds);
        filter.and("indexcode", "in", indexCodes);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("checkstatid,itemid,indexcode",
                new QFilter[]{filter});
        // When none of the batch is stored, the whole batch goes to the insert list.
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            insertDataList.addAll(newCheckIndexStatList);
            return;
        }
        Set<String> existSet = new HashSet<>(16);
        for (DynamicObject obj : dynamicObjects) {
            StringBuilder sb = new StringBuilder();
            String key = sb.append(obj.getLong("checkstatid")).append('-').append(obj.getLong("itemid"))
                    .append('-').append(obj.getString("indexcode")).toString();
            existSet.add(key);
        }
        for (Map<String, Object> data : newCheckIndexStatList) {
            StringBuilder sb1 = new StringBuilder();
            String key1 = sb1.append(data.get("checkStatId")).append('-').append(data.get("itemId"))
                    .append('-').append(data.get("indexCode")).toString();
            if (existSet.contains(key1)) {
                updateDataList.add(data);
            } else {
                insertDataList.add(data);
            }
        }
    }

    /**
     * Counts all person ids first so one genLongIds call supplies every id; idIndex then runs
     * across all maps. Example: maps with 2 and 3 persons get 5 ids, the second map using ids 3 to
     * 5; maps with an empty person list are skipped in both passes.
     */
    private List<Object[]> assembleCheckIndexPersonDataObjs(List<Map<String, Object>> newCheckIndexPersonList) {
        List<Object[]> dataList = new ArrayList<>(10);
        int idSize = 0;
        for (Map<String, Object> map : newCheckIndexPersonList) {
            List<Long> personIdList = (List<Long>) map.get("personIdList");
            if (SWCListUtils.isEmpty(personIdList)) {
                continue;
            }
            idSize += personIdList.size();
        }
        long[] indexPersonFids = DB.genLongIds("t_hsas_checkindexperson", idSize);
        int idIndex = 0;
        for (Map<String, Object> data : newCheckIndexPersonList) {
            List<Long> personIdList = (List<Long>) data.get("personIdList");
            if (SWCListUtils.isEmpty(personIdList)) {
                continue;
            }
            Long checkStatId = (Long) data.get("checkStatId");
            Long itemId = (Long) data.get("itemId");
            String indexCode = (String) data.get("indexCode");
            for (int i = 0; i < personIdList.size(); i++) {
                Object[] insertParam = {indexPersonFids[idIndex++], checkStatId,
                        itemId, indexCode, personIdList.get(i)};
                dataList.add(insertParam);
            }
        }
        return dataList;
    }

    /**
     * One generated id per stat map, assigned in list order.
     */
    private List<Object[]> assembleCheckIndexStatDataObjs(List<Map<String, Object>> newCheckIndexStatList) {
        List<Object[]> dataList = new ArrayList<>(10);
        long[] indexStatFids = DB.genLongIds("t_hsas_checkindexstats", newCheckIndexStatList.size());
        for (int i = 0; i < newCheckIndexStatList.size(); i++) {
            Map<String, Object> map = newCheckIndexStatList.get(i);
            Object[] insertParam = {indexStatFids[i], map.get("checkStatId"),
                    map.get("itemId"), map.get("indexCode"), map.get("indexValue"), map.get("indexCount")};
            dataList.add(insertParam);
        }
        return dataList;
    }

    /**
     * Flattens the per-org results into item results, then passes each item's current, chain and
     * year lists on. Every index map goes to the person list and also into one of the new or
     * existing stat lists.
     */
    private void assembleCheckIndexStatAndPersonData(Set<String> waitDeleteKey, Map<String, String> existIndexStats,
                                                     List<CheckStatisticalResult> checkStatisticalResultList, List<Map<String, Object>> newCheckIndexPersonList,
                                                     List<Map<String, Object>> existCheckIndexStatList, List<Map<String, Object>> newCheckIndexStatList) {
        List<BasicCheckResult> basicCheckResults = new ArrayList<>(10);
        for (CheckStatisticalResult result : checkStatisticalResultList) {
            basicCheckResults.addAll(result.getBasicCheckResults());
        }
        if (SWCListUtils.isEmpty(basicCheckResults)) {
            return;
        }
        for (BasicCheckResult single : basicCheckResults) {
            DetailStatisticResult detail = single.getDetail();
            List<Map<String, Object>> currentResult = detail.getCurrentResult();
            List<Map<String, Object>> chainResult = detail.getChainResult();
            List<Map<String, Object>> yearResult = detail.getYearResult();
            if (!SWCListUtils.isEmpty(currentResult)) {
                newCheckIndexPersonList.addAll(currentResult);
                assembleCheckResultData(waitDeleteKey, existIndexStats, newCheckIndexStatList, existCheckIndexStatList, currentResult);
            }
            if (!SWCListUtils.isEmpty(chainResult)) {
                newCheckIndexPersonList.addAll(chainResult);
                assembleCheckResultData(waitDeleteKey, existIndexStats, newCheckIndexStatList, existCheckIndexStatList, chainResult);
            }
            if (!SWCListUtils.isEmpty(yearResult)) {
                newCheckIndexPersonList.addAll(yearResult);
                assembleCheckResultData(waitDeleteKey, existIndexStats, newCheckIndexStatList, existCheckIndexStatList, yearResult);
            }
        }
    }

    /**
     * Sorts each index map by its itemId-indexCode key against the stored thresholds. Example:
     * stored 10% and new 15% put the key into the delete set and the map into the insert list;
     * stored and new both 10% put the map into the update list; a key with no stored row is
     * inserted.
     */
    private void assembleCheckResultData(Set<String> waitDeleteKey, Map<String, String> existIndexStats,
                                         List<Map<String, Object>> newCheckIndexStatList, List<Map<String, Object>> existCheckIndexStatList,
                                         List<Map<String, Object>> result) {
        if (SWCListUtils.isEmpty(result)) {
            return;
        }
        for (Map<String, Object> map : result) {
            StringBuilder sb = new StringBuilder();
            // Concatenation turns a missing threshold into the text null, which then differs from
            // any stored value.
            String indexValue = map.get("indexValue") + "";
            String tempKey = sb.append(map.get("itemId")).append('-').append(map.get("indexCode")).toString();
            if (existIndexStats.containsKey(tempKey)) {
                String existIndexValue = existIndexStats.get(tempKey);
                if (!SWCStringUtils.equals(existIndexValue, indexValue)) {
                    waitDeleteKey.add(tempKey);
                    newCheckIndexStatList.add(map);
                } else {
                    existCheckIndexStatList.add(map);
                }
            } else {
                newCheckIndexStatList.add(map);
            }
        }
    }

    /**
     * Builds one item result per item with at least one person row. The current list always holds
     * three index maps, and chain and year lists appear only when a flag of that kind is set in
     * the scheme. The item count is the number of distinct persons matched by any index of the
     * item; a person in both valueless and chaingrowthbigger counts once.
     */
    private CheckStatisticalResult assembleCheckStatisticlResult(Long checkStatId, DynamicObject checkSchemeObj,
                                                                 Map<Long, DynamicObject> itemMap, Map<Long, List<Map<String, Object>>> itemResultMap) {
        CheckStatisticalResult checkStatisticalResult = new CheckStatisticalResult();
        List<BasicCheckResult> basicCheckResults = new ArrayList<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> data : itemResultMap.entrySet()) {
            Long itemId = data.getKey();
            List<Map<String, Object>> resultList = data.getValue();
            DynamicObject itemObj = itemMap.get(itemId);
            if (SWCListUtils.isEmpty(resultList)) {
                continue;
            }
            BasicCheckResult basicCheckResult = new BasicCheckResult();
            basicCheckResult.setItemId(itemId);
            basicCheckResult.setItemType(itemObj.getString("itemtype"));
            basicCheckResult.setItemName(itemObj.getString("itemname"));
            Set<Long> totalPersonList = new HashSet<>(0);
            basicCheckResult.setPersonList(totalPersonList);
            DetailStatisticResult detail = new DetailStatisticResult();
            basicCheckResult.setDetail(detail);
            List<Map<String, Object>> currentResultList = assembleCurrentResult(checkStatId, totalPersonList, itemObj, resultList);
            detail.setCurrentResult(currentResultList);
            if (checkSchemeObj.getBoolean("chainincrease") || checkSchemeObj.getBoolean("chaingrowth")) {
                detail.setChainResult(assembleIndexResult(checkStatId, CHAIN_TYPE, totalPersonList, itemObj, resultList, checkSchemeObj));
            }
            if (checkSchemeObj.getBoolean("yearincrease") || checkSchemeObj.getBoolean("yeargrowth")) {
                detail.setYearResult(assembleIndexResult(checkStatId, YEAR_TYPE, totalPersonList, itemObj, resultList, checkSchemeObj));
            }
            basicCheckResult.setCount(totalPersonList.size());
            basicCheckResults.add(basicCheckResult);
        }
        checkStatisticalResult.setBasicCheckResults(basicCheckResults);
        return checkStatisticalResult;
    }

    /**
     * Each enabled flag adds a less map (value at most the threshold) and a bigger map (value at
     * least the threshold). A type other than CHAIN_TYPE or YEAR_TYPE gives an empty list.
     */
    private List<Map<String, Object>> assembleIndexResult(Long checkStatId, String indexType, Set<Long> totalPersonList,
                                                          DynamicObject itemObj, List<Map<String, Object>> resultList, DynamicObject checkSchemeObj) {
        List<Map<String, Object>> indexResult = new ArrayList<>(3);
        if (SWCStringUtils.equals(CHAIN_TYPE, indexType)) {
            if (checkSchemeObj.getBoolean("chainincrease")) {
                indexResult.add(assembleIndexCountMap(checkStatId, "chainincreaseless", "chainincrease", totalPersonList, itemObj, resultList, -1, true));
                indexResult.add(assembleIndexCountMap(checkStatId, "chainincreasebigger", "chainincrease", totalPersonList, itemObj, resultList, 1, true));
            }
            if (checkSchemeObj.getBoolean("chaingrowth")) {
                indexResult.add(assembleIndexCountMap(checkStatId, "chaingrowthless", "chaingrowth", totalPersonList, itemObj, resultList, -1, true));
                indexResult.add(assembleIndexCountMap(checkStatId, "chaingrowthbigger", "chaingrowth", totalPersonList, itemObj, resultList, 1, true));
            }
        } else if (SWCStringUtils.equals(YEAR_TYPE, indexType)) {
            if (checkSchemeObj.getBoolean("yearincrease")) {
                indexResult.add(assembleIndexCountMap(checkStatId, "yearincreaseless", "yearincrease", totalPersonList, itemObj, resultList, -1, true));
                indexResult.add(assembleIndexCountMap(checkStatId, "yearincreasebigger", "yearincrease", totalPersonList, itemObj, resultList, 1, true));
            }
            if (checkSchemeObj.getBoolean("yeargrowth")) {
                indexResult.add(assembleIndexCountMap(checkStatId, "yeargrowthless", "yeargrowth", totalPersonList, itemObj, resultList, -1, true));
                indexResult.add(assembleIndexCountMap(checkStatId, "yeargrowthbigger", "yeargrowth", totalPersonList, itemObj, resultList, 1, true));
            }
        }
        return indexResult;
    }

    /**
     * Reads the threshold from the item entry field named indexProperty and compares it with the
     * dataProperty value of each person map. compareValue 1 keeps values above (or equal when
     * containEquals), -1 keeps values below (or equal), 0 keeps equal values; persons without a
     * value are skipped. An empty threshold gives count 0 and no persons.
     */
    private Map<String, Object> assembleIndexCountMap(Long checkStatId, String indexProperty, String dataProperty,
                                                      Set<Long> totalPersonList, DynamicObject itemObj, List<Map<String, Object>> resultList, int compareValue,
                                                      boolean containEquals) {
        Map<String, Object> indexCountMap = new HashMap<>(3);
        List<Long> personIdList = new ArrayList<>(0);
        int indexCount = 0;
        String indexValueStr = itemObj.getString(indexProperty);
        if (!SWCStringUtils.isEmpty(indexValueStr)) {
            BigDecimal indexValue = new BigDecimal(indexValueStr);
            if (compareValue == 1) {
                if (containEquals) {
                    // Example: threshold 10 with growth values 12.5000, 10.0000 and 8 keeps the
                    // first two here; BigDecimal compareTo ignores scale, so 10.0000 equals 10.
                    personIdList = resultList.stream().filter(data -> stringIsNotNull(data.get(dataProperty) + "") &&
                            (new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) > 0 ||
                                    new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) == 0)).map(value ->
                            Long.parseLong(value.get("calpersonid") + "")).collect(Collectors.toList());
                } else {
                    personIdList = resultList.stream().filter(data -> stringIsNotNull(data.get(dataProperty) + "") &&
                            new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) > 0).map(value ->
                            Long.parseLong(value.get("calpersonid") + "")).collect(Collectors.toList());
                }
            } else if (compareValue == -1) {
                if (containEquals) {
                    personIdList = resultList.stream().filter(data -> stringIsNotNull(data.get(dataProperty) + "")
                            && (new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) < 0 ||
                            new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) == 0)).map(value ->
                            Long.parseLong(value.get("calpersonid") + "")).collect(Collectors.toList());
                } else {
                    personIdList = resultList.stream().filter(data -> stringIsNotNull(data.get(dataProperty) + "")
                            && new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) < 0).map(value ->
                            Long.parseLong(value.get("calpersonid") + "")).collect(Collectors.toList());
                }
            } else if (compareValue == 0) {
                personIdList = resultList.stream().filter(data -> stringIsNotNull(data.get(dataProperty) + "") &&
                        new BigDecimal(data.get(dataProperty) + "").compareTo(indexValue) == 0).map(value ->
                        Long.parseLong(value.get("calpersonid") + "")).collect(Collectors.toList());
            }
            indexCount = personIdList.size();
        }
        // Codes containing growth (found past position 0, as in chaingrowthless) store the
        // threshold with a trailing percent sign, e.g. 10 becomes 10%; this stored text is what
        // later runs compare.
        StringBuilder valueStr = new StringBuilder(indexValueStr);
        if (indexProperty.indexOf("growth") > 0) {
            valueStr.append('%');
        }
        indexCountMap.put("indexCode", indexProperty);
        indexCountMap.put("indexCount", indexCount);
        indexCountMap.put("personIdList", personIdList);
        indexCountMap.put("indexValue", valueStr.toString());
        indexCountMap.put("itemId", itemObj.getLong("itemid"));
        indexCountMap.put("checkStatId", checkStatId);
        // Also feeds the item's distinct person set, from which the item count is taken.
        totalPersonList.addAll(personIdList);
        return indexCountMap;
    }

    /**
     * Values reach here through string concatenation, so a missing map value arrives as the text
     * null and must be rejected as well as an empty string.
     */
    private boolean stringIsNotNull(String string) {
        return SWCStringUtils.isNotEmpty(string) && !SWCStringUtils.equals("null", string);
    }

    /**
     * Current-period checks on the calculated value use strict comparisons for less and bigger,
     * unlike the chain and year checks, which include equality.
     */
    private List<Map<String, Object>> assembleCurrentResult(Long checkStatId, Set<Long> totalPersonList,
                                                            DynamicObject itemObj, List<Map<String, Object>> resultList) {
        List<Map<String, Object>> currentResult = new ArrayList<>(3);
        currentResult.add(assembleIndexCountMap(checkStatId, "valueequals", "calvalue", totalPersonList, itemObj, resultList, 0, true));
        currentResult.add(assembleIndexCountMap(checkStatId, "valueless", "calvalue", totalPersonList, itemObj, resultList, -1, false));
        currentResult.add(assembleIndexCountMap(checkStatId, "valuebigger", "calvalue", totalPersonList, itemObj, resultList, 1, false));
        return currentResult;
    }

    /**
     * Resolves the frequency type and the ids of the previous and the twelfth-older period. Chain
     * data is loaded only when a chain flag is set. Year data is loaded only when the frequency
     * type is known and is none of HALF_MONTH, BIWEEKLY, WEEK, DAY or OTHER, so for those types no
     * year fields are derived.
     */
    private void assembleItemChainYearResult(Map<Long, Map<Long, Map<String, Object>>> itemChainYearResult, DynamicObject task,
                                             List<String> checkIndexList, Map<Long, Long> personSalaryfileMap,
                                             Map<Long, Map<Long, BigDecimal>> personCalResultMap, Map<String, List<Long>> itemIdMap) {
        Date curStartDate = task.getDate("startdate");
        String periodType = assembleTaskPeriodType(task.getLong("periodtype.calfrequency.id"));
        Map<String, Long> chainYearPeriodIdMap = new HashMap<>(2);
        try {
            assembleChainDataMap(chainYearPeriodIdMap, task.getLong("periodtype.id"), curStartDate);
        } catch (ParseException exception) {
            logger.error("assembleDateMap_error", exception);
            // A date parse failure is rethrown as a KDException, which saveResultCheckData catches
            // and rolls back.
            throw new KDException(exception, BosErrorCode.parse,
                    ResManager.loadKDString("日期转换失败{0}", "DataReaderCalHelper_1",
                            "swc-hscs-business", exception.getMessage()));
        }
        logger.info("chainYearPeriodIdMap:{}", chainYearPeriodIdMap.toString());
        Map<Long, Map<Long, BigDecimal>> chainResultMap = new HashMap<>(16);
        Map<Long, Map<Long, BigDecimal>> yearResultMap = new HashMap<>(16);
        if (checkIndexList.contains("chainincrease") || checkIndexList.contains("chaingrowth")) {
            assembleItemChainYearData(chainResultMap, personSalaryfileMap, itemIdMap,
                    chainYearPeriodIdMap.get("chainPeriodId"), task);
        }
        if (checkIndexList.contains("yearincrease") || checkIndexList.contains("yeargrowth")) {
            List<String> periodTypeList = Arrays.asList("HALF_MONTH", "BIWEEKLY", "WEEK", "DAY", "OTHER");
            if (SWCStringUtils.isNotEmpty(periodType) && !periodTypeList.contains(periodType)) {
                assembleItemChainYearData(yearResultMap, personSalaryfileMap, itemIdMap,
                        chainYearPeriodIdMap.get("yearPeriodId"), task);
            }
        }
        handleItemResult(personSalaryfileMap, itemChainYearResult, checkIndexList, personCalResultMap, chainResultMap, yearResultMap, itemIdMap);
    }

    /**
     * Reads the type code of the calculation frequency the task's period type points to.
     */
    private String assembleTaskPeriodType(long periodFrequency) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calfrequency");
        DynamicObject periodFrequencyObj = helper.queryOne("type", periodFrequency);
        return periodFrequencyObj.getString("type");
    }

    /**
     * Puts the ids of the previous period and of the period twelve steps back into chainPeriodId
     * and yearPeriodId. Nothing is put when the period type or its entries are missing, or when
     * no period starts on the task start date.
     */
    private void assembleChainDataMap(Map<String, Long> chainYearPeriodIdMap, long periodTypeId,
                                      Date curStartDate) throws ParseException {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter filter = new QFilter("id", "=", periodTypeId);
        DynamicObject object = helper.queryOne("id,entryentity,entrytity.startdate,entrytity.enddate", new QFilter[]{filter});
        Date tmpStartDate = SWCDateTimeUtils.parseDate(curStartDate.toString(), "yyyy-MM-dd");
        if (object == null) {
            return;
        }
        DynamicObjectCollection collection = object.getDynamicObjectCollection("entryentity");
        if (collection == null || collection.size() == 0) {
            return;
        }
        Map<Integer, Long> periodIdByIndex = new HashMap<>(16);
        Map<Date, Integer> periodIndexByStartDate = new HashMap<>(16);
        assembleDateCollectionMap(collection, periodIdByIndex, periodIndexByStartDate);
        // The task start date must equal the start date of one period of this period type.
        Integer index = periodIndexByStartDate.get(tmpStartDate);
        if (index == null) {
            return;
        }
        // Periods are numbered from 1 newest first, so a larger index is an older period. Example:
        // if the task period has index 3, the chain period is index 4 and the year period index
        // 15; an index past the oldest period puts null into the map.
        Long chainPeriodId = periodIdByIndex.get(index + 1);
        Long yearPeriodId = periodIdByIndex.get(index + 12);
        chainYearPeriodIdMap.put("chainPeriodId", chainPeriodId);
        chainYearPeriodIdMap.put("yearPeriodId", yearPeriodId);
    }

    /**
     * Uses the ids of the period type's entries as period ids and orders the periods by start date
     * descending. Start dates are normalised to the day so they match the lookup by task start
     * date; two periods with the same start date keep the later, older index.
     */
    private static void assembleDateCollectionMap(DynamicObjectCollection collection, Map<Integer, Long> periodIdByIndex,
                                                  Map<Date, Integer> periodIndexByStartDate) throws ParseException {
        List<Long> ids = collection.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,startdate,enddate",
                new QFilter[]{filter}, "startdate desc");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Date startDate = dynamicObjects.get(i).getDate("startdate");
            periodIndexByStartDate.put(SWCDateTimeUtils.formatDateToDate(startDate, "yyyy-MM-dd"), i + 1);
            periodIdByIndex.put(i + 1, dynamicObjects.get(i).getLong("id"));
        }
    }

    /**
     * For each person with current values and each configured item (business items first, then
     * salary items), stores the current value, which may be null, and the person id. When both a
     * current and an earlier value exist, it adds the increase as the difference and, for a
     * non-zero earlier value, the growth in percent. Persons with no current value for any item
     * get no entries.
     */
    private void handleItemResult(Map<Long, Long> personSalaryfileMap,
                                  Map<Long, Map<Long, Map<String, Object>>> itemChainYearResult, List<String> checkIndexList,
                                  Map<Long, Map<Long, BigDecimal>> personCalResultMap, Map<Long, Map<Long, BigDecimal>> chainResultMap,
                                  Map<Long, Map<Long, BigDecimal>> yearResultMap, Map<String, List<Long>> itemIdMap) {
        List<Long> bizItemList = itemIdMap.get(CalResultItemEnum.BIZITEM.getCode());
        List<Long> salaryItemList = itemIdMap.get(CalResultItemEnum.SALARYITEM.getCode());
        List<Long> itemIdList = new ArrayList<>(10);
        if (!SWCListUtils.isEmpty(bizItemList)) {
            itemIdList.addAll(bizItemList);
        }
        if (!SWCListUtils.isEmpty(salaryItemList)) {
            itemIdList.addAll(salaryItemList);
        }
        for (Map.Entry<Long, Map<Long, BigDecimal>> entry : personCalResultMap.entrySet()) {
            Long salaryFileId = entry.getKey();
            Long personId = personSalaryfileMap.get(salaryFileId);
            Map<Long, BigDecimal> calMap = entry.getValue();
            Map<Long, BigDecimal> chainValueMap = chainResultMap.get(salaryFileId);
            Map<Long, BigDecimal> yearValueMap = yearResultMap.get(salaryFileId);
            Map<Long, Map<String, Object>> personResultMap = itemChainYearResult.computeIfAbsent(salaryFileId, personResult -> new HashMap<>(16));
            for (Long itemId : itemIdList) {
                Map<String, Object> indexMap = personResultMap.computeIfAbsent(itemId, index -> new HashMap<>(16));
                BigDecimal calValue = calMap.get(itemId);
                indexMap.put("calvalue", calValue);
                indexMap.put("calpersonid", personId);
                if (calValue == null) {
                    continue;
                } else {
                    if (chainValueMap != null && chainValueMap.size() > 0) {
                        //环比
                        BigDecimal chainValue = chainValueMap.get(itemId);
                        if (chainValue != null) {
                            if (checkIndexList.contains("chainincrease")) {
                                BigDecimal chainIncrease = calValue.subtract(chainValue);
                                indexMap.put("chainincrease", chainIncrease);
                            }
                            if (checkIndexList.contains("chaingrowth") && chainValue.compareTo(BigDecimal.ZERO) != 0) {
                                // Growth is (current minus previous) divided by the absolute
                                // previous value, rounded half up to 4 decimals, times 100.
                                // Example: 110 against 100 gives 0.1000 and then 10.0000; -25
                                // against -50 gives 25/50, so 50.0000, still a rise because the
                                // divisor is made positive.
                                BigDecimal chainGrowth = calValue.subtract(chainValue).divide(chainValue.abs(), 4, 4)
                                        .multiply(BigDecimal.valueOf(100));
                                indexMap.put("chaingrowth", chainGrowth);
                            }
                        }
                    }
                    if (yearValueMap != null && yearValueMap.size() > 0) {
                        //同比
                        BigDecimal yearValue = yearValueMap.get(itemId);
                        if (yearValue != null) {
                            if (checkIndexList.contains("yearincrease")) {
                                BigDecimal yearIncrease = calValue.subtract(yearValue);
                                indexMap.put("yearincrease", yearIncrease);
                            }
                            if (checkIndexList.contains("yeargrowth") && yearValue.compareTo(BigDecimal.ZERO) != 0) {
                                BigDecimal yearGrowth = calValue.subtract(yearValue).divide(yearValue.abs(), 4, 4)
                                        .multiply(BigDecimal.valueOf(100));
                                indexMap.put("yeargrowth", yearGrowth);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used for both the previous and the twelfth-older period; the first parameter receives the
     * values of whichever period is passed. It finds tasks of the same payroll group, scene,
     * period and currency, then the person records in them whose salary file is in this run.
     * Amounts are keyed by salary file id and item id.
     */
    private void assembleItemChainYearData(Map<Long, Map<Long, BigDecimal>> chainResultMap, Map<Long, Long> personSalaryfileMap,
                                           Map<String, List<Long>> itemIdMap, Long periodId, DynamicObject task) {
        long payRollGroup = task.getLong("payrollgroup.id");
        long payRollScene = task.getLong("payrollscene.id");
        long currency = task.getLong("payrollgroupv.currency.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("payrollgroup", "=", payRollGroup);
        taskFilter.and("payrollscene", "=", payRollScene);
        taskFilter.and("period", "=", periodId);
        taskFilter.and("payrollgroupv.currency", "=", currency);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id", new QFilter[]{taskFilter});
        if (taskObjs.size() == 0) {
            logger.info("taskObjs.size is 0");
            return;
        }
        List<Long> taskIdList = taskObjs.stream().map(value -> value.getLong("id")).collect(Collectors.toList());
        helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("caltask", "in", taskIdList);
        personFilter.and("salaryfile", "in", personSalaryfileMap.keySet());
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,calresultid,salaryfile.id",
                new QFilter[]{personFilter});
        if (personObjs.size() == 0) {
            logger.info("personObjs.size is 0");
            return;
        }
        // Only persons with a positive calculation result id are kept, mapped from that id to
        // their salary file; two records with the same result id make toMap throw.
        Map<Long, Long> personResultIdMap = personObjs.stream().filter(person -> person.getLong("calresultid") > 0L).collect(
                Collectors.toMap(key -> key.getLong("calresultid"), value -> value.getLong("salaryfile.id")));
        List<Long> salaryItemList = itemIdMap.get(CalResultItemEnum.SALARYITEM.getCode());
        if (!SWCListUtils.isEmpty(salaryItemList)) {
            DynamicObjectCollection slEntryList = getCalTableEntryItemData(personResultIdMap.keySet(), salaryItemList);
            assembleCaltableEntryData(personResultIdMap, chainResultMap, slEntryList);
        }
        List<Long> bizItemList = itemIdMap.get(CalResultItemEnum.BIZITEM.getCode());
        if (!SWCListUtils.isEmpty(bizItemList)) {
            DynamicObjectCollection bsEntryList = getCalTableBsEntryItemData(personResultIdMap.keySet(), bizItemList);
            assembleBizEntryData(personResultIdMap, chainResultMap, bsEntryList);
        }
        logger.info("chainResultMap:{}", chainResultMap.toString());
    }

    /**
     * Looks up calculation table rows by the persons' result ids, restricted to the configured
     * business items, and returns each row's item id and amount.
     */
    private DynamicObjectCollection getCalTableBsEntryItemData(Set<Long> caltableIds, List<Long> bizItemList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String fields = "id,hsas_calbsentry.bizitem.id,hsas_calbsentry.bscalamountvalue";
        QFilter filter = new QFilter("id", "in", caltableIds);
        filter.and("hsas_calbsentry.bizitem.id", "in", bizItemList);
        return helper.queryOriginalCollection(fields, new QFilter[]{filter});
    }

    /**
     * Same lookup for salary item amounts in the calculation table entries.
     */
    private DynamicObjectCollection getCalTableEntryItemData(Set<Long> caltableIds, List<Long> salaryItemList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String fields = "id,hsas_caltableentry.salaryitem.id,hsas_caltableentry.calamountvalue";
        QFilter filter = new QFilter("id", "in", caltableIds);
        filter.and("hsas_caltableentry.salaryitem.id", "in", salaryItemList);
        return helper.queryOriginalCollection(fields, new QFilter[]{filter});
    }

    /**
     * Adds amounts per salary file and salary item, a null amount counting as zero. Example: two
     * tasks in the same period giving 300 and 200 for one item store 500. The inner map is put
     * back each time, since getOrDefault does not store a new map.
     */
    private void assembleCaltableEntryData(Map<Long, Long> personResultIdMap,
                                           Map<Long, Map<Long, BigDecimal>> resultMap, DynamicObjectCollection slEntryList) {
        if (slEntryList.size() == 0) {
            return;
        }
        for (DynamicObject obj : slEntryList) {
            Map<Long, BigDecimal> itemDataMap = resultMap.getOrDefault(personResultIdMap.get(obj.getLong("id")), new HashMap<>(16));
            BigDecimal value = obj.getBigDecimal("hsas_caltableentry.calamountvalue") == null ? BigDecimal.ZERO :
                    obj.getBigDecimal("hsas_caltableentry.calamountvalue");
            BigDecimal existValue = itemDataMap.get(obj.getLong("hsas_caltableentry.salaryitem.id"));
            if (existValue == null) {
                existValue = BigDecimal.ZERO;
            }
            itemDataMap.put(obj.getLong("hsas_caltableentry.salaryitem.id"), value.add(existValue));
            resultMap.put(personResultIdMap.get(obj.getLong("id")), itemDataMap);
        }
    }

    /**
     * Same summing as for salary items, applied to business item amounts.
     */
    private void assembleBizEntryData(Map<Long, Long> personResultIdMap,
                                      Map<Long, Map<Long, BigDecimal>> resultMap, DynamicObjectCollection bsEntryList) {
        if (bsEntryList.size() == 0) {
            return;
        }
        for (DynamicObject obj : bsEntryList) {
            Map<Long, BigDecimal> itemDataMap = resultMap.getOrDefault(personResultIdMap.get(obj.getLong("id")), new HashMap<>(16));
            BigDecimal value = obj.getBigDecimal("hsas_calbsentry.bscalamountvalue") == null ? BigDecimal.ZERO :
                    obj.getBigDecimal("hsas_calbsentry.bscalamountvalue");
            BigDecimal existValue = itemDataMap.get(obj.getLong("hsas_calbsentry.bizitem.id"));
            if (existValue == null) {
                existValue = BigDecimal.ZERO;
            }
            itemDataMap.put(obj.getLong("hsas_calbsentry.bizitem.id"), value.add(existValue));
            resultMap.put(personResultIdMap.get(obj.getLong("id")), itemDataMap);
        }
    }

    /**
     * Salary values come from the calculation results and business values from the temp result
     * maps, both limited to persons in successCalMap and to configured items. A later row for the
     * same salary file and item replaces the earlier one.
     */
    private Map<Long, Map<Long, BigDecimal>> assembleCalItemResult(List<CalResultVO> calResultList,
                                                                   Map<Long, DynamicObject> successCalMap, List<Map<String, Object>> tempResultList,
                                                                   Map<String, List<Long>> itemIdMap) {
        Map<Long, Map<Long, BigDecimal>> personCalResultMap = new HashMap<>(16);
        List<Long> bizItemList = itemIdMap.get(CalResultItemEnum.BIZITEM.getCode());
        List<Long> salaryItemList = itemIdMap.get(CalResultItemEnum.SALARYITEM.getCode());
        if (!SWCListUtils.isEmpty(salaryItemList)) {
            for (CalResultVO calResult : calResultList) {
                Long calPersonId = calResult.getCalPersonId();
                if (!successCalMap.containsKey(calPersonId)) {
                    continue;
                }
                long salaryFileId = successCalMap.get(calPersonId).getLong("salaryfile.id");
                if (salaryItemList.contains(calResult.getSalaryItemId())) {
                    Map<Long, BigDecimal> calResultMap = personCalResultMap.computeIfAbsent(salaryFileId, value -> new HashMap<>(16));
                    calResultMap.put(calResult.getSalaryItemId(), calResult.getCalAmountValue());
                }
            }
        }
        if (!SWCListUtils.isEmpty(bizItemList)) {
            for (Map<String, Object> result : tempResultList) {
                Long personId = (Long) result.get("calPersonId");
                if (!successCalMap.containsKey(personId)) {
                    continue;
                }
                long salaryFileId = successCalMap.get(personId).getLong("salaryfile.id");
                // Only business-item rows with the amount show type and a configured item id are
                // kept; the item result is parsed from its text form into a BigDecimal.
                if (SWCStringUtils.equals(KEY_BIZITEM, result.get("itemEnum") + "") &&
                        SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), result.get(KEY_DATASHOWTYPE) + "") &&
                        bizItemList.contains(result.get("itemId"))) {
                    Map<Long, BigDecimal> calResultMap = personCalResultMap.computeIfAbsent(salaryFileId, value -> new HashMap<>(16));
                    calResultMap.put((Long) result.get("itemId"), new BigDecimal(result.get("itemResult") + ""));
                }
            }
        }
        return personCalResultMap;
    }

    /**
     * Groups configured item ids by item type code; entries whose type is neither SL nor BS go
     * under a null key and are ignored later.
     */
    private Map<String, List<Long>> assembleCheckItemMap(DynamicObjectCollection itemEntryObjs) {
        Map<String, List<Long>> itemMap = new HashMap<>(16);
        for (DynamicObject obj : itemEntryObjs) {
            String itemType = assembleItemTypeByName(obj.getString("itemtype"));
            List<Long> itemIdList = itemMap.computeIfAbsent(itemType, value -> new ArrayList<>(10));
            itemIdList.add(obj.getLong("itemid"));
        }
        return itemMap;
    }

    private String assembleItemTypeByName(String itemType) {
        if (SWCStringUtils.equals("SL", itemType)) {
            return CalResultItemEnum.SALARYITEM.getCode();
        }
        if (SWCStringUtils.equals("BS", itemType)) {
            return CalResultItemEnum.BIZITEM.getCode();
        }
        return null;
    }

    /**
     * Enabled index flags in a fixed order; later steps test membership only.
     */
    private List<String> assembleCheckIndexList(DynamicObject checkSchemeObj) {
        List<String> list = new ArrayList<>(5);
        if (checkSchemeObj.getBoolean("chainincrease")) {
            list.add("chainincrease");
        }
        if (checkSchemeObj.getBoolean("chaingrowth")) {
            list.add("chaingrowth");
        }
        if (checkSchemeObj.getBoolean("yearincrease")) {
            list.add("yearincrease");
        }
        if (checkSchemeObj.getBoolean("yeargrowth")) {
            list.add("yeargrowth");
        }
        return list;
    }

    /**
     * Removes the index-person rows of the given persons and then corrects the task's statistics.
     * If the items in the stored stats differ from the current scheme's items and the calculation
     * type is onlyPreTaxCal or afterTaxCal, all stats and person rows of the task's check stats
     * are deleted. Otherwise each stored count is lowered by the number of removed persons, and
     * stats of index kinds now switched off are deleted.
     */
    public void deleteCheckDataAndReCount(List<Long> calPersonIdList, String calType, Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexperson");
        QFilter personFilter = new QFilter("personid", "in", calPersonIdList);
        DynamicObjectCollection indexPersonObjs = helper.queryOriginalCollection("checkstatid,itemid,indexcode,personid",
                new QFilter[]{personFilter});
        if (SWCListUtils.isEmpty(indexPersonObjs)) {
            return;
        }
        // Grouped before the delete, because the counts to subtract come from these rows.
        Map<String, List<Long>> personMap = assembleExistIndexPersonMap(indexPersonObjs);
        helper.deleteByFilter(new QFilter[]{personFilter});
        List<Long> checkStatsIdList = new ArrayList<>(10);
        List<Long> checkItemIdList = new ArrayList<>(10);
        List<String> needDeleteIndexList = new ArrayList<>(10);
        assembleCheckIndexItemList(checkStatsIdList, taskId, checkItemIdList, needDeleteIndexList);
        List<String> calTypeList = Arrays.asList("onlyPreTaxCal", "afterTaxCal");
        List<Long> itemIdList = assembleCheckSchemeItemList(taskId);
        boolean check = checkItemDiff(checkItemIdList, itemIdList);
        if (!check && calTypeList.contains(calType)) {
            logger.info("deleteCheckIndexStatData");
            deleteCheckIndexStatData(checkStatsIdList);
        } else {
            logger.info("updateCheckIndexStatData");
            updateCheckIndexStatData(personMap, taskId);
            if (!SWCListUtils.isEmpty(needDeleteIndexList)) {
                logger.info("deleteCheckIndexData,needDeleteIndexList:{}", needDeleteIndexList.toString());
                deleteCheckIndexData(needDeleteIndexList, checkStatsIdList);
            }
        }
    }

    /**
     * Deletes stats rows with any of the given codes under any of the task's check stats.
     */
    private void deleteCheckIndexData(List<String> needDeleteIndexList, List<Long> checkStatsIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter filter = new QFilter("checkstatid", "in", checkStatsIdList);
        filter.and("indexcode", "in", needDeleteIndexList);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * True only when both lists have the same size and every scheme item appears in the stored
     * list. Example: stored [1,2] with scheme [2,1] is true; stored [1,2] with scheme [1,3] is
     * false. The stored list has no duplicates, so a scheme listing one item twice gives false.
     */
    private boolean checkItemDiff(List<Long> checkItemIdList, List<Long> itemIdList) {
        logger.info("checkItemIdList:{},itemIdList:{}", checkItemIdList.toString(), itemIdList.toString());
        if (checkItemIdList.size() != itemIdList.size()) {
            return false;
        }
        for (Long itemId : itemIdList) {
            if (!checkItemIdList.contains(itemId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the first task row and the first check scheme found for that payroll group and scene;
     * without either, an empty list is returned.
     */
    private List<Long> assembleCheckSchemeItemList(Long taskId) {
        List<Long> itemIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("payrollgroup.id,payrollscene.id",
                new QFilter[]{filter});
        if (SWCListUtils.isEmpty(taskObjs)) {
            return itemIdList;
        }
        long payrollgroupId = taskObjs.get(0).getLong("payrollgroup.id");
        long payrollsceneId = taskObjs.get(0).getLong("payrollscene.id");
        helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
        QFilter filter1 = new QFilter("payrollgroup.id", "=", payrollgroupId);
        filter1.and("payrollscene.id", "=", payrollsceneId);
        DynamicObject[] checkSchemeObjs = helper.query("valueentry,valueentry.itemid", new QFilter[]{filter1});
        if (checkSchemeObjs == null || checkSchemeObjs.length == 0) {
            return itemIdList;
        }
        DynamicObjectCollection itemEntryObjs = checkSchemeObjs[0].getDynamicObjectCollection("valueentry");
        if (SWCListUtils.isEmpty(itemEntryObjs)) {
            return itemIdList;
        }
        for (DynamicObject itemObj : itemEntryObjs) {
            itemIdList.add(itemObj.getLong("itemid"));
        }
        return itemIdList;
    }

    /**
     * The same check stat filter is applied to both stats and person rows, so all statistics of
     * these check stats are removed.
     */
    private void deleteCheckIndexStatData(List<Long> checkStatsIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter filter = new QFilter("checkstatid", "in", checkStatsIdList);
        helper.deleteByFilter(new QFilter[]{filter});
        helper = new SWCDataServiceHelper("hsas_checkindexperson");
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Fills the task's check stat ids, the distinct item ids in their stats and the index codes to
     * delete. Each missing step returns early, leaving later lists empty; an empty item list then
     * differs from any non-empty scheme item list in checkItemDiff.
     */
    private void assembleCheckIndexItemList(List<Long> checkStatsIdList, Long taskId, List<Long> checkItemIdList,
                                            List<String> needDeleteIndexList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkretstats");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        DynamicObjectCollection objects = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(objects)) {
            return;
        }
        for (DynamicObject obj : objects) {
            checkStatsIdList.add(obj.getLong("id"));
        }
        helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter statsFilter = new QFilter("checkstatid", "in", checkStatsIdList);
        DynamicObjectCollection statsItemObjs = helper.queryOriginalCollection("itemid,indexcode", new QFilter[]{statsFilter});
        if (SWCListUtils.isEmpty(statsItemObjs)) {
            return;
        }
        Set<Long> itemIdSet = new HashSet<>(16);
        Set<String> indexCodeSet = new HashSet<>(16);
        for (DynamicObject itemObj : statsItemObjs) {
            itemIdSet.add(itemObj.getLong("itemid"));
            indexCodeSet.add(itemObj.getString("indexcode"));
        }
        checkItemIdList.addAll(itemIdSet);
        helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("payrollgroup.id,payrollscene.id",
                new QFilter[]{taskFilter});
        if (SWCListUtils.isEmpty(taskObjs)) {
            return;
        }
        long payrollgroupId = taskObjs.get(0).getLong("payrollgroup.id");
        long payrollsceneId = taskObjs.get(0).getLong("payrollscene.id");
        helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
        QFilter schemeFilter = new QFilter("payrollgroup.id", "=", payrollgroupId);
        schemeFilter.and("payrollscene.id", "=", payrollsceneId);
        DynamicObject checkSchemeObj = helper.queryOne("chainincrease,chaingrowth,yearincrease,yeargrowth",
                new QFilter[]{schemeFilter});
        if (checkSchemeObj == null) {
            return;
        }
        assembleNeedDeleteIndexList(needDeleteIndexList, indexCodeSet, checkSchemeObj);
    }

    /**
     * For each flag now off whose codes still appear in the stored stats, both its less and its
     * bigger codes are marked for deletion.
     */
    private void assembleNeedDeleteIndexList(List<String> needDeleteIndexList, Set<String> indexCodeSet,
                                             DynamicObject checkSchemeObj) {
        if (!checkSchemeObj.getBoolean("chainincrease") &&
                checkContainIndex(indexCodeSet, "chainincrease")) {
            needDeleteIndexList.addAll(Arrays.asList("chainincreaseless", "chainincreasebigger"));
        }
        if (!checkSchemeObj.getBoolean("chaingrowth") &&
                checkContainIndex(indexCodeSet, "chaingrowth")) {
            needDeleteIndexList.addAll(Arrays.asList("chaingrowthless", "chaingrowthbigger"));
        }
        if (!checkSchemeObj.getBoolean("yearincrease") &&
                checkContainIndex(indexCodeSet, "yearincrease")) {
            needDeleteIndexList.addAll(Arrays.asList("yearincreaseless", "yearincreasebigger"));
        }
        if (!checkSchemeObj.getBoolean("yeargrowth") &&
                checkContainIndex(indexCodeSet, "yeargrowth")) {
            needDeleteIndexList.addAll(Arrays.asList("yeargrowthless", "yeargrowthbigger"));
        }
    }

    /**
     * Prefix match, so chainincrease matches the stored codes chainincreaseless and
     * chainincreasebigger.
     */
    private boolean checkContainIndex(Set<String> indexCodeSet, String indexCode) {
        for (String code : indexCodeSet) {
            if (code.startsWith(indexCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts removed persons from stored counts under the same per-task lock as the additions;
     * on timeout nothing is subtracted, and errors are logged without being rethrown.
     */
    private void updateCheckIndexStatData(Map<String, List<Long>> personMap, Long taskId) {
        DLock lock = DLock.create("updateCheckIndexStatData_lockKey_" + taskId);
        try {
            if (lock.tryLock(60000)) {
                List<Object[]> updateParamList = assembleUpdateCheckIndexStatParams(personMap);
                String updateCheckIndexStatSql = "update t_hsas_checkindexstats set findexcount = findexcount - ? where fcheckstatid = ? and fitemid = ? and findexcode = ? ";
                if (!SWCListUtils.isEmpty(updateParamList)) {
                    SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateCheckIndexStatSql, updateParamList);
                }
            } else {
                logger.error("获取分布式锁超时");
            }
        } catch (Exception exception) {
            logger.error("updateCheckIndexStatData error", exception);
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Keys are checkStatId-itemId-indexCode, e.g. 10-1001-valueless with two persons gives
     * parameters 2, 10, 1001 and valueless in the SQL placeholder order.
     */
    private List<Object[]> assembleUpdateCheckIndexStatParams(Map<String, List<Long>> personMap) {
        List<Object[]> dataList = new ArrayList<>(10);
        for (Map.Entry<String, List<Long>> entry : personMap.entrySet()) {
            String[] split = entry.getKey().split("-");
            List<Long> personIds = entry.getValue();
            Object[] updateParam = {personIds.size(), Long.valueOf(split[0]), Long.valueOf(split[1]), split[2]};
            dataList.add(updateParam);
        }
        return dataList;
    }

    /**
     * Groups the removed person ids by the checkStatId-itemId-indexCode key their counts are
     * stored under.
     */
    private Map<String, List<Long>> assembleExistIndexPersonMap(DynamicObjectCollection indexPersonObjs) {
        Map<String, List<Long>> personMap = new HashMap<>(16);
        for (DynamicObject obj : indexPersonObjs) {
            StringBuilder keyStr = new StringBuilder();
            String key = keyStr.append(obj.getLong("checkstatid")).append('-').append(obj.getLong("itemid"))
                    .append('-').append(obj.getString("indexcode")).toString();
            List<Long> personList = personMap.computeIfAbsent(key, value -> new ArrayList<>(10));
            personList.add(obj.getLong("personid"));
        }
        return personMap;
    }

    /**
     * 删除不再提示的检查方案数据
     *
     * @param calTaskId 核算任务主键
     */
    public void delCheckNotPromptData(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarychecknotprompt");
        QFilter filter = new QFilter("caltaskid", "=", calTaskId);
        helper.deleteByFilter(new QFilter[]{filter});
    }
}
