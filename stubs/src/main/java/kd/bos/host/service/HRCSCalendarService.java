// Stand-in for another application's service (hrcs IHRCSCalendarService): the day types of a working plan.
package kd.bos.host.service;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.EntityStore;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class HRCSCalendarService {
    // Formatted date -> day type for every day from start to end: "1" weekday, "2" Saturday or Sunday.
    public Map<String, String> getCalendarDataWithDay(Long workingPlanId, Date startDate, Date endDate) {
        if (EntityStore.get("working_plan", workingPlanId) == null) {
            throw new IllegalArgumentException("Unknown working plan " + workingPlanId);
        }
        Map<String, String> days = new HashMap<>();
        Calendar day = Calendar.getInstance();
        day.setTime(startDate);
        while (!day.getTime().after(endDate)) {
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            boolean weekend = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
            days.put(SWCDateTimeUtils.formatDate(day.getTime()), weekend ? "2" : "1");
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }
}
