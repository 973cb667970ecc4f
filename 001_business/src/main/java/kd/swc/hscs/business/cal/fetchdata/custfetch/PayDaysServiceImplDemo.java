/*
 * Computes paid days per payroll person for a custom fetch rule. Each person's working-calendar
 * number and start/end dates are validated into ParamVO objects, and the calendar numbers are
 * resolved to ids with one query. Persons sharing the same calendar and date range are then
 * grouped, and each group makes a single calendar-service call whose day types are counted. The
 * count is written as "payDays" into the per-person result map, keyed by person id. Only the
 * per-person entry point is implemented; the task-level one returns null.
 */
package kd.swc.hscs.business.cal.fetchdata.custfetch;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hscs.service.api.ICustFetchService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算规则扩展demo ---- 计薪天数
 */
public class PayDaysServiceImplDemo implements ICustFetchService {

    /**
     * Day types counted by getPayDays; any other type the calendar returns for a day adds nothing
     * to the total.
     */
    public static final String DAYTYPE_WEEKDAY = "1"; // weekday
    public static final String DAYTYPE_HOLIDAY = "3"; // holiday

    /**
     * Per-person fetch parameters; dates are kept as yyyy-MM-dd strings so they can be
     * concatenated into the grouping key in fetchDataCalPerson.
     */
    static class ParamVO {
        // 开始日期
        private String startDate;
        // 结束日期
        private String endDate;
        // 工作日历编码
        private String workPlanNumber;

        private Long   calPersonId;

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getWorkPlanNumber() {
            return workPlanNumber;
        }

        public void setWorkPlanNumber(String workPlanNumber) {
            this.workPlanNumber = workPlanNumber;
        }

        public Long getCalPersonId() {
            return calPersonId;
        }

        public void setCalPersonId(Long calPersonId) {
            this.calPersonId = calPersonId;
        }

    }

