/*
 * Saves one batch's release or recovery result, read from a per-record application cache, and adds
 * its counts to the batch, task and record statistics. saveCalResultData drives the whole path:
 * inside a new transaction it loads the batch fields into this object, writes new and updated
 * salary slips, sets each calculation person's salary status and writes one detail row per person
 * while counting successes and failures. Afterwards, under a distributed lock per record, it adds
 * those counts to the three statistic rows, whose status becomes final once their totals are
 * reached; the task-level completion also releases the operation lock on the payroll task. The
 * fields hold per-batch state, so saveCalSalarySlipRecord must run first, and overlapping calls on
 * one instance would overwrite each other's values.
 */
package kd.swc.hscs.business.salaryslip;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.thread.CalSalaryReleaseMsgThreadTask;

/**
 * 上传子线程计算结果，主线程保存数据，并更新计算统计信息
 */
public class SaveCalSalarySlipRecord {

    private static final Log logger = LogFactory.getLog(SaveCalSalarySlipRecord.class);

    /**
     * Set from the batch result by saveCalSalarySlipRecord; the detail rows, the statistic updates
     * and unLock all read these fields rather than parameters.
     */
    private Long taskId;
    private String recordId;
    private Long batchId;

    /**
     * Per-batch increments, reset to zero for each batch and then added to the stored totals, not
     * running totals themselves.
     */
    private int successCount;
    private int failCount;
    /**
     * "2" marks recovery throughout this class; any other value is handled as a release.
     */
    private String operationType;

