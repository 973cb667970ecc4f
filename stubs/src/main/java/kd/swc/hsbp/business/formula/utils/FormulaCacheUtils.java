// Stand-in for the sister module (kd.swc.hsbp): calculation progress counters kept in the payroll cache.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Each progress entry (pretax_cal_progress_<rec>, tax_cal_progress_<rec>, calrecord_progress_<rec> in region
 * CACHE_SWC_CAL_PROGRESS_KEY_<rec>) is a map of counters: totalCount, successCount, failCount and onlyPreCalCount
 * (persons done at that level without its own step, e.g. pre-tax only persons at the tax level).
 */
public class FormulaCacheUtils {
    private static final String TOTAL = "totalCount";
    private static final String SUCCESS = "successCount";
    private static final String FAIL = "failCount";
    private static final String ONLY_PRE_CAL = "onlyPreCalCount";

    // Adds the counts to the entry under key (created when missing).
    public static synchronized void updateProgress(ISWCAppCache cache, int successCount, int failCount,
            int onlyPreCalCount, String key) {
        Map<String, Object> progress = progress(cache, key);
        add(progress, SUCCESS, successCount);
        add(progress, FAIL, failCount);
        add(progress, ONLY_PRE_CAL, onlyPreCalCount);
        cache.put(key, progress);
    }

    /**
     * Counts persons that are done with the tax push (pushed, or failed before it) in pushtax_progress_<rec>.
     * True once, on the call that brings the count up to the record's totalcount (hsas_calrecord).
     */
    public static synchronized boolean updatePushDataToTaxCount(ISWCAppCache cache, int successCount, int failCount,
            Long recordId) {
        String key = String.format(Locale.ROOT, "pushtax_progress_%s", recordId);
        Map<String, Object> progress = progress(cache, key);
        int before = count(progress, SUCCESS) + count(progress, FAIL);
        add(progress, SUCCESS, successCount);
        add(progress, FAIL, failCount);
        DynamicObject record = EntityStore.get("hsas_calrecord", recordId);
        int total = record == null ? 0 : record.getInt("totalcount");
        progress.put(TOTAL, total);
        cache.put(key, progress);
        int after = before + successCount + failCount;
        return before < total && after >= total;
    }

    // Rebuilds the three progress entries of a record from its stored counters (hsas_calrecord).
    public static synchronized void updateCalProgressFromDB(long recordId) {
        DynamicObject record = EntityStore.get("hsas_calrecord", recordId);
        if (record == null) {
            return;
        }
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        for (String name : new String[] {"pretax_cal_progress_%s", "tax_cal_progress_%s", "calrecord_progress_%s"}) {
            Map<String, Object> progress = new HashMap<>();
            progress.put(TOTAL, record.getInt("totalcount"));
            progress.put(SUCCESS, record.getInt("sucesscount"));
            progress.put(FAIL, record.getInt("failcount") + record.getInt("cancelcount"));
            progress.put(ONLY_PRE_CAL, 0);
            cache.put(String.format(Locale.ROOT, name, recordId), progress);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> progress(ISWCAppCache cache, String key) {
        Map<String, Object> progress = cache.get(key, Map.class);
        return progress == null ? new HashMap<>() : new HashMap<>(progress);
    }

    private static int count(Map<String, Object> progress, String name) {
        Object v = progress.get(name);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static void add(Map<String, Object> progress, String name, int delta) {
        progress.put(name, count(progress, name) + delta);
    }
}
