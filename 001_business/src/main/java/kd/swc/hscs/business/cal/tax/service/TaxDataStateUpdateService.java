/*
 * Reacts to tax-side status changes for payroll calculation persons. checkAndUpdateTaxState groups
 * the reported person ids per calculation task and keeps only the statuses it acts on. It then
 * asks the sitcs IndividualTaxCalService for each person's current data status and maps that
 * status onto the calperson's taxstatus and calstatus. In one new transaction it saves the persons
 * and any calculation details it finished. Returned persons that were not yet pre-calculated are
 * handed to a lock-guarded cancel-calculation run, and persons whose status asks for a re-pull get
 * tax data pulled asynchronously, one worker task per calculation batch.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class TaxDataStateUpdateService {

    private static final Log log = LogFactory.getLog(TaxDataStateUpdateService.class);
    /**
     * Reserved entry in the incoming params map that carries the operation key rather than a task
     * number; it becomes part of the cancel lock key and the cancel cache key.
     */
    private static final String OPERATEKEY = "__operateKey__";
    /**
     * Shared pool of four threads that runs the asynchronous tax-data pulls started by
     * autoPullTaxData.
     */
    private static final ExecutorService PULLTAXDATA_POOL = ThreadPools.newExecutorService("PULLTAXDATA_POOL", 4);
    /**
     * Cache entry under which the cancel-calculation record id is kept, so later cancels for the
     * same operation key and task reuse that record.
     */
    private static final String CAL_RECORD_ID = "calRecordId";


    /**
     * 拉取个税数据状态变化
     * @param params
     *      calTaskNumber : {"个税状态":["calpersonid1","calpersonid2"]}
     */
    public void checkAndUpdateTaxState(Map<String, Object> params) {
        // Each remaining params entry is keyed by a task number and holds a map from tax status
        // code to calperson ids; every task's ids are merged and sent through taxDataStateUpdate
        // separately.
        CalUtils.printLog("checkAndUpdateTaxState params==>", params);
        if (params == null || params.size() == 0) {
            log.info("checkAndUpdateTaxState params is empty");
            return;
        }
        // The operate key is removed before keySet is read, so it is never queried as a task
        // number or iterated as a task entry.
        String operateKey = (String) params.remove(OPERATEKEY);
        Map<Long, DynamicObject> calTaskMap = getCalTaskMap(params.keySet());
        List<String> calPersonIdList = null;
        int state = 0;
        Map<String, Set<String>> stateMap = null;
        for (Entry<String, Object> entry : params.entrySet()) {
            stateMap = (Map<String, Set<String> >)entry.getValue();
            if (stateMap == null || stateMap.size() == 0) {
                continue;
            }
            calPersonIdList = new ArrayList<>(10);
            for (Entry<String, Set<String>> stateEntry : stateMap.entrySet()) {
                // Status keys must be numeric strings, or parseInt throws and the rest of the
                // batch stops.
                state = Integer.parseInt(stateEntry.getKey());
                if (checkTaxState(state) && stateEntry.getValue() != null) {
                    calPersonIdList.addAll(stateEntry.getValue());
                }
            }
            // A task whose statuses all fail checkTaxState, or whose id sets are null, adds no ids
            // and is skipped.
            if (SWCListUtils.isEmpty(calPersonIdList)) {
                log.info("checkAndUpdateTaxState,calTaskNumber:{},calPersonIdList is empty.", entry.getKey());
                continue;
            }
            taxDataStateUpdate(calPersonIdList, calTaskMap, operateKey);
        }

    }

    /**
     * check tax state is required
     * @param state tax state code
     * @return true if is required
     */
    private boolean checkTaxState(int state) {
        // Accepts BACK, plus every code from REFER through FEEDBACK inclusive; the enum codes are
        // strings, so each bound is parsed to an int before comparing.
        if (state == Integer.parseInt(TaxDataBizStatusEnum.BACK.getCode()) || (state >= Integer.parseInt(TaxDataBizStatusEnum.REFER.getCode()) && state <= Integer.parseInt(TaxDataBizStatusEnum.FEEDBACK.getCode()))) {
            return true;
        }
        return false;
    }

    /**
     * update tax state
     * @param calPersonIdList calperson
     */
    private void taxDataStateUpdate(List<String> calPersonIdList, Map<Long, DynamicObject> calTaskMap, String operateKey) {
        DynamicObject[] calPersonArray = getCalPersonList(calPersonIdList);
        if (calPersonArray == null || calPersonArray.length == 0) {
            log.info("Query calPerson is null");
            return;
        }
        // The task is taken from the first queried person only, so the ids passed in are expected
        // to belong to one task, as checkAndUpdateTaxState groups them per task entry.
        DynamicObject calPerson = calPersonArray[0];
        DynamicObject calTask = calTaskMap.get(calPerson.getLong("caltask.id"));

        //调用个税接口获取数据状态
        Map<String, Object> dataMap = this.invokeSitGetDataStatusInteface(calTask, calPersonIdList);
        // A null result means the remote call reported failure or returned no data; nothing is
        // saved in that case.
        if (dataMap == null) {
            return;
        }
        //更新calperson与caltable的数据
        updateCalTableTaxState(dataMap, calPersonArray, calTask, operateKey);
    }

    private Map<String, Object> invokeSitGetDataStatusInteface(DynamicObject calTask, List<String> calPersonIdList) {
        // The request carries the task's country id and pay date alongside the calperson id
        // strings, with srcType fixed to "1" and the current language tag.
        String countryId = String.valueOf(calTask.getLong("country.id"));
        Date payDate = calTask.getDate("paydate");
        //构造请求的参数
        Map<String, Object> request = new HashMap<>(4);
        request.put("srcType", "1");
        request.put("langCode", Lang.get().getLangTag());
        request.put("data", calPersonIdList);
        request.put("country", countryId);
        request.put("payDate", payDate);
        CalUtils.printLog("getDataStatus request==>", request);
        Map<String, Object> responese = (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "getDataStatus", new Object[] {request });
        CalUtils.printLog("getDataStatus responese==>", responese);
        Boolean success = (Boolean)responese.get("success");
        // The success flag gates the data; on failure the service message is logged and null is
        // returned.
        if (!success) {
            log.error("getDataStatus error,msg= {}", responese.get("message"));
            return null;
        }
        // Each value of the returned data map is itself a map holding srcDataKey and dataStatus;
        // updateCalTableTaxState reads those two fields.
        Map<String, Object> dataMap = (Map<String, Object>)responese.get("data");
        if (dataMap == null || dataMap.size() == 0) {
            log.error("getDataStatus interface data is null");
            return null;
        }
        return dataMap;
    }

    /**
     * The order of the checks matters: BACK and FEEDBACK are matched exactly first, then the two
     * half-open ranges [REFER, LOCK) and [LOCK, FEEDBACK) are tried. Any other code gives null,
     * and the person is then left unchanged.
     */
    private String getTaxState(int state) {
        //退回
        if (state == Integer.parseInt(TaxDataBizStatusEnum.BACK.getCode())) {
            return TaxStateEnum.UNPUSH.getCode();
        }
        //反馈计算
        if (state == Integer.parseInt(TaxDataBizStatusEnum.FEEDBACK.getCode())) {
            return TaxStateEnum.GOBACK.getCode();
        }
        if (state >= Integer.parseInt(TaxDataBizStatusEnum.REFER.getCode()) && state < Integer.parseInt(TaxDataBizStatusEnum.LOCK.getCode())) {
            return TaxStateEnum.QUOTE.getCode();
        }
        //锁定
        if (state >= Integer.parseInt(TaxDataBizStatusEnum.LOCK.getCode()) && state < Integer.parseInt(TaxDataBizStatusEnum.FEEDBACK.getCode())) {
            return TaxStateEnum.LOCKED.getCode();
        }
        return null;
    }


    public void updateCalTableTaxState(Map<String, Object> dataMap, DynamicObject[] calPersonObjs, DynamicObject calTask, String operateKey) {
        // Maps each calperson id to its reported dataStatus; entries with an empty status are
        // dropped, so those persons are skipped later.
        Map<Long, String> tempMap = new HashMap<>(16);
        Map<String, Object> tempDataMap = null;
        for (Entry<String, Object> entry : dataMap.entrySet()) {
            tempDataMap =( Map<String, Object> )entry.getValue();
            String srcDataKey = (String)tempDataMap.get("srcDataKey");
            String dataState = (String)tempDataMap.get("dataStatus");
            if (SWCStringUtils.isEmpty(dataState)) {
                continue;
            }
            // srcDataKey comes back as the calperson id string that was sent in the request, so it
            // is parsed to Long to match person.getLong("id").
            tempMap.put(Long.valueOf(srcDataKey), dataState);
        }
        Long calTaskId = calTask.getLong("id");
        //反馈计算需要拉取,已退回需要撤销本次计算或更新计算结果数据
        List<Long> pullIdList = new ArrayList<>(calPersonObjs.length);
        List<Long> returnIdList = new ArrayList<>(calPersonObjs.length);
        List<Long> cancelPushIdList = new ArrayList<>(calPersonObjs.length);
        List<Long> personIndexIdList = new ArrayList<>(calPersonObjs.length);
        // Sorts the persons into the pull, return, cancel and mutex-cleanup lists while setting
        // new status values on the person objects in memory.
        dealCalPersonData(calPersonObjs, tempMap, pullIdList, returnIdList, cancelPushIdList, personIndexIdList);

        //处理计算进度
        DynamicObject record = getRecordData(calTaskId);
        DynamicObject[] calDetails = null;
        // Only returned persons that had been pre-calculated need their in-progress details
        // closed.
        if (!SWCListUtils.isEmpty(returnIdList)) {
            calDetails = dealCalProgress(calTaskId, returnIdList, record);
        }
        // A new transaction isolates these writes from any caller transaction; an exception marks
        // it for rollback, and it is always closed in finally.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            // Every queried person is saved, including those dealCalPersonData left untouched.
            helper.update(calPersonObjs);
            if (calDetails != null && calDetails.length > 0 && record != null) {
                helper.setEntityName("hsas_caldetail");
                helper.update(calDetails);
                //更新计算进度
                long recordId = record.getLong("id");
                int size = calDetails.length;
                // The progress cache is keyed per record id, for example
                // CACHE_SWC_CAL_PROGRESS_KEY_123 for record 123.
                String cacheKey = String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId);
                ISWCAppCache calProgressAppCache = SWCAppCache.get(cacheKey);
                this.updateCalProgress(recordId, size, calProgressAppCache);
                // The details closed here are counted as finished; when CalUtils reports the
                // record complete, the payroll task's calculation operation is released.
                boolean isCalFinish = CalUtils.updateCalRecord(size, 0, 0, recordId);
                if (isCalFinish) {
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL
                        .getOperationKey());
                }
                // Removes the salary-calculation mutex entries for the returned persons' person
                // index ids so they can be calculated again.
                CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
            }
        } catch (Exception e) {
            log.error("update fail", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        //调用撤销计算
        if (cancelPushIdList.size() > 0) {
            this.cancelCal(calTask, cancelPushIdList, operateKey);
        }
        //自动拉取个税数据
        if (pullIdList.size() > 0) {
            this.autoPullTaxData(calTaskId, pullIdList, record);
        }
    }

    /**
     * cancel Calculation
     * @param calTask cal task
     * @param calPersonIdList cal person id list
     */
    private void cancelCal(DynamicObject calTask, List<Long> calPersonIdList, String operateKey) {
        Long calTaskId = calTask.getLong("id");
        // The lock is scoped to one operation key and one task, so concurrent cancels for the same
        // pair create at most one cancel record.
        String lockKey = "_swcCancelCal_" + operateKey + '_' + calTaskId;
        Long calRecordId = null;
        try (DLock lock = DLock.create(lockKey)) {
            // Waits up to 60 seconds; if the lock is not obtained, calRecordId stays null and the
            // cancel is only logged as an error.
            if (lock.tryLock(60 * 1000)) {
                //创建record
                String cancelKey = String.format(Locale.ROOT, "SWC_CANCELCAL_FROM_TAX_%s_%s", operateKey, calTaskId);
                ISWCAppCache cancelAppCache = SWCAppCache.get(cancelKey);
                // A cached id means an earlier call with the same operation key and task already
                // created the cancel record, so only its counts are raised.
                calRecordId = (Long)cancelAppCache.get(CAL_RECORD_ID, Long.class);
                if (calRecordId == null) {
                    // The first call builds a new record, an "uncal" request in DOING status and a
                    // cached copy of the person ids, then caches the record id for later calls.
                    calRecordId = DB.genLongId("t_hsas_calrecord");
                    int salaryItemCount = assembleSalaryItemCount(calTask.getLong("calrulev.id"));
                    saveCalRecordData(calTaskId, calPersonIdList.size(), salaryItemCount, calRecordId);
                    //保存request
                    CalRequestHelper.saveCalRequest(calTaskId, calPersonIdList.size(), "uncal", CalRequestStatusEnum.DOING.getCode(), calRecordId, null);
                    //缓存计算人员信息
                    String key = String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId);
                    SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId)).put(key, calPersonIdList);
                    cancelAppCache.put(CAL_RECORD_ID, calRecordId);
                } else {
                    updateCalRecordCount(calRecordId, calPersonIdList.size());
                }
            }
        } catch (Exception ex) {
            log.error("cancelCal from tax error,", ex);
            // Any failure while preparing the record clears the id, so the rollback below is not
            // started.
            calRecordId = null;
        }
        if (calRecordId != null) {
            log.info("rollBackCal start,recordId = {}", calRecordId);
            //获取计算任务信息
            DynamicObject calTaskObj = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
            //启动cancelcal
            RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
            // Runs the "cancelcal" rollback for these persons under the record, then refreshes the
            // payroll task status and deletes the task's accumulation references.
            rollBackCalFilterService.rollBackCal(calTaskObj, calPersonIdList, calRecordId, "cancelcal", null);
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            PayrollTaskHelper.delTaskAndAccRef(calTaskId);
            //清空缓存
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
                    .remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId));
            log.info("rollBackCal end,recordId = {}", calRecordId);
        } else {
            log.error("cancelCal from tax,calRecordId is null");
        }
    }

    /**
     *  update record total count
     * @param calRecordId calrecord
     * @param count count
     */
    private void updateCalRecordCount(Long calRecordId, int count) {
        log.info("updateCalRecordCount start");
        // Locked per record for up to two minutes so concurrent increments do not overwrite each
        // other's totals.
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(2 * 60 * 1000)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
                DynamicObject calRecord = helper.queryOne("id,totalcount", new QFilter[] {new QFilter("id", "=", calRecordId) });
                if (calRecord != null) {
                    // Adds to the stored totals, for example totalcount 5 plus count 3 gives 8;
                    // the request row found by its calrecord link gets the same increment.
                    calRecord.set("totalcount", calRecord.getInt("totalcount") + count);
                    helper.updateOne(calRecord);
                }
                //更新request count
                helper.setEntityName("hsas_calrequest");
                DynamicObject calRequest = helper.queryOne("id,count", new QFilter("calrecord", "=", calRecordId).toArray());
                if (calRequest != null) {
                    calRequest.set("count", calRequest.getInt("count") + count);
                    helper.updateOne(calRequest);
                }
            }
        } catch (Exception ex) {
            log.error("updateCalRecordCount error,", ex);
        }
        log.info("updateCalRecordCount end");
    }

    private void saveCalRecordData(long calTaskId, int dataSize, int salaryItemCount, long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        // The current user is stamped as both creator and modifier, with the same timestamp as
        // start, create and modify time.
        long userId = RequestContext.get().getCurrUserId();
        //组装calRecord数据
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", dataSize);
        calRecord.set("starttime", nowDate);
        // Created in status "1" with optype "2"; getRecordData looks only for optype "1", so a
        // cancel record is never picked up as the task's in-progress calculation record.
        calRecord.set("calstatus", "1");
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        // The report number is the creation time formatted to the second, for example
        // 20240105093000.
        calRecord.set("reportnum", DateUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
        calRecord.set("optype", "2");
        calRecordHelper.saveOne(calRecord);
    }

    /**
     * get salaryItem count from calrule
     * @param calRuleVid  calrulevid
     * @return count
     */
    private int assembleSalaryItemCount(Long calRuleVid) {
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleVid);
        // Restricts the query to the calculation rule's history version rows before counting.
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] {qFilter});
        // The row count of the query, which selects the rule's item entry ids, is used as the
        // salary item count.
        return calRuleData.size();
    }

    private void updateCalProgress(long recordId, int size, ISWCAppCache calProgressAppCache) {
        String lockKey = "_swcCalUpdateSaveProcess_" + recordId;
        try (DLock lock = DLock.create(lockKey)) {
            // Progress updates for one record are serialised for at most 30 seconds; a timeout is
            // logged and the progress is left as it was.
            if (lock.tryLock(30000)) {
                Map<String, Integer> calProgressMap = (Map<String, Integer>)calProgressAppCache.get(String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId), Map.class);
                // Without the pre-tax progress map in the cache, progress is rebuilt from the
                // database instead of being incremented, and the method stops there.
                if (calProgressMap == null) {
                    FormulaCacheUtils.updateCalProgressFromDB(recordId);
                    return;
                }
                //更新个税计算的进度（成功）
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, 0, size, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                //同时反应在整体的调薪算薪进度
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, 0, size, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
            } else {
                log.error("updateSaveProcess tryLock fail,recordId={}", recordId);
            }
        } catch (Exception ex) {
            log.error("updateCalProgress error.", ex);
        }

    }

    /**
     * 处理计算进度
     * @param calTaskId caltask
     * @param calPersonIdList calperson
     * @param record record
     * @return calDetails
     */
    private DynamicObject[] dealCalProgress(Long calTaskId, List<Long> calPersonIdList, DynamicObject record) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            log.info("dealCalProgress calPersonIdList is null");
            return null;
        }
        // With no record, id 0 is used in the filter, so the query is not limited to any real
        // record.
        Long calRecordId = 0L;
        if (record != null) {
            calRecordId = record.getLong("id");
        }
        //获取进行中的调薪人计算记录
        QFilter cusFilter = new QFilter("calstatus", "=", CalStatusEnum.CALING.getCode());
        // Only details still in CALING status are switched to SUCCESS; they are returned unsaved
        // for the caller's transaction.
        DynamicObject[] calDetails = getCalDetailData(calTaskId, calRecordId, calPersonIdList, cusFilter);
        for (final DynamicObject obj : calDetails) {
            obj.set("calstatus", CalStatusEnum.SUCCESS.getCode());
            obj.set("modifytime", new Date());
        }
        return calDetails;
    }

    /**
     * update calperson data and get data
     * @param calPersonObjs calPersonObjs
     * @param tempMap calPersonIdMap
     * @param pullIdList to pull
     * @param returnIdList to  return back
     * @param cancelPushIdList to cancel cal
     * @param personIndexIdList to delete mutex data
     */
    private void dealCalPersonData(DynamicObject[] calPersonObjs, Map<Long, String> tempMap, List<Long> pullIdList, List<Long> returnIdList, List<Long> cancelPushIdList, List<Long> personIndexIdList) {
        for (final DynamicObject person : calPersonObjs) {
            // Persons with no reported status, or with a status that getTaxState does not map, are
            // left unchanged.
            String dataState = tempMap.get(person.getLong("id"));
            if (dataState == null) {
                continue;
            }
            String taxState = getTaxState(Integer.parseInt(dataState));
            if (SWCStringUtils.isEmpty(taxState)) {
                continue;
            }
            //退回需要重新计算
            if (TaxStateEnum.UNPUSH.getCode().equals(taxState)) {
                // Reset sets the person to PARTIAL_CALED with UNPUSH, clears push and pull times,
                // and records their ids for detail closing and mutex cleanup.
                if (CalStateEnum.PRECAL_CALED.getCode().equals(person.getString("calstatus")) && TaxStateEnum.QUOTE.getCode().equals(person.getString("taxstatus"))) {
                    //对于已预算之后的，更新calperson的状态
                    person.set("taxstatus", taxState);
                    person.set("calstatus", CalStateEnum.PARTIAL_CALED.getCode());
                    person.set("pushtime", null);
                    person.set("pulltime", null);
                    person.set("modifytime", new Date());
                    personIndexIdList.add(person.getLong("personhrv.personindexid"));
                    returnIdList.add(person.getLong("id"));
                } else {
                    cancelPushIdList.add(person.getLong("id"));
                }
            } else {
                // A person already tax-calculated with pulled data keeps that final state, even if
                // a later status is reported.
                if (SWCStringUtils.equals(person.getString("calstatus"), CalStateEnum.TAX_CALED.getCode()) && SWCStringUtils.equals(person.getString("taxstatus"), TaxStateEnum.PULLED.getCode())) {
                    continue;
                }
                if (SWCStringUtils.equals(taxState, TaxStateEnum.GOBACK.getCode())) {
                    //反馈计算需要重新拉取
                    pullIdList.add(person.getLong("id"));
                }
                // For every other mapped state only taxstatus and modifytime change; GOBACK
                // persons are also queued for a re-pull.
                person.set("taxstatus", taxState);
                person.set("modifytime", new Date());
            }
        }
    }

    private void autoPullTaxData(Long calTaskId,List<Long> pullIdList, DynamicObject record) {
        if (record == null) {
            log.info("no caling record");
            return;
        }
        // The pull ids are grouped by calculation batch within the current record, so each batch
        // gets its own pull job.
        Map<Long, List<DynamicObject>> calDetailMap = getCalDetailMap(calTaskId, record.getLong("id"), pullIdList);
        RequestContext rtc = RequestContext.get();
        for ( Entry<Long, List<DynamicObject> > entry : calDetailMap.entrySet()){
            //取第一个
            final DynamicObject calDetail = entry.getValue().get(0);
            List<Long> calPersonIdList = entry.getValue().stream().map(obj -> obj.getLong("calpersonid")).collect(Collectors.toList());
            PULLTAXDATA_POOL.submit(()->{
                // The caller's request context is copied into the worker thread so that user and
                // trace information are available there.
                RequestContext.copyAndSet(rtc);
                log.info("asyn pullTaxData,traceId= {}",rtc.getTraceId());
                TaxDataPullService pullService = new TaxDataPullService(calTaskId,calDetail.getLong("record.id"),calDetail.getLong("batch.id"));
                pullService.pullTaxData(calPersonIdList, true);
            });
        }
    }

    private Map<Long, List<DynamicObject>> getCalDetailMap(Long calTaskId, Long recordId, List<Long> calPersonIdList) {
        DynamicObject[] calDetails = getCalDetailData(calTaskId, recordId, calPersonIdList,null);
        // Groups details by batch id; a pull id without a detail in this record takes part in no
        // pull.
        return Arrays.asList(calDetails).stream().collect(Collectors.groupingBy(obj -> obj.getLong("batch.id")));
    }

    private DynamicObject[] getCalDetailData(Long calTaskId, Long recordId, List<Long> calPersonIdList, QFilter cusFilter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        qFilter.and("record.id", "=", recordId);
        // Always limited to the given task, record and person ids; dealCalProgress adds a status
        // filter, while the pull path passes none.
        qFilter.and("calpersonid", "in", calPersonIdList);
        if(cusFilter != null){
            qFilter.and(cusFilter);
        }
        String fields = "id,caltask.id,calpersonid,record.id,batch.id,calstatus,modifytime";
        return helper.query(fields, new QFilter[] {qFilter});
    }

    public DynamicObject getRecordData(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        // Only records in status "1" with optype "1" count; ordering by createtime descending
        // makes the newest one the result.
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskId);
        //进行中
        qFilter.and("calstatus", "=", "1");
        qFilter.and("optype", "=", "1");
        return helper.queryOriginalOne("id", new QFilter[]{qFilter},"createtime desc");
    }

    public DynamicObject[] getCalPersonList(List<String> calPersonIdList) {
        // Converts the id strings to Long before querying, since the id field is numeric.
        Object[] ids = calPersonIdList.stream().map(obj -> (Long) ObjectConverter.convert(obj, Long.class, true)).toArray();
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,calstatus,taxstatus,caltask.id,modifytime,pushtime,pulltime,personhrv.personindexid";
        QFilter filter = new QFilter("id", "in", ids);
        return calTableHelper.query(selectProperties, new QFilter[] {filter});
    }

    private Map<Long,DynamicObject>  getCalTaskMap(Set<String> calTaskNumberSet){
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,country.id,paydate,calrulev.id";
        QFilter filter = new QFilter("number", "in", calTaskNumberSet);
        DynamicObjectCollection list = taskHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        // Keys each task by its id; two rows with the same id would make toMap throw
        // IllegalStateException.
        return list.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }

}
