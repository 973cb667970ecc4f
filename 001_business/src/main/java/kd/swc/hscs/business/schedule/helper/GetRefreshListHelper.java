/*
 * Works out, for one calculation task, which salary-file versions a refresh keeps, adds or
 * deletes. The method collects the addable version ids, including the ones found for person-change
 * records, and maps them to their boids. It then compares those boids with the task's calperson
 * rows that are uncalculated and not on hold, and narrows the result to the chosen rows when any
 * are selected. createProgressInfo puts a progress entry in a per-task cache when the run starts.
 * Before the results are written, the entry is read again, and the method returns an empty map if
 * the entry is gone or its start second has changed. The add and delete sets go onto the cached
 * progress, and the matched ("same") ids come back in the returned map.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 获取可刷新人员助手类
 */
public class GetRefreshListHelper {
    private static final Log logger = LogFactory.getLog(GetRefreshListHelper.class);

    /**
     * 获取本次可刷新人员
     *
     * @param calTaskId   核算任务id
     * @param selectIds   勾选的ids
     * @return 相同人员的档案id(sameFileIds)与档案历史id(sameFileHisIds)
     */
    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> selectIds) {
        Date startDate = new Date();
        // 创建进度条对象
        CalPersonRefreshProgressInfo progressInfo = createProgressInfo(calTaskId);
        // The start date is taken from the progress object just cached, so the check near the end
        // compares the cached value with itself unless another run has replaced the entry.
        startDate = progressInfo.getStartDate();
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter exceptionFilter = new QFilter("addfiletype", "=", "1");
        // 人员异动的calperson
        DynamicObject[] exceptionCalPerson = calPersonHelper
                .query("salaryfilev.id,salaryfilev.boid", new QFilter[]{taskFilter, exceptionFilter});
        // 人员异动的抽取参数
        List<Long> exceptionCalPersonBoId = new ArrayList<>(10);
        // These are the boids of calperson rows whose addfiletype is "1", which the comments call
        // person changes.
        Arrays.stream(exceptionCalPerson)
                .forEach(e -> exceptionCalPersonBoId.add(e.getLong("salaryfilev.boid")));

        // 获得可添加人员的hscs_filehis的id
        List<Long> salaryFileHisIds = CalPersonHelper.getCouldAddPersonListForRefresh(calTaskId);
        logger.info("getRefreshaddList {}", salaryFileHisIds.size());
        // 获得可添加人员（人员异动）的hscs_filehis的id
        List<Long> exceptionSalaryFileHisIds = CalPersonHelper.getExceptionForRefresh(calTaskId, exceptionCalPersonBoId);
        // The person-change versions are merged in without duplicates, so a version found by both
        // lookups appears once.
        exceptionSalaryFileHisIds.forEach((salaryFileHisId) -> {
            if (!salaryFileHisIds.contains(salaryFileHisId)) {
                salaryFileHisIds.add(salaryFileHisId);
            }
        });
        // The ids are sorted ascending to match the "id asc" order of the query below, so that
        // salaryFileIds.get(i) and salaryFileHisIds.get(i) refer to the same file.
        Collections.sort(salaryFileHisIds);
        List<Long> salaryFileIds = new ArrayList<>(10);
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter fileIdFilter = new QFilter("id", "in", salaryFileHisIds);
        DynamicObject[] fileDys = fileHelper.query("boid", new QFilter[]{fileIdFilter}, "id asc");
        // Example: a boid in the person-change list whose version came from the exception lookup
        // is kept; the same boid with a version found only by the normal lookup has that version
        // removed, and no boid is added. Any other boid is kept.
        for (DynamicObject file : fileDys) {
            // 如果属于可刷新人员，且是人员异动，但是刷新发起时间没大于人员异动发生时间，则不添加到可刷新人员列表
            if (exceptionCalPersonBoId.contains(file.getLong("boid"))) {
                if (exceptionSalaryFileHisIds.contains(file.getLong("id"))) {
                    salaryFileIds.add(file.getLong("boid"));
                } else {
                    salaryFileHisIds.remove(file.getLong("id"));
                }
            } else {
                salaryFileIds.add(file.getLong("boid"));
            }
        }

        // 获得在核算人员中的人员
        Set<Long> oldSalaryFileIds = new HashSet<>(10);
        List<Long> oldSalaryFileIdsIsCal = new ArrayList<>(10);
        List<Long> sameFileHisIds = new ArrayList<>(10);
        List<Long> sameFileIds = new ArrayList<>(10);
        Set<Long> addIds = new HashSet<>(10);
        QFilter[] qFilters = {taskFilter};
        DynamicObject[] oldCalPersons = calPersonHelper
                .query("salaryfile.id,calstatus,onholdstatus", qFilters);
        // 将核算状态为待核算且解锁的人员作为对比依据
        for (DynamicObject oldCalPerson : oldCalPersons) {
            boolean unCal = SWCStringUtils.equals(oldCalPerson.getString("calstatus"), CalStateEnum.UNCAL.getCode());
            // An empty onholdstatus counts as not held, and so does the release code. Any other
            // status sends the row to the "already calculated" list.
            boolean unHold = SWCStringUtils.equals(oldCalPerson.getString("onholdstatus"), "") || oldCalPerson.getInt("onholdstatus") == OnHoldStatusEnum.STATUS_RELEASE.getCode();
            if (unCal && unHold) {
                oldSalaryFileIds.add(oldCalPerson.getLong("salaryfile.id"));
            } else {
                oldSalaryFileIdsIsCal.add(oldCalPerson.getLong("salaryfile.id"));
            }
        }

        //可添加人员删掉已存在人员
        for (int i = 0; i < salaryFileIds.size(); i++) {
            long newSalaryFileId = salaryFileIds.get(i);
            if (oldSalaryFileIds.remove(newSalaryFileId)) {
                sameFileHisIds.add(salaryFileHisIds.get(i));
                sameFileIds.add(newSalaryFileId);
            } else if (!oldSalaryFileIdsIsCal.contains(newSalaryFileId)){
                addIds.add(salaryFileHisIds.get(i));
            }
        }
        // 如果勾选了人员则只保留选中的人员
        if (!selectIds.isEmpty()) {
            QFilter selectIdFilter = new QFilter("id", "in", selectIds);
            DynamicObject[] selectDys = calPersonHelper.query("salaryfile.id", new QFilter[]{selectIdFilter});
            List<Long> selectFileIds = Arrays.stream(selectDys).map((calPerson) -> calPerson.getLong("salaryfile.id"))
                    .collect(Collectors.toList());
            Iterator<Long> sameFileIterator = sameFileIds.iterator();
            Iterator<Long> sameFileHisIterator = sameFileHisIds.iterator();
            Iterator<Long> delFileIterator = oldSalaryFileIds.iterator();
            while (sameFileIterator.hasNext()) {
                Long fileId = sameFileIterator.next();
                sameFileHisIterator.next();
                if (!selectFileIds.contains(fileId)) {
                    sameFileIterator.remove();
                    sameFileHisIterator.remove();
                }
            }
            while (delFileIterator.hasNext()) {
                if (!selectFileIds.contains(delFileIterator.next())) {
                    delFileIterator.remove();
                }
            }
        }
        Map<String, Object> resultMap = new HashMap<>(16);
        // 当前进度不存在，停止刷新
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // The progress entry is read again from the cache, because another refresh of the same
        // task may have replaced it while the queries ran.
        progressInfo = (CalPersonRefreshProgressInfo) cache.get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);
        if (progressInfo == null) {
            return resultMap;
        }
        // 当前进度的开始时间不一致，停止刷新
        if (progressInfo.getStartDate().getTime() / 1000 != startDate.getTime() / 1000) {
            return resultMap;
        }

        // 刷新本次需要删除的人员
        QFilter delFilter = new QFilter("salaryfile", "in", oldSalaryFileIds);
        delFilter.and("caltask.id", "=", calTaskId);

        // The permission data-rule filters are ANDed onto the delete query. When none are
        // returned, the condition 1 != 1 makes the query match nothing, which leaves the delete
        // set empty.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                delFilter.and(qFilter);
            }
        } else {
            delFilter.and("1", "!=", 1);
        }

        DynamicObjectCollection delPersons = calPersonHelper.queryOriginalCollection("salaryfile.id", new QFilter[]{delFilter});
        // The delete set becomes only those candidate salary files that still pass the permission
        // filter.
        oldSalaryFileIds = delPersons.stream().map((person) -> person.getLong("salaryfile.id")).collect(Collectors.toSet());
        progressInfo.setAddIds(addIds);
        progressInfo.setDelIds(oldSalaryFileIds);
        // The add and delete sets are shared with later steps through this cached progress object,
        // not through the returned map.
        cache.put(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId), progressInfo);
        resultMap.put("sameFileIds", sameFileIds);
        resultMap.put("sameFileHisIds", sameFileHisIds);
        return resultMap;
    }

    /**
     * 创建进度条对象
     */
    private static CalPersonRefreshProgressInfo createProgressInfo(Long calTaskId) {
        // Any existing progress entry for the task is overwritten, with status 1 and the current
        // time as the start date.
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = new CalPersonRefreshProgressInfo();
        calPersonRefreshProgressInfo.setStatus(1);
        calPersonRefreshProgressInfo.setStartDate(new Date());
        calPersonRefreshProgressInfo.setShowInProgress(true);
        cache.put(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId), calPersonRefreshProgressInfo);
        return calPersonRefreshProgressInfo;
    }


}
