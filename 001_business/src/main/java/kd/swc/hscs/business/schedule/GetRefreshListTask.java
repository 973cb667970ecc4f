/*
 * Decides which calculation persons of a payroll task need refreshing by rebuilding them from
 * their salary file history and comparing them with the stored hsas_calperson rows. execute reads
 * the ids from its parameter map and resets the progress record held in an app cache under a key
 * built from the task id. It then splits the ids into pages of 500 and hands each page to a shared
 * thread pool. Each worker compares rebuilt and stored persons property by property and may let
 * the proration service add ids. It then merges its result into the cached record through the
 * synchronized setProgressToCache. A progress record with a start date must already be cached
 * before execute runs.
 */
package kd.swc.hscs.business.schedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService;
import kd.sdk.swc.hsas.common.events.calperson.AddJudeUpdateFieldsEvent;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.AddCalPersonExtService;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.ProrationGenerateService;

public class GetRefreshListTask {

    public final Log log = LogFactory.getLog(GetRefreshListTask.class);

    /**
     * Page size for the id lists; with 1,201 ids the loop in execute runs three pages of 500, 500
     * and 201.
     */
    public static final int DEFAULT_SIZE = 500;
    private static final int THREAD_COUNT = 5;
    /**
     * Properties compared per person; selectProp selects these plus salaryfile.id, which is
     * queried but never compared.
     */
    private static List<String> propList = new ArrayList<>(10);
    /**
     * Comma-joined select list for the stored-row query; extension fields are appended to a copy
     * per page, never to this string.
     */
    private static String selectProp;
    static {
        propList.add("empnumber");
        propList.add("name");
        propList.add("filenumber");
        propList.add("org.id");
        propList.add("salaryfilev.id");
        propList.add("personhrv.id");
        propList.add("belongperiod");
        propList.add("calperiod.id");
        propList.add("employeev.id");
        propList.add("pernontspropv.id");
        propList.add("empentrelv.id");
        propList.add("trialperiodv.id");
        propList.add("empjobrelv.id");
        propList.add("perserlenv.id");
        propList.add("manascoperecordv.id");
        propList.add("empposorgrelhrv.id");
        propList.add("adminorg.id");
        propList.add("empgroup.id");
        propList.add("pertspropv.id");

        StringBuilder propStr = new StringBuilder();
        propStr.append("empnumber");
        propStr.append(',');
        propStr.append("name");
        propStr.append(',');
        propStr.append("filenumber");
        propStr.append(',');
        propStr.append("org.id");
        propStr.append(',');
        propStr.append("salaryfile.id");
        propStr.append(',');
        propStr.append("salaryfilev.id");
        propStr.append(',');
        propStr.append("personhrv.id");
        propStr.append(',');
        propStr.append("belongperiod");
        propStr.append(',');
        propStr.append("calperiod.id");
        propStr.append(',');
        propStr.append("employeev.id");
        propStr.append(',');
        propStr.append("pernontspropv.id");
        propStr.append(',');
        propStr.append("empentrelv.id");
        propStr.append(',');
        propStr.append("trialperiodv.id");
        propStr.append(',');
        propStr.append("empjobrelv.id");
        propStr.append(',');
        propStr.append("perserlenv.id");
        propStr.append(',');
        propStr.append("manascoperecordv.id");
        propStr.append(',');
        propStr.append("empposorgrelhrv.id");
        propStr.append(',');
        propStr.append("adminorg.id");
        propStr.append(',');
        propStr.append("empgroup.id");
        propStr.append(',');
        propStr.append("pertspropv.id");
        selectProp = propStr.toString();
    }

    public void execute(Map<String, Object> params) throws KDException {

        // Same cache and key format that setProgressToCache reads and writes, so both sides see
        // one record per task.
        ISWCAppCache winAppCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");

        String refreshType = (String)params.get("refreshType");

        Long calTaskId = (Long)params.get("calTaskId");

        // Both id lists are cut with the same start and end, so sameFileIds must be at least as
        // long as sameFileHisIds and entries at one index belong together; only sameFileHisIds
        // sets the page count.
        List<Long> sameFileHisIds = (List<Long>)params.get("sameFileHisIds");

        List<Long> sameFileIds = (List<Long>)params.get("sameFileIds");

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        DynamicObject taskDy = taskHelper.queryOne(calTaskId);

        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);

