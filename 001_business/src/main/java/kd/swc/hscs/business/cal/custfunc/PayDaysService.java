/*
 * Counts the days in an inclusive date range whose day type, in a working calendar found by its
 * number, is switched on by a flag. The public entry checks its inputs and puts the two dates in
 * order. It returns a value from the "hscs" application cache if one is stored under a key for the
 * record, calendar and range. Otherwise it looks up the calendar id in working_plan and gets the
 * per-day type map from getWorkingPlanDataWithDay, which caches that map per record and calendar.
 * getPayDays then walks the range one day at a time against the map.
 */
package kd.swc.hscs.business.cal.custfunc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.FunctionErrorCodeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

public class PayDaysService {
    public static final String ENTITY_WORKINGPLAN = "working_plan";
    public static final String KEY_APPCACHE_APPID = "hscs";
    /**
     * Day-type codes as they appear as values in the per-day calendar map; a day with any other
     * code is never counted.
     */
    public static final String DAYTYPE_WEEKDAY = "1";
    public static final String DAYTYPE_RESTDAY = "2";
    public static final String DAYTYPE_HOLIDAY = "3";

    /**
     * Default form: counts weekdays and holidays but not rest days, and reports errors with the
     * "getPayDays" message set.
     */
    public BigDecimal getPayDaysByWorkingPlanNumber(Long calRecordId, String workingPlanNumber, Date date1, Date date2) throws Exception {
        String funcType = "getPayDays";
        return getPayDaysByWorkingPlanNumber(calRecordId, workingPlanNumber, date1, date2, true, false, true, funcType);
    }

    /**
     * funcType only chooses which error messages are used: "getPayDays" uses one set of codes and
     * any other value uses the matching second set. The three Boolean flags are unboxed in
     * getPayDays, so a null flag throws NullPointerException. A blank number or a null date fails
     * before any cache or database access.
     */
    public BigDecimal getPayDaysByWorkingPlanNumber(Long calRecordId, String workingPlanNumber, Date date1, Date date2, Boolean countWeekday, Boolean countRestday, Boolean countHoliday, String funcType) throws Exception {
        if (StringUtils.isBlank(workingPlanNumber)) {
            String msg;
            if ("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100051.getDesc();
            } else {
                msg = FunctionErrorCodeEnum.FUNCTION_100059.getDesc();
            }
            throw new Exception(msg);
        } else if (date1 == null) {
            String msg;
            if ("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100049.getDesc();
            } else {
                msg = FunctionErrorCodeEnum.FUNCTION_100057.getDesc();
            }
            throw new Exception(msg);
        } else if (date2 == null) {
            String msg;
            if ("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100050.getDesc();
            } else {
                msg = FunctionErrorCodeEnum.FUNCTION_100058.getDesc();
            }
            throw new Exception(msg);
        }
        // Both dates go through the same normalization before they are compared and formatted, so
        // the ordering and the cache key both use the normalized values.
        date1 = SWCDateTimeUtils.getDateWithoutMinTs(date1);
        date2 = SWCDateTimeUtils.getDateWithoutMinTs(date2);
        // The dates may be passed in either order: date1 Mar 10 and date2 Mar 1 give start Mar 1
        // and end Mar 10, and equal dates give a one-day range.
        Date startDate = date1.compareTo(date2) < 0 ? date1 : date2;
        Date endDate = date1.compareTo(date2) < 0 ? date2 : date1;
        // The key is built from the record id, the calendar number and the ordered dates; with %d,
        // a null calRecordId is written as "null".
        String key = String.format(Locale.ROOT, "getPayDays_%d_%s_%s_%s", calRecordId, workingPlanNumber, SWCDateTimeUtils.formatDate(startDate), SWCDateTimeUtils.formatDate(endDate));
        ISWCAppCache appCache = SWCAppCache.get(KEY_APPCACHE_APPID);
        BigDecimal payDaysCache = appCache.get(key, BigDecimal.class);
        if (payDaysCache != null) {
            return payDaysCache;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_WORKINGPLAN);
        QFilter filter = new QFilter("number", "=", workingPlanNumber);
        // Only the id is read; a number with no working_plan row raises the 100052 or 100060
        // message, depending on funcType.
        DynamicObject workingPlan = helper.queryOne("id", new QFilter[]{filter});
        if (workingPlan == null) {
            String msg;
            if ("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100052.getDesc();
            } else {
                msg = FunctionErrorCodeEnum.FUNCTION_100060.getDesc();
            }
            throw new Exception(msg);
        }
        Long workingPlanId = workingPlan.getLong("id");
        Map<String, String> workingPlanDataWithDay = getWorkingPlanDataWithDay(calRecordId, workingPlanId, startDate, endDate);
        BigDecimal payDays = getPayDays(startDate, endDate, workingPlanDataWithDay, countWeekday, countRestday, countHoliday, funcType);
        return payDays;
    }

