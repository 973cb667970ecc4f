/*
 * Starts the release or recovery of salary slips for one calculation batch. It reads the batch's
 * person ids, task id and operation type from an application cache scoped to the operation record.
 * It splits the person ids into chunks sized by CalSalarySlipUtils.getThreadCalCount() and submits
 * one worker task per chunk to the salary-slip thread pool. Both methods return with no effect
 * when the batch entry is absent from the cache. If anything throws while preparing or submitting,
 * the whole batch is reported at once: a result with one fixed status for every person and no
 * slips is stored under a fresh calbatch_result_ key, and that key is passed with the record id to
 * sendSaveMessage, the same pair of arguments SaveCalSalarySlipRecord.saveCalResultData takes.
 */
package kd.swc.hscs.business.salaryslip;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.thread.CalSalaryRecoverThreadTask;
import kd.swc.hscs.business.thread.CalSalaryReleaseThreadTask;

/**
 * 工资条业务逻辑类
 */
public class CalSalarySlipHSCSService {

    private static final Log log = LogFactory.getLog(CalSalarySlipHSCSService.class);

    /**
     * 发放
     *
     * @param recordId 发放、撤回操作记录Id
     * @param calBatchId 计算批次Id
     */
    public void calRelease(String recordId, String calBatchId, Map<Long,Integer> dataPrecisionMap, Map<Long,CalTaskInfo> calTaskInfoMap,Boolean isUseOldView) {
        log.info("begin release,calBatchId = {}", calBatchId);
        // Every key used below lives in this per-record cache, so batches of different operation
        // records never share entries.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));

        // The batch entry is a plain map whose calPersonIdList, calTaskId and operationtype values
        // are cast without checks, so they must have been stored with those types.
        Map<String, Object> calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId),
                Map.class);
        if (null == calBatchMap) {
            return;
        }
        List<Long> calPersonIdList = (List<Long>)calBatchMap.get("calPersonIdList");
        Long calTaskId = (Long)calBatchMap.get("calTaskId");
        // Task info is looked up by the batch's task id; a task absent from calTaskInfoMap gives
        // null, which is handed to every worker unchanged.
        CalTaskInfo taskInfo = calTaskInfoMap.get(calTaskId);
        String operationType = null;
        try {
            operationType = (String)calBatchMap.get("operationtype");
            // The view settings are one cache entry shared by the whole record; if it is missing,
            // the call on dto throws and the batch takes the failure path below.
            CalSalarySlipViewDTO dto = appCache.get("calSalarySlipView", CalSalarySlipViewDTO.class);
            MultiEncryptNewService service = new MultiEncryptNewService(dto.getEncryptType(), dto.getEncryptLevel());

            List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, CalSalarySlipUtils.getThreadCalCount());

            for (List<Long> list : splitList) {
                // Each worker receives the request context captured on this thread, plus the one
                // encryption service and view DTO shared by all chunks.
                CalSalaryReleaseThreadTask task = new CalSalaryReleaseThreadTask(RequestContext.get(), list, dto, service, calBatchId, recordId, operationType, taskInfo, dataPrecisionMap, isUseOldView);
                SWCThreadPoolFactory.getSalarySlipOpThreadpool().submit(task);
            }

        } catch (Exception e) {
            // 初始化 calPersonList
            List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(
                    ReleaseStateEnum.RELEASEFAILED.getCode(), calPersonIdList);

            // 构造批次结果，calSalarySlipList 为空
            CalSalarySlipRecordDTO recordDTO =
                    new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, list, null);

            // 写入结果缓存
            String resultKey =
                    String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
            // Every person of the batch carries RELEASEFAILED, so a failed submission is counted
            // entirely as failures when SaveCalSalarySlipRecord writes the detail rows.
            appCache.put(resultKey, recordDTO);

            // 发送任务队列
            CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
        }
    }

    /**
     * Mirrors calRelease for recovery, but the workers need neither the view DTO nor an encryption
     * service, and a failed submission reports persons as still RELEASED instead of failed.
     */
    public void calRecover(String recordId, String calBatchId) {
        log.info("begin recover,calBatchId = {}", calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));

        Map<String, Object> calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId),
                Map.class);
        if (null == calBatchMap) {
            return;
        }
        List<Long> calPersonIdList = (List<Long>)calBatchMap.get("calPersonIdList");
        Long calTaskId = (Long)calBatchMap.get("calTaskId");

        String operationType = null;
        try {
            operationType = (String)calBatchMap.get("operationtype");

            List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, CalSalarySlipUtils.getThreadCalCount());
            for (List<Long> list : splitList) {
                CalSalaryRecoverThreadTask task =
                        new CalSalaryRecoverThreadTask(recordId, RequestContext.get(), calBatchId, calTaskId, list, operationType);
                SWCThreadPoolFactory.getSalarySlipOpThreadpool().submit(task);
            }

        } catch (Exception e) {
            // 初始化 calPersonList
            List<CalSalarySlipPersonRecordDTO> list =
                    CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calPersonIdList);

            // 构造批次结果，calSalarySlipList 为空
            CalSalarySlipRecordDTO recordDTO =
                    new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, list, null);

            // 写入结果缓存
            String resultKey =
                    String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
            // For a recovery-type batch, SaveCalSalarySlipRecord counts a person still RELEASED as
            // a success with detail code "6", not as a failure.
            appCache.put(resultKey, recordDTO);

            // 发送任务队列
            CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
        }
    }
}