    /**
     * 1.保存工资条数据
     * 2.生成工资条明细并更新核算表数据
     * 3.更新任务统计数据
     *
     * @param recordId 发放、撤回操作记录Id
     * @param cacheKey 批次结果缓存key
     */
    public void saveCalResultData(String recordId, String cacheKey) {
        long beginTime = System.currentTimeMillis();

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        // Cache keys already added into the statistics; a redelivered key returns here so its
        // counts are not added twice.
        Set<String> finishSet = appCache.get("calBatchFinishSet", Set.class);
        if (finishSet == null) {
            finishSet = new HashSet<>(16);
        } else {
            if (finishSet.contains(cacheKey)) {
                return;
            }
        }

        // A missing result, such as one already removed at the end of an earlier run, ends the
        // call with no effect.
        CalSalarySlipRecordDTO batchResult = appCache.get(cacheKey, CalSalarySlipRecordDTO.class);
        if (null == batchResult) {
            return;
        }

        // requiresNew gives the slip and status writes their own transaction, so a rollback here
        // undoes only this batch's writes.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Must run first: it sets the fields every later step uses and resets both counters.
            saveCalSalarySlipRecord(batchResult);
            saveOrUpdateSalarySlipData(batchResult.getCalSalarySlipList());

            // 核算人员发放状态
            List<CalSalarySlipPersonRecordDTO> calPersonList = batchResult.getCalPersonList();
            // Keyed by calculation person id; if a person appears more than once, the last entry's
            // status wins.
            Map<Long, String> calPersonSalaryStatusMap = new HashMap<>(calPersonList.size());

            for (CalSalarySlipPersonRecordDTO dto : calPersonList) {
                calPersonSalaryStatusMap.put(dto.getCalPersonId(), dto.getSalaryStatus());
            }

            for (CalSalarySlipPersonRecordDTO dto : calPersonList) {
                calPersonSalaryStatusMap.put(dto.getCalPersonId(), dto.getSalaryStatus());
            }
            updateCalTableSalaryStatus(calPersonSalaryStatusMap);
            // The detail rows are what fill successCount and failCount, so this call must precede
            // the counter updates after the transaction.
            saveCalSalarySlipDetail(calPersonSalaryStatusMap);

        } catch (Exception e) {
            logger.error("save salarySlip result error,recordId={}", recordId, e);
            // After a rollback, both operation locks are released and the slips are cleared
            // through the hspp service. Execution still continues to the counter update below,
            // with every person of the batch counted as failed, since nothing of it was kept.
            txHandle.markRollback();
            successCount = 0;
            // Any partial counts are replaced: a 40-person batch that fails after counting 10 is
            // recorded as 0 successes and 40 failures.
            failCount = batchResult.getCalPersonList().size();
            unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            // rpc调用回滚数据
            List<Long> salarySlipList = batchResult.getCalSalarySlipList().stream()
                    .map(CalSalarySlipDTO::getPrimaryKey).collect(Collectors.toList());
            SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService",
                    "clearSalaryByIds", new Object[] { salarySlipList });
        } finally {
            txHandle.close();
        }

        DLock lock;
        // Uses the method argument, not the field; the lock serialises the read, add and write of
        // the three statistic rows across batches of one record, without which two batches reading
        // the same old count would lose one increment.
        String lockKey = "_updateSaveSalarySlipProcess_" + String.valueOf(recordId);
        lock = DLock.create(lockKey);
        try {
            // The lock is tried again every 5 seconds until it is held, so no batch's counts are
            // skipped. An interrupt ends the wait as a failure.
            while (!lock.tryLock(5 * 1000L)) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException(lockKey);
                }
            }
            // The task update may release the operation lock and the record update may clear the
            // whole cache when their totals are reached.
            updateCalBatch();
            updateCalTaskBatch();
            updateCalSalaryRecord(appCache);
            // The key is marked done only after all three updates succeed; on failure it stays
            // unmarked, though its result is still removed below.
            finishSet.add(cacheKey);
            appCache.put("calBatchFinishSet", finishSet);
        } catch (Exception e) {
            logger.error("save operation or updatestate error,recordId = {}", recordId, e);
            unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            return;
        } finally {
            lock.unlock();
            lock.close();
            appCache.remove(cacheKey);
            // "2" is recovery. For other operations, release messages are sent asynchronously,
            // unless the slips were rolled back. This also runs when the update above failed and
            // returned.
            if (!txHandle.isRollback() && !"2".equals(operationType)) {
                // 非撤回操作，异步处理发放消息
                CalSalaryReleaseMsgThreadTask task = new CalSalaryReleaseMsgThreadTask(RequestContext.get(),
                        batchResult
                                .getCalSalarySlipList());
                SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(task);
            }
            logger.info("end save salarySlip data :{}", System.currentTimeMillis() - beginTime);
        }
    }

    /**
     * 生成工资条明细快照
     *
     * @param calTableSalaryStatusMap 核算表发放状态
     */
    private void saveCalSalarySlipDetail(Map<Long, String> calTableSalaryStatusMap) {
        // Builds one hsas_calsalaryslipdetail row per person, maps the person's status to a stored
        // code and counts it; a status matching none of the four cases yields a row with neither
        // field set and no count.
        if (!calTableSalaryStatusMap.isEmpty()) {
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_calsalaryslipdetail");
            DynamicObjectCollection list = new DynamicObjectCollection();
            DynamicObject tempCalDetail = null;
            Long userId = RequestContext.get().getCurrUserId();
            Date date = new Date();

            // 遍历成功和失败的结果
            for (Map.Entry<Long, String> item : calTableSalaryStatusMap.entrySet()) {
                // new表体数据
                tempCalDetail = calDetailHelper.generateEmptyDynamicObject();
                // recordId here is the field set from the batch result and must parse as a long.
                tempCalDetail.set("record", Long.parseLong(recordId));
                tempCalDetail.set("batch", batchId);
                tempCalDetail.set("caltask", taskId);
                tempCalDetail.set("calpersonid", item.getKey());
                tempCalDetail.set("creator", userId);
                tempCalDetail.set("createtime", date);

                // 设置快照处理结果
                String salaryStatus = item.getValue();
                // Example for a release batch with statuses RELEASED, RELEASED and RELEASEFAILED:
                // successCount becomes 2 and failCount 1, with stored codes "2", "2" and "5".
                if (!"2".equals(operationType)
                        && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)) {
                    successCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "2");
                }
                if (ReleaseStateEnum.RELEASEFAILED.getCode().equals(salaryStatus)) {
                    failCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "5");
                }
                // RECOVERED counts as a success under either operation type.
                if (ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus)) {
                    successCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "4");
                }
                // In a recovery batch a person still RELEASED also counts as a success, stored
                // with code "6".
                if ("2".equals(operationType)
                        && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)) {
                    successCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "6");
                }
                list.add(tempCalDetail);
            }
            calDetailHelper.save(list);
        }
    }

    // 更新核算表数据
    private void updateCalTableSalaryStatus(Map<Long, String> calPersonSalaryStatusMap) {
        // Loads the calculation persons by id and overwrites salarystatus from the map; ids with
        // no stored row are simply not updated.
        if (!calPersonSalaryStatusMap.isEmpty()) {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] dynamicObjects = getCalPersonList(calPersonSalaryStatusMap.keySet());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                String salaryStatus = calPersonSalaryStatusMap.get(id);
                dynamicObject.set("salarystatus", salaryStatus);
            }

            calPersonHelper.update(dynamicObjects);
        }
    }

    // 获取核算表人员数据集合
    private DynamicObject[] getCalPersonList(Set<Long> calTableIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,calmainid,salarystatus";
        QFilter filter = new QFilter("id", "in", calTableIdList);
        return calPersonHelper.query(selectProperties, new QFilter[] { filter });
    }

    /**
     * 保存工资条数据，区分新增和更新操作
     * @param calSalarySlipList 工资条集合
     */
    private void saveOrUpdateSalarySlipData(List<CalSalarySlipDTO> calSalarySlipList) {

        // Batches without slips skip all writes, such as the failure results from
        // CalSalarySlipHSCSService, which carry a null slip list.
        if (null == calSalarySlipList || calSalarySlipList.isEmpty()) {
            return;
        }

        // DTOs flagged for update are keyed by primary key and only have their send fields
        // patched; all others become new rows.
        Map<Long, CalSalarySlipDTO> salarySlipUpdateIds = new HashMap<>(16);

        DynamicObject[] salarySlipSaveDatas = new DynamicObject[calSalarySlipList.size()];

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        int index = 0;
        // 新增工资条的核算人员id集合
        List<Long> salarySlipSavePersonIds = new ArrayList<>(10);
        for (CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList) {
            // 更新
            if (calSalarySlipDTO.getUpdate()) {
                salarySlipUpdateIds.put(calSalarySlipDTO.getPrimaryKey(), calSalarySlipDTO);
                continue;
            }
            DynamicObject salarySlipData = helper.generateEmptyDynamicObject();
            setSalarySlipData(salarySlipData, calSalarySlipDTO);
            salarySlipSaveDatas[index] = salarySlipData;
            // 添加核算人员id
            salarySlipSavePersonIds.add(calSalarySlipDTO.getCalpersonId());
            // index counts new rows only and decides below whether any save happens.
            index++;
        }

        // The persons' current latest slips must be demoted before the new rows are saved;
        // otherwise this update would also match the new slips and clear their latest-version
        // flag.
        updateSalarySlip(salarySlipSavePersonIds);

        QFilter filter = new QFilter("id", "in",
                salarySlipUpdateIds.keySet());

        String selectProperties = "id,issend,sendtime";

        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] { filter });
        for (DynamicObject object : dynamicObjects) {
            Long id = object.getLong("id");
            CalSalarySlipDTO calSalarySlipDTO = salarySlipUpdateIds.get(id);
            String sendStatus = calSalarySlipDTO.getIssend();
            object.set("issend", sendStatus);
            // A null invalid-not-edit flag is treated as false, so a sent slip gets its send time
            // updated by default.
            Boolean isInvalidNotEdit =
                    calSalarySlipDTO.getInvalidNotEdit() == null ? Boolean.FALSE : calSalarySlipDTO.getInvalidNotEdit();
            // 已发送且未标记无效不可编辑时，更新发送时间
            if ("1".equals(sendStatus) && !isInvalidNotEdit) {
                object.set("sendtime", calSalarySlipDTO.getSendtime());
            }
        }

        helper.update(dynamicObjects);

        if (index > 0) {
            helper.save(salarySlipSaveDatas);
        }

    }

    /**
     * 将这些核算人员已有的最新版本工资条置为非最新版本
     */
    public void updateSalarySlip(List<Long> salarySlipSavePersonIds) {
        // Runs one parameterised SQL update setting fislastversion to '0' for these persons' rows
        // still at '1'; for three ids the clause becomes "fcalpersonid in (?,?,?)" with the ids
        // bound in order.
        if (salarySlipSavePersonIds.isEmpty()) {
            return;
        }

        StringBuilder stateSql = new StringBuilder();

        stateSql.append("update ").append("t_hsas_salaryslip")
                .append(" set fislastversion = '0' where fcalpersonid in (");
        Object[] entryIds = salarySlipSavePersonIds.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            // entryIds填充(?,?,?)
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(" ) ");
        stateSql.append("and fislastversion = '1' ");

        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /*
     * 从批次结果初始化任务、记录、批次及操作类型，并重置成功和失败计数
     */
    private void saveCalSalarySlipRecord(CalSalarySlipRecordDTO batchResult) {
        // The batch id arrives as a string; a non-numeric value throws here, inside the
        // transaction, and sends the batch down the rollback path.
        taskId = batchResult.getCalTaskId();
        recordId = batchResult.getRecordId();
        batchId = Long.parseLong(batchResult.getBatchId());
        operationType = batchResult.getOperationType();

        successCount = 0;
        failCount = 0;
    }

    /*
     * 填充新增工资条数据
     */
    private void setSalarySlipData(DynamicObject salarySlipData, CalSalarySlipDTO calSalarySlipDTO) {
        // The DTO's primary key is kept, so the slip ids are the same ones the rollback path
        // passes to clearSalaryByIds.
        salarySlipData.set("id", calSalarySlipDTO.getPrimaryKey());
        salarySlipData.set("person", calSalarySlipDTO.getPersonId());
        salarySlipData.set("salaryfile", calSalarySlipDTO.getSalaryfileId());
        salarySlipData.set("salaryfilev", calSalarySlipDTO.getSalaryfilevId());
        salarySlipData.set("payrolldate", calSalarySlipDTO.getPayrolldate());
        salarySlipData.set("calcount", calSalarySlipDTO.getCalcount());
        salarySlipData.set("startdate", calSalarySlipDTO.getStartdate());
        salarySlipData.set("enddate", calSalarySlipDTO.getEnddate());
        salarySlipData.set("paysubject", calSalarySlipDTO.getPaysubjectId());
        salarySlipData.set("paysubjectv", calSalarySlipDTO.getPaysubjectId());
        salarySlipData.set("caption", calSalarySlipDTO.getCaption());
        salarySlipData.set("remark", calSalarySlipDTO.getRemark());
        salarySlipData.set("salaryview", calSalarySlipDTO.getSalaryviewId());
        salarySlipData.set("salaryviewv", calSalarySlipDTO.getSalaryviewvId());
        salarySlipData.set("encryptlevel", calSalarySlipDTO.getEncryptLevel());
        salarySlipData.set("encrypttype", calSalarySlipDTO.getEncryptType());
        // The task comes from the field set for this batch, not from the DTO.
        salarySlipData.set("caltask", taskId);
        salarySlipData.set("calpersonid", calSalarySlipDTO.getCalpersonId());
        salarySlipData.set("salaryslipdata", calSalarySlipDTO.getStructureJsonString());
        salarySlipData.set("issend", calSalarySlipDTO.getIssend());
        salarySlipData.set("creator", calSalarySlipDTO.getCreator());
        salarySlipData.set("modifier", calSalarySlipDTO.getModifier());
        salarySlipData.set("createtime", calSalarySlipDTO.getCreatetime());
        salarySlipData.set("sendtime", calSalarySlipDTO.getSendtime());
        salarySlipData.set("islastversion", calSalarySlipDTO.getLastVersion());

    }

    // 更新工资条批次
    private void updateCalBatch() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("id", "=", batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[] { filter });
        // Example: totalcount 100, stored counts 60 and 30, this batch 8 and 2 gives 68 + 32 =
        // 100, so salarystatus becomes "4" for recovery or "2" otherwise; using >= keeps the
        // status final even if the counts overshoot.
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        // 更新成功和失败数量
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);

        // successBatchCount, failBatchCount成功失败总计>=总人数，更新发放状态
        int totalCount = obj.getInt("totalcount");
        if (successBatchCount + failBatchCount >= totalCount) {
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");
            } else {
                obj.set("salarystatus", "2");
            }
        }
        helper.updateOne(obj);
    }

    // 更新发放统计任务单
    private void updateCalTaskBatch() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasksalarybatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        // The task-level row is found by record and task together.
        QFilter filter = new QFilter("record.id", "=", Long.parseLong(recordId));
        filter.and(new QFilter("caltask.id", "=", taskId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[] { filter });
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");

        // 更新成功和失败数量
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);

        // successBatchCount, failBatchCount成功失败总计>=总人数，更新发放状态并释放锁
        int totalCount = obj.getInt("totalcount");
        // Only this row's completion releases a payroll task lock, and only the lock of the
        // running operation; the rollback and error paths in saveCalResultData release both
        // instead.
        if (successBatchCount + failBatchCount >= totalCount) {
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");
                unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            } else {
                obj.set("salarystatus", "2");
                unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
        helper.updateOne(obj);
    }

    private void updateCalSalaryRecord(ISWCAppCache appCache) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus,endtime";

        QFilter filter = new QFilter("id", "=", Long.parseLong(recordId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[] { filter });
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");

        // 更新成功和失败数量
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);

        // successBatchCount, failBatchCount成功失败总计>=总人数，更新发放状态和结束时间
        int totalCount = obj.getInt("totalcount");
        // Once the record's totals are reached, the whole per-record cache is cleared, including
        // the finish set, which saveCalResultData then writes back with the current key.
        if (successBatchCount + failBatchCount >= totalCount) {
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");
            } else {
                obj.set("salarystatus", "2");
            }
            obj.set("endtime", new Date());
            appCache.clear();
        }
        helper.updateOne(obj);
    }

    private void unLock(String key) {
        // Releases the operation lock for the current taskId on hsas_calpayrolltask, so taskId
        // must already have been set from a batch result.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), key);
    }

}