        // The cached record must exist and carry a start date, or the next line fails; that start
        // date lets late workers of an older run be ignored.
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = winAppCache.get(String.format(Locale.ROOT,
            "cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);

        Date startDate = calPersonRefreshProgressInfo.getStartDate();

        // Resetting the id set and finish count here means counts from an earlier run on the same
        // task are not carried into this one.
        calPersonRefreshProgressInfo.setUpdateIds(new HashSet<>(16));
        calPersonRefreshProgressInfo.setUpdateFinish(0);

        // Only refreshType add skips the comparison and just marks the record complete.
        if (!SWCStringUtils.equals(refreshType, "add")) {
            int size = sameFileHisIds.size();

            int pageInt = GetRefreshListTask.DEFAULT_SIZE;

            // Ceiling division: 1,000 ids give 2 pages, 1,001 give 3.
            int page = size % pageInt == 0 ? (size / pageInt) : ((size / pageInt) + 1);

            calPersonRefreshProgressInfo.setUpdateTotal(size);

            // With no ids no page runs, so no worker would set status or progress; they are set
            // here before the record is stored.
            if (size == 0) {
                calPersonRefreshProgressInfo.setStatus(2);
                calPersonRefreshProgressInfo.setProgress(100);
            }

            winAppCache.put(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId),
                calPersonRefreshProgressInfo);

            // Computed once and captured by every page's worker instead of being queried per page.
            Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
            boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(taskDy);

            for (int i = 0; i < page; i++) {
                int start = i * pageInt;
                int pageEnd = start + pageInt;
                int end = Math.min(pageEnd, size);
                List<Long> fileHisIds = sameFileHisIds.subList(start, end);
                List<Long> fileIds = sameFileIds.subList(start, end);

                // Workers are only submitted; execute returns without waiting, so their results
                // show up only through the cached progress record.
                SWCThreadPoolFactory.getCalpersonQueryThreadPool().execute(() -> {

                    try {
                        CalAddPersonService service = new CalAddPersonService(taskDy, fileHisIds, onHoldBillMap,isPublishSalSlip);

                        DynamicObjectCollection newCalPersons = service.batchGetCalPerson();
                        // Extension fields are collected again for each page, through a new plugin
                        // proxy each time.
                        List<String> extPropList = callExtAddFields();
                        ArrayList<String> allPropList = new ArrayList<>(propList);
                        allPropList.addAll(extPropList);
                        StringBuilder sb = new StringBuilder(selectProp);
                        if (extPropList.size() > 0) {
                            sb.append(',');
                            sb.append(String.join(",", extPropList));
                        }

                        QFilter idFilter = new QFilter("salaryfile.id", "in", fileIds);
                        // Stored rows of this task for the page's files, sorted by salaryfile.id
                        // descending.
                        DynamicObject[] oldCalPersons = calPersonHelper.query(sb.toString(), new QFilter[]{idFilter, taskFilter}, "salaryfile.id desc");

                        Set<Long> updateIdsCache = new HashSet<>(16);

                        // a person needs updating as soon as one compared property differs
                        for (int j = 0; j < newCalPersons.size(); j++) {
                            // The j-th rebuilt person is paired with the j-th stored row by
                            // position, not by id, so oldCalPersons needs at least as many rows as
                            // newCalPersons.
                            DynamicObject newCalPerson = (DynamicObject)newCalPersons.get(j);
                            for (String prop : allPropList) {
                                // For a dotted property such as org.id the rebuilt person is read
                                // by the part before the dot (org) while the stored row is read by
                                // the full path; salaryfilev.id alone is read by full path on both
                                // sides.
                                String propPre = prop.split("\\.")[0];
                                String newCalPersonProp = newCalPerson.getString(propPre);
                                if (SWCStringUtils.equals(prop, "salaryfilev.id")) {
                                    newCalPersonProp = newCalPerson.getString(prop);
                                }
                                String oldCalPersonProp = oldCalPersons[j].getString(prop);
                                // A null on either side becomes "0", so null against a stored 0
                                // counts as unchanged.
                                if (oldCalPersonProp == null) {
                                    oldCalPersonProp = "0";
                                }
                                if (newCalPersonProp == null) {
                                    newCalPersonProp = "0";
                                }
                                if (!newCalPersonProp.equals(oldCalPersonProp)) {
                                    log.info("updata  calperson,calpersonID = {},prop = {},newCalPersonProp = {},newCalPersonProp = {}",
                                        oldCalPersons[j].getLong("id"), prop, newCalPersonProp, oldCalPersonProp);
                                    // The id recorded is the rebuilt person's salaryfilev.id, and
                                    // the break skips the remaining properties once one differs.
                                    updateIdsCache.add(newCalPerson.getLong("salaryfilev.id"));
                                    break;
                                }
                            }
                        }

                        // The proration check gets the same pairs and set and may add ids to it;
                        // if it throws, the error is logged and the comparison result is still
                        // reported.
                        if(taskDy.getBoolean("ishandleproration")){
                            try {
                                ProrationGenerateService prorationGenerateService = new ProrationGenerateService(taskDy, null);
                                prorationGenerateService.checkUpdate(newCalPersons, oldCalPersons, updateIdsCache);
                            } catch (Exception exception) {
                                log.error("检查分段备份失败", exception);
                            }
                        }
                        // The finished count is the number of rebuilt persons, which can be lower
                        // than the page size if fewer were built.
                        setProgressToCache(calTaskId, newCalPersons.size(), updateIdsCache, startDate);
                    }catch (Exception exception) {
                        log.error("对比是否需要更新失败", exception);
                        // If anything in the page fails, every file history id of the page is
                        // reported as needing update and the whole page counts as finished.
                        setProgressToCache(calTaskId, fileHisIds.size(), new HashSet<>(fileHisIds), startDate);
                    }
                });

            }
        } else {
            // The add branch gets the same status 2 and progress 100 as an empty comparison.
            calPersonRefreshProgressInfo.setProgress(100);
            calPersonRefreshProgressInfo.setStatus(2);
            winAppCache.put(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId),
                calPersonRefreshProgressInfo);
        }
    }

    /**
     * The event wraps the returned list, so field names an extension registered for
     * addJudeUpdateFields puts into the event are compared on top of propList.
     */
    private List<String> callExtAddFields() {
        List<String> extPropList = new ArrayList<>(10);
        AddJudeUpdateFieldsEvent event = new AddJudeUpdateFieldsEvent(extPropList);
        IAddCalPersonExtService addCalPersonExtService = new AddCalPersonExtService();
        HRPluginProxy<IAddCalPersonExtService> hrPluginProxy =
            HRPlugInProxyFactory.create(addCalPersonExtService, IAddCalPersonExtService.class,
                "kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService#addJudeUpdateFields", null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            ((IAddCalPersonExtService)proxy).addJudeUpdateFields(event);
            return null;
        });
        return extPropList;
    }

    /**
     * Synchronized on this instance, which all workers of one execute share, so their read, merge
     * and write of the cached record do not interleave.
     */
    private synchronized void setProgressToCache(long calTaskId, int finishCount, Set<Long> updateIdSet, Date startDate) {
        log.info("设置缓存，成功数{}", finishCount);
        ISWCAppCache winAppCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo progressInfo = winAppCache.get(String.format(Locale.ROOT,
            "cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);

        // A differing start date means the cached record belongs to another refresh run, so this
        // page's result is dropped.
        if (progressInfo.getStartDate().getTime() != startDate.getTime()) {
            return;
        }
        Set<Long> updateIds = progressInfo.getUpdateIds();
        int updateFinish = progressInfo.getUpdateFinish();
        int updateTotal = progressInfo.getUpdateTotal();
        // A record whose id set was lost in the cache gets a fresh set instead of failing on the
        // merge.
        if (updateIds == null) {
            updateIds = new HashSet<>(16);
        }
        updateIds.addAll(updateIdSet);
        updateFinish = updateFinish + finishCount;

        progressInfo.setUpdateIds(updateIds);
        progressInfo.setUpdateFinish(updateFinish);
        // Ratio truncated to two decimals, then scaled to a whole percent: 250 of 1,000 gives 0.25
        // and 25. updateTotal is never zero here, since pages only run when there are ids.
        int progress = new BigDecimal(String.valueOf(updateFinish)).divide(new BigDecimal(String.valueOf(updateTotal)),
            2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        // Maps 0 to 100 onto 50 to 100 with integer division: 25 becomes 12 + 50 = 62, and 100
        // becomes 100.
        progressInfo.setProgress(progress / 2 + 50);
        // A page that fails in the outer catch still adds its count, with all of its ids marked
        // for update, so updateFinish can reach updateTotal.
        if (updateFinish == updateTotal) {
            progressInfo.setStatus(2);
        }
        // Written back under the same key, so the next worker and any reader of the record see the
        // merged ids and counts.
        winAppCache.put(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId),
            progressInfo);
    }

}
