// Stand-in for the sister module (kd.swc.hsbp): which salary-file versions a payroll task may take as calc persons,
// and the lock that lets one person-list operation run per task (cache region "calperson_lock", key the task id).
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CacheStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileBaseRuleForRefresh;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;
import kd.swc.hsbp.business.addperson.rulefilte.AddPersonByRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class CalPersonHelper {
    // null when the lock is taken, else the message naming the operation that holds the task.
    public static String tryLock(Long calTaskId, CalPersonLockEnum lock) {
        Object holder = CacheStore.region("calperson_lock").putIfAbsent(String.valueOf(calTaskId), lock.name());
        return holder == null ? null : "The person list of task " + calTaskId + " is busy (" + holder + ").";
    }

    public static void releaseLock(Long calTaskId) {
        CacheStore.region("calperson_lock").remove(String.valueOf(calTaskId));
    }

    public static CalPayRollTaskVO queryCalPayRollTask(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(
                "id,startdate,enddate,tasktype,addpersonrule.id", calTaskId);
        CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
        taskVO.setId(calTaskId);
        taskVO.setStartdate(task.getDate("startdate"));
        taskVO.setEnddate(task.getDate("enddate"));
        taskVO.setTaskType(task.getString("tasktype"));
        taskVO.setRuleId(task.getLong("addpersonrule.id"));
        return taskVO;
    }

    // No data permissions exist on this host, so the user sees the whole task.
    public static CalPayRollTaskVO queryCalPayRollTask(Long calTaskId, Long userId) {
        return queryCalPayRollTask(calTaskId);
    }

    // Eligible versions of files not yet among the task's calc persons.
    public static List<Long> getCouldAddPersonList(Long calTaskId) {
        return getCouldAddPersonList(calTaskId, null);
    }

    // With a tracker (template task), only files that are calc persons of the tracker task.
    public static List<Long> getCouldAddPersonList(Long calTaskId, Long trackerId) {
        Map<Long, Long> versions = eligibleVersions(queryCalPayRollTask(calTaskId), null);
        versions.keySet().removeAll(taskFileIds(calTaskId));
        if (trackerId != null) {
            versions.keySet().retainAll(taskFileIds(trackerId));
        }
        return new ArrayList<>(versions.values());
    }

    public static List<Long> getCouldAddPersonListForRefresh(Long calTaskId) {
        return new ArrayList<>(eligibleVersions(queryCalPayRollTask(calTaskId), null).values());
    }

    public static List<Long> getSalaryFileHisByRule(Long calTaskId, HashSet<Long> salaryFileIds) {
        return new ArrayList<>(eligibleVersions(queryCalPayRollTask(calTaskId), salaryFileIds).values());
    }

    // Files added as exceptions (personnel changes) skip the group, rule and task-type checks: their latest usable
    // version overlapping the task period.
    public static List<Long> getExceptionForRefresh(Long calTaskId, List<Long> salaryFileIds) {
        List<Long> result = new ArrayList<>();
        if (salaryFileIds.isEmpty()) {
            return result;
        }
        CalPayRollTaskVO taskVO = queryCalPayRollTask(calTaskId);
        QFilter filter = new QFilter("boid", "in", salaryFileIds);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("bsed", "<=", taskVO.getEnddate());
        QFilter end = new QFilter("bsled", ">=", taskVO.getStartdate());
        end.or(QFilter.isNull("bsled"));
        filter.and(end);
        Set<Long> seen = new HashSet<>();
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").query("id,boid",
                new QFilter[] {filter}, "boid asc,bsed desc")) {
            if (seen.add(version.getLong("boid"))) {
                result.add(version.getLong("id"));
            }
        }
        return result;
    }

    // boid -> version id: the base rule, then the task's person rule, then the task type: a normal task ("0") skips
    // files of the period's other normal tasks, any other type takes only those files.
    private static Map<Long, Long> eligibleVersions(CalPayRollTaskVO taskVO, Collection<Long> salaryFileIds) {
        List<Long> versionIds = FilterSalaryFileByBaseRule.createInstance().matchSalaryFileVIdList(
                salaryFileIds == null ? null : new ArrayList<>(salaryFileIds), taskVO);
        if (taskVO.getRuleId() != null && taskVO.getRuleId() != 0) {
            versionIds = AddPersonByRuleHelper.filterPersonWithRule(versionIds, taskVO, taskVO.getStartdate(),
                    taskVO.getEnddate());
        }
        Set<Long> taken = FilterSalaryFileBaseRuleForRefresh.createInstance().getSalaryFileInCalPersonIdSet(taskVO);
        boolean normal = "0".equals(taskVO.getTaskType());
        Map<Long, Long> result = new LinkedHashMap<>();
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").query("id,boid",
                new QFilter[] {new QFilter("id", "in", versionIds)}, "id asc")) {
            if (taken.contains(version.getLong("boid")) != normal) {
                result.put(version.getLong("boid"), version.getLong("id"));
            }
        }
        return result;
    }

    private static Set<Long> taskFileIds(Long calTaskId) {
        Set<Long> fileIds = new HashSet<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("salaryfile.id",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            fileIds.add(person.getLong("salaryfile.id"));
        }
        return fileIds;
    }
}
