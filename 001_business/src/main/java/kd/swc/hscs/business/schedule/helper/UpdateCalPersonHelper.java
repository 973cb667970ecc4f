/*
 * Checks the add, update and delete ids chosen for a refresh against the task's type and the
 * people already in the task, and returns the ids that pass. getRefreshIdMap first caches a
 * progress object with the total count, then loads the task's person-change boids and the set of
 * salary files already in calperson. For task type "0", add and update versions must not already
 * be present; for any other type they must be present. One of the two boid helpers enforces this
 * and splits the boids into person-change and other lists. The confirmed versions are then
 * resolved through CalPersonHelper, and checkBoId drops any entry whose boid is not among them.
 * Failed ids are removed in place from the caller's lists and recorded in the progress object's
 * failure map, which is cached again at the end.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileBaseRuleForRefresh;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

/**
 * 刷新人员列表写明细助手类
 */
public class UpdateCalPersonHelper {

    /**
     * 获取本次可刷新人员
     *
     * @param calTaskId 核算任务id
     * @param addFileIds 添加人员
     * @param updateFileIds 更新人员
     * @param delFileIds 删除人员
     * @return 本次可添加/更新的ids
     */
    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> addFileIds,
                                                      List<Long> updateFileIds, List<Long> delFileIds) {
        // 异动人员
        List<Long> delExceptionFileBoIds = new ArrayList<>(10);
        // The add-failure list is filled by the helper methods and by checkBoId. The update and
        // delete failure lists work the same way.
        List<Long> addFileErrorIds = new ArrayList<>(10);
        List<Long> addExceptionFileBoIds = new ArrayList<>(10);
        List<Long> addNotExceptionFileBoIds = new ArrayList<>(10);

        List<Long> updateFileErrorIds = new ArrayList<>(10);
        List<Long> updateExceptionFileBoIds = new ArrayList<>(10);
        List<Long> updateNotExceptionFileBoIds = new ArrayList<>(10);

        List<Long> delFileErrorIds = new ArrayList<>(10);

        // 初始化刷新进度
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        Map<String, List<Long>> failMap = new HashMap<>(16);
        failMap.put("addFailIds", addFileErrorIds);
        failMap.put("updateFailIds", updateFileErrorIds);
        failMap.put("delFailIds", delFileErrorIds);
        progress.setFailIds(failMap);
        // The total is the sum of all three input sizes, for example 3 adds + 2 updates + 1 delete
        // = 6.
        progress.setTotal(addFileIds.size() + updateFileIds.size() + delFileIds.size());
        progress.setStartDate(new Date());
        SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter exceptionFilter = new QFilter("addfiletype", "=", "1");
        // This fetches the boids of the task's person-change rows (addfiletype "1"), which are
        // used to route each boid to the exception lookup.
        DynamicObject[] calPersons = calPersonHelper
                .query("salaryfilev.boid", new QFilter[] {calTaskFilter, exceptionFilter});

        List<Long> exceptionFileBoIds = new ArrayList<>(10);
        Arrays.stream(calPersons).forEach((calPerson) -> {
            exceptionFileBoIds.add(calPerson.getLong("salaryfilev.boid"));
        });

        List<Long> addFileIdsConfirm = new ArrayList<>(10);
        List<Long> updateFileIdsConfirm = new ArrayList<>(10);
        List<Long> delFileIdsConfirm = new ArrayList<>(10);
        List<Long> addFileBoIds = null;
        List<Long> updateFileBoIds = null;
        CalPayRollTaskVO calPayRollTaskVO = CalPersonHelper.queryCalPayRollTask(calTaskId);
        // The boids read from the chosen versions are checked against this set by the two helper
        // methods.
        Set<Long> lastSalaryFileIdSet = FilterSalaryFileBaseRuleForRefresh.createInstance().getSalaryFileInCalPersonIdSet(calPayRollTaskVO);
        String taskType = calPayRollTaskVO.getTaskType();
        // 按核算任务类型校验人员是否已在核算人员中
        List<Long> delFileBoIds = new ArrayList<>(delFileIds.size());
        // For task type "0" a file must not already be in the task; for any other type it must be,
        // so the rule applied to adds and updates is reversed between the two branches.
        if (SWCStringUtils.equals(taskType, "0")) {
            // 档案不能已在核算人员中
            addFileBoIds = getSalaryFileBoIdNotInHisIds(addFileIds,
                    addExceptionFileBoIds, addNotExceptionFileBoIds,
                    exceptionFileBoIds, addFileErrorIds, lastSalaryFileIdSet);
            updateFileBoIds = getSalaryFileBoIdNotInHisIds(updateFileIds,
                    updateExceptionFileBoIds, updateNotExceptionFileBoIds,
                    exceptionFileBoIds, updateFileErrorIds, lastSalaryFileIdSet);
        } else {
            // 档案必须已在核算人员中
            addFileBoIds = getSalaryFileBoIdInHisIds(addFileIds,
                    addExceptionFileBoIds, addNotExceptionFileBoIds,
                    exceptionFileBoIds, addFileErrorIds, lastSalaryFileIdSet);
            updateFileBoIds = getSalaryFileBoIdInHisIds(updateFileIds,
                    updateExceptionFileBoIds, updateNotExceptionFileBoIds,
                    exceptionFileBoIds, updateFileErrorIds, lastSalaryFileIdSet);
        }

        // 可添加人员的人员信息归档的id
        addFileIdsConfirm = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(addNotExceptionFileBoIds));
        addFileIdsConfirm.addAll(CalPersonHelper.getExceptionForRefresh(calTaskId, addExceptionFileBoIds));
        // 可更新人员的人员信息归档的id
        updateFileIdsConfirm = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(updateNotExceptionFileBoIds));
        updateFileIdsConfirm.addAll(CalPersonHelper.getExceptionForRefresh(calTaskId, updateExceptionFileBoIds));

        // 可删除人员中人员异动的人员信息归档的id
        delFileIdsConfirm.addAll(CalPersonHelper.getExceptionForRefresh(calTaskId, delExceptionFileBoIds));

        // 校验最终可添加人员和信息归档可更新人员的boID
        checkBoId(addFileIds, addFileIdsConfirm, addFileBoIds, addFileErrorIds);
        checkBoId(updateFileIds, updateFileIdsConfirm, updateFileBoIds, updateFileErrorIds);
        // 校验最终可删除人员和信息归档是否相同
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("id", "in", delFileIdsConfirm);
        DynamicObject[] salaryFiles = salaryFileHelper.query("id,boid", new QFilter[] {qFilter});
        List<Long> boids = new ArrayList<>(10);
        Arrays.stream(salaryFiles).forEach((salaryFile) -> boids.add(salaryFile.getLong("boid")));
        // Each boid of a confirmed delete version is looked up by position in delFileBoIds, and
        // the delFileIds entry at the same index moves to the failures, so the two lists are
        // treated as parallel.
        for (Long boid : boids) {
            delFileErrorIds.add(delFileIds.get(delFileBoIds.indexOf(boid)));
            delFileIds.remove(delFileBoIds.indexOf(boid));
            delFileBoIds.remove(boid);
        }
        Map<String, Object> resultMap = new HashMap<>(16);
        // The returned lists are the caller's own input lists after the in-place removals, so the
        // caller sees the removals too.
        resultMap.put("addFileHisId", addFileIds);
        resultMap.put("updateFileHisId", updateFileIds);
        resultMap.put("delCalPersonId", delFileIds);
        // 以核算依据已确认为准，更新hscs_calperson的boid传这个
        resultMap.put("updateFileBoId", updateFileBoIds);
        resultMap.put("exceptionFileBoIds", exceptionFileBoIds);
        // Finish is set to the failure count only when at least one id failed. Otherwise the
        // progress is cached again with finish left unset.
        int failCount = addFileErrorIds.size() + updateFileErrorIds.size() + delFileErrorIds.size();
        if (failCount > 0 ) {
            failMap.put("addFailIds", addFileErrorIds);
            failMap.put("updateFailIds", updateFileErrorIds);
            failMap.put("delFailIds", delFileErrorIds);
            progress.setFailIds(failMap);
            progress.setFinish(failCount);
        }
        SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);
        return resultMap;
    }

    /**
     * 判断并获得不在已添加人员列表里的人员的boid
     *
     * @param hisIds  hisid
     * @param exceptionFile 人员异动人员信息归档的boid
     * @param notExceptionFile 非人员异动人员信息归档的boid
     * @param allExceptionFile 全部人员异动人员
     * @param errorFile 异常人员
     * @param existFile 已在核算人员中的人员信息归档的boid
     * @return 人员信息归档的boid
     */
    private static List<Long> getSalaryFileBoIdNotInHisIds(List<Long> hisIds, List<Long> exceptionFile,
                                                           List<Long> notExceptionFile, List<Long> allExceptionFile,
                                                           List<Long> errorFile, Set<Long> existFile) {
        // A version is rejected when its boid is already in the task. For example, with existFile
        // {11} and allExceptionFile {12}, version 101 with boid 11 fails, and version 102 with
        // boid 12 goes to exceptionFile; the method returns [12] and hisIds becomes [102].
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", hisIds);
        DynamicObject[] salaryFiles = salaryFileHelper.query("boid", new QFilter[] {idFilter});
        List<Long> salaryFileBoId = new ArrayList<>(10);
        List<Long> toDel = new ArrayList<>(10);
        for (DynamicObject salaryFile : salaryFiles) {
            long boid = salaryFile.getLong("boid");
            if (existFile.contains(boid)) {
                // 已在核算人员中
                errorFile.add(salaryFile.getLong("id"));
                toDel.add(salaryFile.getLong("id"));
            } else {
                // 人员异动的存异动，分开存
                if (allExceptionFile.contains(boid)) {
                    exceptionFile.add(boid);
                } else {
                    notExceptionFile.add(boid);
                }
                salaryFileBoId.add(boid);
            }
        }
        // The failed version ids are removed from the caller's list in place. The returned boid
        // list follows query order, not the order of hisIds.
        hisIds.removeAll(toDel);
        return salaryFileBoId;
    }

    /**
     * 判断并获得在已添加人员列表里的人员的boid
     *
     * @param hisIds hisid
     * @param exceptionFile 人员异动人员信息归档的boid
     * @param notExceptionFile 非人员异动人员信息归档的boid
     * @param allExceptionFile 全部人员异动人员
     * @param errorFile 异常人员
     * @param existFile 已在核算人员中的人员信息归档的boid
     * @return 人员信息归档的boid
     */
    private static List<Long> getSalaryFileBoIdInHisIds(List<Long> hisIds, List<Long> exceptionFile,
                                                           List<Long> notExceptionFile, List<Long> allExceptionFile,
                                                           List<Long> errorFile, Set<Long> existFile) {
        // This mirrors the method above with the test reversed. With existFile {11}, version 101
        // with boid 11 is kept and sorted into the exception or non-exception list, while a
        // version whose boid is not in the task fails.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", hisIds);
        DynamicObject[] salaryFiles = salaryFileHelper.query("boid", new QFilter[] {idFilter});
        List<Long> salaryFileBoId = new ArrayList<>(10);
        List<Long> toDel = new ArrayList<>(10);
        for (DynamicObject salaryFile : salaryFiles) {
            long boid = salaryFile.getLong("boid");
            if (!existFile.contains(boid)) {
                // 不在核算人员中
                errorFile.add(salaryFile.getLong("id"));
                toDel.add(salaryFile.getLong("id"));
            } else {
                // 人员异动的存异动，分开存
                if (allExceptionFile.contains(boid)) {
                    exceptionFile.add(boid);
                } else {
                    notExceptionFile.add(boid);
                }
                salaryFileBoId.add(boid);
            }
        }
        hisIds.removeAll(toDel);
        return salaryFileBoId;
    }

    /**
     * 校验人员的boid是否在确认后的人员信息归档中，不在的记为失败并移除
     */
    private static void checkBoId(List<Long> fileIds, List<Long> fileIdsConfirm,
                                  List<Long> fileBoIds, List<Long> fileErrorIds) {
        // 校验可添加人员和信息归档是否相同
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // These are the boids of the versions confirmed by rule. Any input boid missing from them
        // is treated as a failure.
        QFilter qFilter = new QFilter("id", "in", fileIdsConfirm);
        DynamicObject[] salaryFiles = salaryFileHelper.query("id,boid", new QFilter[] {qFilter});
        List<Long> boids = new ArrayList<>(10);
        Arrays.stream(salaryFiles).forEach((salaryFile) -> boids.add(salaryFile.getLong("boid")));
        List<Long> toDel = new ArrayList<>(10);
        List<Long> toDelBoId = new ArrayList<>(10);
        // fileBoIds come in query order, not in the order of fileIds, so each boid is mapped back to its version id.
        Map<Long, Long> fileIdByBoId = new HashMap<>(16);
        // Each boid is mapped to the input version id that carries it. If two input versions share
        // a boid, the one queried last is kept.
        for (DynamicObject salaryFile : salaryFileHelper.query("id,boid", new QFilter[] {new QFilter("id", "in", fileIds)})) {
            fileIdByBoId.put(salaryFile.getLong("boid"), salaryFile.getLong("id"));
        }
        // Example: fileBoIds [11, 12] with confirmed boids [11]. Boid 12 fails, its mapped version
        // id is recorded as an error, and both the id and the boid are removed.
        for (Long boid : fileBoIds) {
            if (!boids.contains(boid)) {
                fileErrorIds.add(fileIdByBoId.get(boid));
                toDel.add(fileIdByBoId.get(boid));
                toDelBoId.add(boid);
            }
        }
        // removeAll drops every occurrence, so a repeated id or boid is removed completely.
        fileIds.removeAll(toDel);
        fileBoIds.removeAll(toDelBoId);
    }
}
