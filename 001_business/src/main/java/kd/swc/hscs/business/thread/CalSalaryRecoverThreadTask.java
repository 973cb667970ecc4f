/*
 * Clears issued salary slips for a set of calculated persons on a pool thread, then writes the
 * outcome back to the calculation record. call() finds the slips for calList in hsas_salaryslip,
 * asks the hspp service clearSalaryByIds to clear them, and then takes one of two write-back
 * paths. Each path puts a CalSalarySlipRecordDTO into the app cache region named after recordId
 * and sends a save message that points at that cache key. On success the persons are marked
 * RECOVERED. On any other reply, or on an exception, they are marked RELEASED again.
 * getSalarySlipIds fills the DTO list that both paths send.
 */
package kd.swc.hscs.business.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

/**
 * 重算&薪酬发放明细批删除线程任务类
 * 删除工资条明细，如果操作失败，记录表的状态还原为已发放。
 *
 */
public class CalSalaryRecoverThreadTask implements Callable<String> {
    private static final Log log = LogFactory.getLog(CalSalaryRecoverThreadTask.class);
    /**
     * 算薪结果表的后台服务建议中间结果表的id
     */
    private String recordId;
    private RequestContext requestContext;
    private String calBatchId;
    /**
     * 算薪任务id
     */
    private Long calTaskId;
    /**
     * 操作类型
     */
    private String operationType;
    private List<Long> calList;

    public CalSalaryRecoverThreadTask(String recordId, RequestContext requestContext, String calBatchId, Long calTaskId, List<Long> calList, String operationType) {
        this.recordId = recordId;
        this.requestContext = requestContext;
        this.calBatchId = calBatchId;
        this.calTaskId = calTaskId;
        this.calList = calList;
        this.operationType = operationType;
    }

    @Override
    public String call(){
        RequestContext.copyAndSet(this.requestContext);
        String threadName = Thread.currentThread().getName();
        log.info("begin recover call,calBatchId={},thread name = {}",calBatchId,threadName);
        // 1：获取工资条id
        List<Long> salarySlipList = null;
        // Created outside the try so the catch branch can still pass it to salarySlipFail. If the
        // query itself fails, the list is empty.
        List<CalSalarySlipDTO> calSalarySlipList = new ArrayList<>(calList.size());
        try {
            salarySlipList = getSalarySlipIds(calSalarySlipList);
            // 2.调用hspp清除工资条
            Object[] objRecords=new Object[]{salarySlipList};
            // The ids are wrapped as the single element of the argument array, so the remote
            // method receives one List parameter. Its reply is cast to String.
            String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "clearSalaryByIds",objRecords);
            log.error("hspp recover status:{}",resultString);
            CalSalarySlipUtils.setCalSalarySlipList(resultString, calSalarySlipList,"3");
            // Only the exact reply "success" counts as success. A null or any other string takes
            // the failure path.
            if("success".equals(resultString)){
                salarySlipSuccess(calSalarySlipList);
            }else {
                salarySlipFail(calSalarySlipList);
            }
        } catch (Exception e2) {
            // 撤回失败处理
            log.error("Recover call fail,calBatchId={}",calBatchId);
            // The query, the remote call and the cast all end up here on error, and the persons
            // are still written back as RELEASED.
            salarySlipFail(calSalarySlipList);
        }
        return null;
    }

    /**
     * Keeps only slips whose issend is "1" or "0". As a side effect it adds one DTO per slip to
     * the caller's list, flagged for update with the current user as modifier. The returned ids
     * come in the same order as those DTOs.
     */
    private List<Long> getSalarySlipIds(List<CalSalarySlipDTO> calSalarySlipList) {
        SWCDataServiceHelper salarySlipHelper=new SWCDataServiceHelper("hsas_salaryslip");
        QFilter idsReleasedFilter = new QFilter("calpersonid", "in", calList);
        QFilter sendFilter = new QFilter("issend", "in", Arrays.asList("1", "0"));
        // 查询发放状态为1或0的工资条
        DynamicObject[] salarySlipDyObj = salarySlipHelper.query("id,issend", new QFilter[] {idsReleasedFilter,sendFilter});
        List<Long> salarySlipList = new ArrayList(salarySlipDyObj.length);
        for (DynamicObject dynamicObject : salarySlipDyObj) {
            Long id = dynamicObject.getLong("id");
            CalSalarySlipDTO dto =new CalSalarySlipDTO();
            dto.setPrimaryKey(id);
            dto.setUpdate(Boolean.TRUE);
            // Depends on the context that call() installed; on a bare pool thread this would not
            // be the caller's user.
            dto.setModifier(RequestContext.get().getUserId());
            calSalarySlipList.add(dto);
            salarySlipList.add(id);
        }
        return salarySlipList;
    }

    /**
     * 删除失败
     */
    private void salarySlipFail(List<CalSalarySlipDTO> calSalarySlipList) {
        log.info("exception calSalary,calBatchId = {}",calBatchId);
        // 失败状态时，记录表的状态应该要还原
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        // RELEASED restores the persons to issued, because the clearing did not complete.
        List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calList);
        // 重算&薪酬发放明细批删除回写算薪结果记录表
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, list, calSalarySlipList);
        // The random suffix gives each write-back its own key, so several results under the same
        // recordId region do not overwrite each other.
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        // The message carries only recordId and the key, so the receiver must read the DTO from
        // the cache. This is why the put comes before the send.
        CalSalarySlipUtils.sendSaveMessage(recordId,resultKey);
    }

    /**
     * 成功逻辑处理
     */
    private void salarySlipSuccess(List<CalSalarySlipDTO> calSalarySlipList) {
        log.info("exception calSalary,calBatchId = {}",calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        //发放记录表 状态更新为已撤回
        List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RECOVERED.getCode(), calList);
        // 重算&薪酬发放明细批删除回写算薪结果记录表
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, list, calSalarySlipList);
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(recordId,resultKey);
    }

}