    @Override
    public Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList, Map<Long, Map<String, Object>> paramsMap) {

        // Sized from calPersonIdList only as a capacity hint; entries are added solely for ids
        // present in paramsMap.
        Map<Long, Map<String, Object>> result = new HashMap<>(calPersonIdList.size());

        // Runs first so that an empty calendar number or a missing date throws before any query;
        // the set built next reads paramsMap directly and relies on this validation.
        List<PayDaysServiceImplDemo.ParamVO> paramList = getParamVOList(paramsMap);

        // 取出工作日历编码
        Set<String> workingPlanNumberSet = paramsMap.values().stream().map(obj -> (String) obj.get("workingPlanNumber"))
                .collect(Collectors.toSet());

        // One query for all distinct calendar numbers; a number with no match is simply absent
        // from workPlanMap and is reported later by its group.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("working_plan");
        QFilter filter = new QFilter("number", "in", workingPlanNumberSet);
        DynamicObjectCollection workingPlanList =
                helper.queryOriginalCollection("id,number", new QFilter[] { filter });

        // 封装工作日历编码与工作日历主键id对应关系
        // 若有相同的key，保留旧key对应的值
        Map<String, Long> workPlanMap = workingPlanList.stream().collect(Collectors.toMap(
                obj -> obj.getString("number"), obj -> obj.getLong("id"), (key1, key2) -> key1));

        // 根据工作日历编码、开始日期和结束日期进行分组 ---->>> 减少调用计算服务的次数
        Map<String, List<ParamVO>> batchParamMap =
                paramList.stream().collect(Collectors.groupingBy(obj -> obj.getWorkPlanNumber() + obj.getStartDate() + obj.getEndDate()));

        // 按天
        for (Map.Entry<String, List<ParamVO>> entry : batchParamMap.entrySet()) {
            // Each group costs one remote calendar call, so 50 persons on two calendars with the
            // same period make two calls instead of 50.
            dealWorkingPlanDataWithDay(entry.getValue(), workPlanMap, result);
        }
        return result;
    }

    /**
     * 调用日历服务计算计薪天数，并写入结果
     * @param paramList
     * @param workPlanMap
     * @param result
     */
    private void dealWorkingPlanDataWithDay(List<PayDaysServiceImplDemo.ParamVO> paramList,
            Map<String, Long> workPlanMap, Map<Long, Map<String, Object>> result) {

        // All entries in a group share calendar number and dates, so the first one stands for the
        // whole group; groupingBy never yields an empty list.
        PayDaysServiceImplDemo.ParamVO param = paramList.get(0);

        // 获取工作日历数据
        Long workingPlanId = workPlanMap.get(param.getWorkPlanNumber());

        // A calendar number the query did not return stops the whole fetch rather than skipping
        // these persons.
        if (workingPlanId == null) {
            throw new KDBizException(ResManager.loadKDString("通过工作日历编码未查询出对应的数据",
                    "PeriodInfoAndPayDaysServiceImpl_0", "swc-hscs-business"));
        }

        // 将日期转换成date，用于计算计薪天数
        Date startDate = null;
        Date endDate = null;

        try {
            startDate = SWCDateTimeUtils.parseDate(param.getStartDate(), "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.parseDate(param.getEndDate(), "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("日期转换失败",
                    "PeriodInfoAndPayDaysServiceImpl_1", "swc-hscs-business")));
        }

        // Remote call to the hrcs calendar service; the result is cast to a map from formatted
        // date to day type, which getPayDays looks up one day at a time.
        Map<String, String> workingPlanData = (Map<String, String>) SWCMServiceUtils.invokeHRMPService("hrcs",
                "IHRCSCalendarService", "getCalendarDataWithDay", new Object[] { workingPlanId, startDate, endDate });

        // 计算计薪天数
        BigDecimal payDays = getPayDays(startDate, endDate, workingPlanData);

        Map<String, Object> tempMap = null;
        for (ParamVO obj : paramList) {
            // getOrDefault keeps any values already stored for this person and only adds or
            // overwrites payDays.
            tempMap = result.getOrDefault(obj.getCalPersonId(), new HashMap<>(1));
            tempMap.put("payDays", payDays);
            result.put(obj.getCalPersonId(), tempMap);
        }

    }

    /**
     * 计算计薪天数
     * 计薪天数的算法：统计开始日期至结束日期之间工作日与节假日的天数，日历数据有空缺时报错
     * @param startDate
     * @param endDate
     * @param workingPlanDataWithDay
     * @return
     */
    private BigDecimal getPayDays(Date startDate, Date endDate,
            Map<String, String> workingPlanDataWithDay) {
        // Walks every day from startDate to endDate inclusive; if startDate is after endDate the
        // loop never runs and zero is returned.
        BigDecimal payDays = BigDecimal.ZERO;
        Date tDate = startDate;
        while (tDate.compareTo(endDate) <= 0) {
            // The lookup only finds a day when the calendar map uses the same date string form
            // that SWCDateTimeUtils.formatDate produces.
            String type = workingPlanDataWithDay.get(SWCDateTimeUtils.formatDate(tDate));

            if (type == null) {
                throw new KDBizException(ResManager.loadKDString("查询到的日历数据存在空缺，请检查查询区间是否在公共日历有效期间内。",
                        "PeriodInfoAndPayDaysServiceImpl_2", "swc-hscs-business"));
            } else {
                // Example: a seven-day range of five DAYTYPE_WEEKDAY days, one DAYTYPE_HOLIDAY day
                // and one other type yields 6.
                if (DAYTYPE_WEEKDAY.equals(type) || DAYTYPE_HOLIDAY.equals(type)) {
                    payDays = payDays.add(BigDecimal.ONE);
                }
            }

            // Advances one calendar day, so the loop body runs once per day in the range.
            tDate = SWCDateTimeUtils.addDay(tDate, 1L);
        }
        return payDays;
    }


    /**
     * 封装参数
     * @param paramsMap 核算名单与取数参数的对应关系
     * @return
     */
    private List<ParamVO> getParamVOList(Map<Long, Map<String, Object>> paramsMap) {
        //申明参数
        List<PayDaysServiceImplDemo.ParamVO> paramList = new ArrayList<>(paramsMap.size());
        ParamVO param = null;
        Date startDate = null;
        Date endDate = null;
        String workingPlanNumber = null;

        // Builds one ParamVO per paramsMap entry; the person id is the map key, and the dates must
        // be java.util.Date values or the cast fails.
        for (Map.Entry<Long, Map<String, Object>> entry : paramsMap.entrySet()) {
            param = new ParamVO();
            param.setCalPersonId(entry.getKey());
            workingPlanNumber = (String) entry.getValue().get("workingPlanNumber");

            if (SWCStringUtils.isEmpty(workingPlanNumber)) {
                throw new KDBizException(ResManager.loadKDString("当前核算名单[{0}]的工作日历编码为空。",
                        "PeriodInfoAndPayDaysServiceImpl_3", "swc-hscs-business", entry.getKey()));
            }
            param.setWorkPlanNumber(workingPlanNumber);

            startDate = (Date) entry.getValue().get("startDate");
            endDate = (Date) entry.getValue().get("endDate");
            // The start date is checked before the end date, so when both are missing the
            // start-date message is the one reported.
            if (startDate != null) {
                param.setStartDate(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                if (endDate != null) {
                    param.setEndDate(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前核算名单[{0}]的结束日期为空。",
                            "PeriodInfoAndPayDaysServiceImpl_5", "swc-hscs-business", entry.getKey()));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前核算名单[{0}]的开始日期为空。",
                        "PeriodInfoAndPayDaysServiceImpl_4", "swc-hscs-business", entry.getKey()));
            }

            paramList.add(param);
        }
        return paramList;
    }

    @Override
    public Map<String, Object> fetchDataCalTask(Long calTaskId, Map<String, Object> paramsMap) {
        // Not used by this per-person rule; callers get null.
        return null;
    }
}