    /**
     * Walks every day from startDate to endDate inclusive and adds one for each day whose type
     * code is switched on by its flag; a day missing from the map stops the count with an
     * exception. Example with the default flags: a week of five "1" days and two "2" days gives 5,
     * and changing one "1" day to "3" still gives 5 (4 weekdays plus 1 holiday).
     */
    @NotNull
    private BigDecimal getPayDays(Date startDate, Date endDate, Map<String, String> workingPlanDataWithDay, Boolean countWeekday, Boolean countRestday, Boolean countHoliday, String funcType) throws Exception {
        BigDecimal payDays = BigDecimal.ZERO;
        for (Date tDate = startDate; tDate.compareTo(endDate) <= 0; tDate = SWCDateTimeUtils.addDay(tDate, 1)) {
            String type = workingPlanDataWithDay.get(SWCDateTimeUtils.formatDate(tDate));
            if (type == null) {
                String msg;
                if ("getPayDays".equals(funcType)) {
                    msg = FunctionErrorCodeEnum.FUNCTION_100053.getDesc();
                } else {
                    msg = FunctionErrorCodeEnum.FUNCTION_100061.getDesc();
                }
                throw new Exception(msg);
            }
            // Each day has a single type code, so at most one branch adds, and the result is
            // always a whole number of days.
            if (countWeekday && DAYTYPE_WEEKDAY.equals(type)) {
                payDays = payDays.add(BigDecimal.ONE);
            } else if (countRestday && DAYTYPE_RESTDAY.equals(type)) {
                payDays = payDays.add(BigDecimal.ONE);
            } else if (countHoliday && DAYTYPE_HOLIDAY.equals(type)) {
                payDays = payDays.add(BigDecimal.ONE);
            }
        }
        return payDays;
    }

    /**
     * Returns the calendar's day-type map, keyed by formatted date and cached per calculation
     * record and calendar. A cached entry is reused only if its range covers the requested one.
     * Otherwise the union of the two ranges is fetched again and replaces the entry: cached Jan
     * 1–Jan 31 with a request for Jan 20–Feb 10 fetches Jan 1–Feb 10.
     */
    private Map<String, String> getWorkingPlanDataWithDay(Long calRecordId, Long workingPlanId, Date startDate, Date endDate) throws ParseException {
        String key = String.format(Locale.ROOT, "workingPlanDataWithDay_%d_%d", calRecordId, workingPlanId);
        ISWCAppCache appCache = SWCAppCache.get(KEY_APPCACHE_APPID);
        // Read back as a map whose "startDate", "endDate" and "data" entries match the WorkingPlan
        // properties stored below.
        Map<String, Object> workingPlanCache = appCache.get(key, Map.class);
        if (workingPlanCache != null) {
            Date startDateCache = SWCDateTimeUtils.parseDate(MapUtils.getString(workingPlanCache, "startDate"));
            Date endDateCache = SWCDateTimeUtils.parseDate(MapUtils.getString(workingPlanCache, "endDate"));
            if (!(startDateCache.compareTo(startDate) <= 0 && endDateCache.compareTo(endDate) >= 0)) {
                startDate = startDateCache.compareTo(startDate) < 0 ? startDateCache : startDate;
                endDate = endDateCache.compareTo(endDate) > 0 ? endDateCache : endDate;
            } else {
                return MapUtils.getMap(workingPlanCache, "data");
            }
        }
        // Calls getCalendarDataWithDay of IHRCSCalendarService in the hrcs application with the
        // calendar id and the range, which may have been widened above.
        Map<String, String> workingPlanData = SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay", new Object[]{workingPlanId, startDate, endDate});
        WorkingPlan workingPlan = new WorkingPlan();
        workingPlan.setStartDate(SWCDateTimeUtils.formatDate(startDate));
        workingPlan.setEndDate(SWCDateTimeUtils.formatDate(endDate));
        workingPlan.setData(workingPlanData);
        appCache.put(key, workingPlan);
        return workingPlanData;
    }

    /**
     * Cache entry that pairs the formatted range bounds with the day map fetched for them, so a
     * later call can tell whether its range is covered.
     */
    static class WorkingPlan {
        private String startDate;
        private String endDate;
        private Map<String, String> data;

        WorkingPlan() {
        }

        public String getStartDate() {
            return this.startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return this.endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public Map<String, String> getData() {
            return this.data;
        }

        public void setData(Map<String, String> data) {
            this.data = data;
        }
    }
}
